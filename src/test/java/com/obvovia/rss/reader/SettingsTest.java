/*
 * Opens the settings screens through SettingsActivity and checks their preferences, summaries,
 * listeners and the intents they start. A screen is reached either from the main menu or directly,
 * by naming its fragment in EXTRA_SHOW_FRAGMENT. The open helper keeps the built activity in a
 * field that later checks use to read started activities. Theme tests follow a change from the
 * preference through a restart intent carrying ThemeUtils.INTENT_CHANGE_THEME to the style id
 * ThemeUtils holds. The last test checks that a main screen restarted for a new theme starts no
 * sync service.
 */
package com.obvovia.rss.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.news.mma.R;
import com.obvovia.rss.reader.theme.ThemeUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private Context context;
	private SettingsActivity activity;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
	}

	/**
	 * Builds a settings activity showing the given screen, stores it in activity, and returns the
	 * first fragment of its fragment manager, which is that screen.
	 */
	private PreferenceFragment open(Class<? extends SettingsBaseFragment> screen) {
		Intent intent = new Intent(context, SettingsActivity.class)
				.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, screen.getName());
		activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		return (PreferenceFragment) activity.getFragmentManager().getFragments().get(0);
	}

	@Test
	public void mainMenuOpensTheSettingsWhichListFiveScreens() {
		MainActivity main = TestData.launchMain(context, 0);
		((androidx.appcompat.widget.Toolbar) main.findViewById(R.id.toolbar)).getMenu()
				.performIdentifierAction(R.id.menu_settings, 0);
		Intent intent = shadowOf(main).getNextStartedActivity();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		// The header list has five entries.
		assertEquals(5, settings.getListAdapter().getCount());
		// With no theme chosen, settings use the default preference style.
		assertEquals(R.style.myPreferenceThemeDefault, ThemeUtils.styleId);

		assertEquals("Cleanup", open(SettingsCleanupFragment.class).getActivity().getTitle().toString());
		// With no stored value, the cleanup list reads 1.
		assertEquals("1", ((ListPreference) open(SettingsCleanupFragment.class).findPreference("cleanup")).getValue());
	}

	@Test
	public void syncFrequencyIsEnabledOnlyWhileSyncIsOn() {
		// sync 0 means off, so the frequency entry starts disabled while still showing its
		// summary.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("sync", "0").commit();
		PreferenceFragment screen = open(SettingsSyncronizationFragment.class);
		Preference frequency = screen.findPreference("sync_frequency");
		assertFalse(frequency.isEnabled());
		assertEquals("1 hour", frequency.getSummary().toString());

		ListPreference sync = (ListPreference) screen.findPreference("sync");
		// The listener returns true so the value is kept, and enables frequency for 1. Passing 0
		// disables it again.
		assertTrue(sync.getOnPreferenceChangeListener().onPreferenceChange(sync, "1"));
		assertTrue(frequency.isEnabled());
		assertEquals("On", sync.getSummary().toString());
		sync.getOnPreferenceChangeListener().onPreferenceChange(sync, "0");
		assertFalse(frequency.isEnabled());
	}

	@Test
	public void notificationScreenDropsSoundVibrateAndLightOnAndroid8() {
		// On the SDK this test runs with, the sound and LED entries are removed, and the
		// notifications box defaults to checked.
		PreferenceFragment screen = open(SettingsNotificationFragment.class);
		assertNull(screen.findPreference("notification_sound"));
		assertNull(screen.findPreference("notification_led"));
		assertTrue(((android.preference.CheckBoxPreference) screen.findPreference("notifications")).isChecked());
	}

	@Test
	public void otherScreenLinksAndNoProVersionInThisPaidBuild() {
		PreferenceScreen screen = open(SettingsOtherFragment.class).getPreferenceScreen();
		// This build has no pro_version entry.
		assertNull(screen.findPreference("pro_version"));

		// Each link preference starts an activity, and its listener works with a null preference
		// argument.
		screen.findPreference("privacy_policy").getOnPreferenceClickListener().onPreferenceClick(null);
		assertEquals("https://www.example.com/privacy", shadowOf(activity).getNextStartedActivity().getDataString());
		screen.findPreference("feedback_mail").getOnPreferenceClickListener().onPreferenceClick(null);
		// The feedback intent carries the address as the scheme-specific part of its data URI.
		assertEquals("feedback@example.com", shadowOf(activity).getNextStartedActivity().getData().getSchemeSpecificPart());
		// The share text ends with this build's package id.
		screen.findPreference("share_app").getOnPreferenceClickListener().onPreferenceClick(null);
		assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT)
				.endsWith("com.obvovia.literss.paid"));
		screen.findPreference("rate_app").getOnPreferenceClickListener().onPreferenceClick(null);
		// Rating opens the store page through a market URI for the same package.
		assertEquals("market://details?id=com.obvovia.literss.paid", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void listSummariesShowTheChosenEntryOrNothing() {
		// No feeds exist in this test, so a stored default_feed of 9 matches no entry and leaves
		// the summary null.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("default_feed", "9").commit();
		PreferenceFragment screen = open(SettingsLookAndFeelFragment.class);
		assertNull(screen.findPreference("default_feed").getSummary());
		// swipe_action with no stored value shows the entry Nothing.
		assertEquals("Nothing", screen.findPreference("swipe_action").getSummary().toString());
	}

	@Test
	public void darkThemeRestartsTheScreenAndStylesTheNextOnes() {
		PreferenceFragment screen = open(SettingsLookAndFeelFragment.class);
		ListPreference theme = (ListPreference) screen.findPreference("theme");
		// Setting the value runs the change handling: the screen finishes and starts itself again
		// with INTENT_CHANGE_THEME set.
		theme.setValue("dark");
		assertTrue(activity.isFinishing());
		Intent restart = shadowOf(activity).getNextStartedActivity();
		assertTrue(restart.getBooleanExtra(ThemeUtils.INTENT_CHANGE_THEME, false));

		// styleId follows whichever screen was built last: the dark preference style for settings,
		// then the dark app style for the main screen.
		Robolectric.buildActivity(SettingsActivity.class, restart).setup();
		assertEquals(R.style.myPreferenceThemeDark, ThemeUtils.styleId);
		TestData.launchMain(context, 0);
		assertEquals(R.style.myAppThemeDark, ThemeUtils.styleId);
		assertTrue(ThemeUtils.isDarkTheme());
	}

	@Test
	public void firstVisitToLookAndFeelStaysOnIt() {
		// Built without an intent, so the header list shows, and header 1 is Look and feel.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.onHeaderClick((PreferenceActivity.Header) settings.getListAdapter().getItem(1), 1);
		// Idling the main looper lets the click's work run before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(settings.isFinishing());
		// After this first visit, the theme preference holds default.
		assertEquals("default", PreferenceManager.getDefaultSharedPreferences(context).getString("theme", null));
		assertEquals("Look and feel", settings.getTitle().toString());
	}

	@Test
	public void openMainScreenTakesTheNewThemeWithoutSyncingAgain() {
		// Set up, then paused and stopped, as when the user leaves for the settings.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.pause().stop().get();
		// Takes the start-up sync off the queue, so the later check sees only what the restart
		// started.
		assertNotNull(shadowOf(main).getNextStartedService()); // the sync at start
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("theme", "dark").commit();
		// Coming back with a new theme stored finishes the screen and starts it again.
		controller.restart().start().resume();
		assertTrue(main.isFinishing());
		Intent restart = shadowOf(main).getNextStartedActivity();
		MainActivity dark = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
		// The restarted screen uses the dark theme's black primary color and starts no sync.
		assertEquals(context.getColor(R.color.primaryColorBlack), ThemeUtils.getThemeColor(dark, R.attr.colorPrimary));
		assertNull(shadowOf(dark).getNextStartedService());
	}
}
