/*
 * Reads and writes the app's settings in the default SharedPreferences through static getter and
 * setter pairs, so callers never handle key strings or parse stored values themselves. Every
 * method takes an optional SharedPreferences object and, when it is null, looks up the default one
 * for the given Context instead. Numeric choices are kept as strings and parsed on each read,
 * flags are booleans, and the cleanup date and version code are stored as a long and an int. Keys
 * come either from the constants below or from string resources resolved through the Context on
 * every call.
 */
package com.obvovia.rss.reader;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.news.mma.R;

import java.util.Date;

/**
 * Holds no state of its own; every member is static, and all persistent values live in
 * SharedPreferences.
 */
public class PreferenceHandler {

    /**
     * Boolean flag written by setAppVisibleInPref and read by isAppVisible, false until first
     * written.
     */
    private static final String SHARED_PREF_APP_VISIBLE = "app_visible";
    /**
     * Same key the cleanup settings screen binds its summary to; the value saved there is a string
     * that getCleanupFromPref parses as an int.
     */
    private static final String SHARED_PREF_CLEANUP = "cleanup";
    /**
     * Holds epoch milliseconds as a long; a missing entry reads as 0, which getCleanupDateFromPref
     * treats as no date stored yet.
     */
    private static final String SHARED_PREF_CLEANUP_DATE = "cleanup_date";
    private static final String SHARED_PREF_CLEAR_CACHE_ON_EXIT = "pref_clear_cache_on_exit";
    /**
     * Same key the look-and-feel settings screen binds, so its saved value is a string parsed by
     * getDefaultFeedFromPref.
     */
    private static final String SHARED_PREF_DEFAULT_FEED = "default_feed";
    private static final String SHARED_PREF_EXTERNAL_BROWSER = "external_browser_checkbox";
    private static final String SHARED_PREF_FIRST_TIME = "firstTime";
    private static final String SHARED_PREF_HW_ACC_INFORM = "hwAccInform";
    private static final String SHARED_PREF_REFRESH = "refresh";
    /**
     * Public, unlike most keys here, so code outside this class can name the same key.
     */
    public static final String SHARED_PREF_SHOW_IMAGES_IN_LIST = "show_images_in_list";
    private static final String SHARED_PREF_SHOW_NEXT_FEED = "show_next_feed_when_marked_all_read";
    private static final String SHARED_PREF_SHOW_READ = "show_read";
    private static final String SHARED_PREF_START_WITH_FEED = "start_with_feed";
    private static final String SHARED_PREF_START_WITH_LEFT_DRAWER_OPEN = "start_with_left_drawer_open";
    /**
     * Also bound on the look-and-feel settings screen; read back as an int by
     * getSwipeActionFromPref.
     */
    private static final String SHARED_PREF_SWIPE_ACTION = "swipe_action";
    /**
     * Stored as a string even though it holds a number; both setSyncInPref and getSyncFromPref
     * convert.
     */
    public static final String SHARED_PREF_SYNC = "sync";
    private static final String SHARED_PREF_SYNC_AT_START = "sync_at_start";
    public static final String SHARED_PREF_SYNC_FREQUENCY = "sync_frequency";
    /**
     * The only key stored with putInt/getInt, so writers elsewhere must use an int too or getInt
     * will throw ClassCastException.
     */
    public static final String SHARED_PREF_VERSION_CODE = "version_code";

    /**
     * Returns the stored cleanup date, creating and saving one on the first read so later calls
     * see a stable value.
     */
    public static Date getCleanupDateFromPref(SharedPreferences sharedPreferences, Context context) {
        // The fallback lets callers skip fetching preferences; when a non-null object is passed,
        // the Context is only consulted by methods whose keys come from resources.
        if(sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        long cleanupDateInMillis = sharedPreferences.getLong(SHARED_PREF_CLEANUP_DATE, 0);
        // A missing key and a stored 0 both read as 0; e.g. a first call at time 1000 saves 1000
        // and returns it, and later calls keep returning 1000 until setCleanupDateInPref changes
        // it.
        if(cleanupDateInMillis == 0) {
            cleanupDateInMillis = System.currentTimeMillis();
            // apply() updates the in-memory values at once and writes to disk in the background,
            // so a read straight after this already sees the new date.
            PreferenceHandler.setCleanupDateInPref(sharedPreferences, context, cleanupDateInMillis);
        }
        return new Date(cleanupDateInMillis);
    }
    
    public static int getCleanupFromPref(SharedPreferences sharedPreferences, Context context) {
        if(sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        // List selections are saved as strings; a missing key yields "1", giving 1, and a stored
        // string that is not a decimal integer makes parseInt throw NumberFormatException.
        return Integer.parseInt(sharedPreferences.getString(SHARED_PREF_CLEANUP, "1"));
    }

    public static int getDefaultFeedFromPref(SharedPreferences sharedPreferences, Context context) {
        if(sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        // Falls back to "2", giving 2, when no default feed has been saved.
        return Integer.parseInt(sharedPreferences.getString(SHARED_PREF_DEFAULT_FEED, "2"));
    }

    public static Long getStartWithFeedFromPref(SharedPreferences sharedPreferences, Context context) {
        if(sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        // Parsed with parseLong because setStartWithFeedPref writes the feed id as a string; a
        // missing key gives 0, returned boxed as a Long.
        return Long.parseLong(sharedPreferences.getString(SHARED_PREF_START_WITH_FEED, "0"));
    }

    public static int getSwipeActionFromPref(SharedPreferences sharedPreferences, Context context) {
        if(sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        // Falls back to -1 when no swipe action has been chosen.
        return Integer.parseInt(sharedPreferences.getString(SHARED_PREF_SWIPE_ACTION, "-1"));
    }

    public static int getSyncAtStartFromPref(SharedPreferences sharedPreferences, Context context) {
        if(sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return Integer.parseInt(sharedPreferences.getString(SHARED_PREF_SYNC_AT_START, "1"));
    }

    public static int getSyncFrequencyFromPref(SharedPreferences sharedPreferences, Context context) {
        if(sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        // Falls back to 60 when the frequency has never been set.
        return Integer.parseInt(sharedPreferences.getString(SHARED_PREF_SYNC_FREQUENCY, "60"));
    }

    public static int getSyncFromPref(SharedPreferences sharedPreferences, Context context) {
        if(sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        // Reads the string that setSyncInPref writes; "1" is used when nothing is stored.
        return Integer.parseInt(sharedPreferences.getString(SHARED_PREF_SYNC, "1"));
    }

    public static String getTheme(SharedPreferences sharedPreferences, Context context) {
        if(sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        // Both the key and the fallback theme come from string resources, so the Context must be
        // non-null here even when sharedPreferences is supplied.
        return sharedPreferences.getString(context.getString(R.string.preference_key_theme), context.getString(R.string.theme_default_value));
    }

    public static int getVersionCode(SharedPreferences sharedPreferences, Context context) {
        if(sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        // Yields -1 until setVersionCode has stored a value, so callers can tell that no version
        // was ever recorded.
        return sharedPreferences.getInt(SHARED_PREF_VERSION_CODE, -1);
    }

    public static boolean hwAccInform(SharedPreferences sharedPreferences, Context context) {
        if(sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        // Stays true until setHWAccInformInPref stores another value.
        return sharedPreferences.getBoolean(SHARED_PREF_HW_ACC_INFORM, true);
    }

    public static boolean isAppVisible(SharedPreferences sharedPreferences, Context context) {
        if(sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return sharedPreferences.getBoolean(SHARED_PREF_APP_VISIBLE, false);
    }

    public static boolean isClearCacheEnabled(SharedPreferences sharedPreferences, Context context) {
        if(sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return sharedPreferences.getBoolean(SHARED_PREF_CLEAR_CACHE_ON_EXIT, false);
    }

    public static boolean isExternalBrowserSet(SharedPreferences sharedPreferences, Context context) {
        if(sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return sharedPreferences.getBoolean(SHARED_PREF_EXTERNAL_BROWSER, false);
    }

    public static boolean isFirstTimeUsingAppSet(SharedPreferences sharedPreferences, Context context) {
        if(sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        // Reads true on a fresh install until setFirstTimeUsingAppInPref stores false.
        return sharedPreferences.getBoolean(SHARED_PREF_FIRST_TIME, true);
    }

    public static boolean isHardwareAccelerated(SharedPreferences sharedPreferences, Context context) {
        if(sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        // Key resolved from resources, so a Context is required; true when the user has never
        // changed the setting.
        return sharedPreferences.getBoolean(context.getString(R.string.preference_key_hw_acceleration), true);
    }

    public static boolean isMarkAllReadConfirmDialogEnabled(SharedPreferences sharedPreferences, Context context) {
        if(sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return sharedPreferences.getBoolean(context.getString(R.string.preference_key_mark_all_read_confirm_dialog), true);
    }

    public static boolean isNotificationSet(SharedPreferences sharedPreferences, Context context) {
        if(sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return sharedPreferences.getBoolean(context.getString(R.string.preference_key_notifications), true);
    }

    public static boolean isRefreshSet(SharedPreferences sharedPreferences, Context context) {
        if(sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return sharedPreferences.getBoolean(SHARED_PREF_REFRESH, false);
    }

    public static boolean isShowImagesInListSet(SharedPreferences sharedPreferences, Context context) {
        if(sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return sharedPreferences.getBoolean(SHARED_PREF_SHOW_IMAGES_IN_LIST, true);
    }

    public static boolean isShowReadSet(SharedPreferences sharedPreferences, Context context) {
        if(sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return sharedPreferences.getBoolean(SHARED_PREF_SHOW_READ, false);
    }

    public static boolean isStartWithLeftDrawerOpenSet(SharedPreferences sharedPreferences, Context context) {
        if(sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return sharedPreferences.getBoolean(SHARED_PREF_START_WITH_LEFT_DRAWER_OPEN, false);
    }

    public static boolean isVisitWebsiteButtonEnabled(SharedPreferences sharedPreferences, Context context) {
        if(sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return sharedPreferences.getBoolean(context.getString(R.string.preference_key_visit_website), true);
    }

    public static boolean isYoutubePlayerEnabled(SharedPreferences sharedPreferences, Context context) {
        if(sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        // Defaults to false, unlike the other resource-keyed player and website flags, which
        // default to true.
        return sharedPreferences.getBoolean(context.getString(R.string.preference_key_youtube_player), false);
    }

    public static boolean ledWhenNotification(SharedPreferences sharedPreferences, Context context) {
        if(sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return sharedPreferences.getBoolean(context.getString(R.string.preference_key_notification_led), false);
    }

    public static boolean loadWebsiteDirectly(SharedPreferences sharedPreferences, Context context) {
        if(sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return sharedPreferences.getBoolean(context.getString(R.string.preference_key_go_directly_to_website), false);
    }

    /**
     * Each setter opens an editor, writes one key and calls apply(), which returns without
     * reporting whether the disk write succeeded.
     */
    public static void setAppVisibleInPref(SharedPreferences sharedPreferences, Context context, boolean isAppVisible) {
        if(sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        SharedPreferences.Editor prefEditor = sharedPreferences.edit();
        prefEditor.putBoolean(SHARED_PREF_APP_VISIBLE, isAppVisible);
        prefEditor.apply();
    }
    
    /**
     * Takes a boxed Long; passing null makes the unboxing for putLong throw NullPointerException.
     */
    public static void setCleanupDateInPref(SharedPreferences sharedPreferences, Context context, Long cleanupDateInMillis) {
        if(sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        SharedPreferences.Editor prefEditor = sharedPreferences.edit();
        prefEditor.putLong(SHARED_PREF_CLEANUP_DATE, cleanupDateInMillis);
        prefEditor.apply();
    }

    public static void setFirstTimeUsingAppInPref(SharedPreferences sharedPreferences, Context context, boolean firstTime) {
        if(sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        SharedPreferences.Editor prefEditor = sharedPreferences.edit();
        prefEditor.putBoolean(SHARED_PREF_FIRST_TIME, firstTime);
        prefEditor.apply();
    }

    public static void setHWAccInformInPref(SharedPreferences sharedPreferences, Context context, boolean informedUser) {
        if(sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        SharedPreferences.Editor prefEditor = sharedPreferences.edit();
        prefEditor.putBoolean(SHARED_PREF_HW_ACC_INFORM, informedUser);
        prefEditor.apply();
    }

    public static void setRefreshInPref(SharedPreferences sharedPreferences, Context context, boolean refresh) {
        if(sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        SharedPreferences.Editor prefEditor = sharedPreferences.edit();
        prefEditor.putBoolean(SHARED_PREF_REFRESH, refresh);
        prefEditor.apply();
    }

    public static void setShowReadInPref(SharedPreferences sharedPreferences, Context context, boolean showRead) {
        if(sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        SharedPreferences.Editor prefEditor = sharedPreferences.edit();
        prefEditor.putBoolean(SHARED_PREF_SHOW_READ, showRead);
        prefEditor.apply();
    }

    public static void setStartWithFeedPref(SharedPreferences sharedPreferences, Context context, long feedId) {
        if(sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        SharedPreferences.Editor prefEditor = sharedPreferences.edit();
        // Written as text so getStartWithFeedFromPref can parse it back; e.g. feed id 42 is stored
        // as "42".
        prefEditor.putString(SHARED_PREF_START_WITH_FEED, String.valueOf(feedId));
        prefEditor.apply();
    }

    /**
     * Stored as a string to match getSyncFromPref, which parses it back with parseInt.
     */
    public static void setSyncInPref(SharedPreferences sharedPreferences, Context context, int isSync) {
        if(sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        SharedPreferences.Editor prefEditor = sharedPreferences.edit();
        // Uses putString because the key is read with getString; writing an int here would make
        // that read throw ClassCastException.
        prefEditor.putString(SHARED_PREF_SYNC, String.valueOf(isSync));
        prefEditor.apply();
    }

    public static void setTheme(SharedPreferences sharedPreferences, Context context, String activeTheme) {
        if (sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        SharedPreferences.Editor prefEditor = sharedPreferences.edit();
        // Writes under the same resource key getTheme reads, so the next getTheme call returns
        // activeTheme.
        prefEditor.putString(context.getString(R.string.preference_key_theme), activeTheme);
        prefEditor.apply();
    }

    public static void setVersionCode(SharedPreferences sharedPreferences, Context context, int versionCode) {
        if (sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        SharedPreferences.Editor prefEditor = sharedPreferences.edit();
        // Pairs with getInt in getVersionCode; a stored -1 would read the same as a missing value.
        prefEditor.putInt(SHARED_PREF_VERSION_CODE, versionCode);
        prefEditor.apply();
    }

    public static boolean showNextFeed(SharedPreferences sharedPreferences, Context context) {
        if(sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        // Defaults to true, so the behaviour is on until the user turns it off.
        return sharedPreferences.getBoolean(SHARED_PREF_SHOW_NEXT_FEED, true);
    }

    public static boolean showTitleOnly(SharedPreferences sharedPreferences, Context context) {
        if(sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return sharedPreferences.getBoolean(context.getString(R.string.preference_key_only_title), false);
    }

    public static boolean soundWhenNotification(SharedPreferences sharedPreferences, Context context) {
        if(sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return sharedPreferences.getBoolean(context.getString(R.string.preference_key_notification_sound), false);
    }

    public static boolean vibrateWhenNotification(SharedPreferences sharedPreferences, Context context) {
        if(sharedPreferences == null) {
            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return sharedPreferences.getBoolean(context.getString(R.string.preference_key_notification_vibrate), false);
    }
}
