package com.obvovia.rss.reader;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.obvovia.rss.reader.db.MyContentProvider;
import com.obvovia.rss.reader.db.RssItemDb;

import org.robolectric.Robolectric;

import java.util.Date;

/** Stores feeds and articles through the app's provider, as a sync would. */
final class TestData {

	private TestData() {
	}

	/**
	 * Returns the new row's id, read from the last segment of the inserted URI.
	 */
	static long feed(Context context, String name, String url) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("url", url);
		Uri uri = context.getContentResolver().insert(MyContentProvider.CONTENT_URI_RSS_FEED, values);
		return Long.parseLong(uri.getLastPathSegment());
	}

	/** An article of that feed, published minutesAgo minutes ago. */
	static long article(Context context, long feedId, String feedName, String title, int minutesAgo,
			boolean read, boolean starred) {
		ContentValues values = new ContentValues();
		values.put("feed_id", feedId);
		values.put("feed_name", feedName);
		// The guid is feed name plus title, so titles must be unique within a feed.
		values.put("guid", feedName + "/" + title);
		// Uses RssItemDb.sdf, the format stored dates use. The L keeps the product long: as an int
		// it would overflow past 35,791 minutes.
		values.put("pub_date", RssItemDb.sdf.format(new Date(System.currentTimeMillis() - minutesAgo * 60000L)));
		values.put("title", title);
		values.put("link", "http://localhost/" + title.replace(' ', '-'));
		values.put("description", "About " + title);
		values.put("read", read ? 1 : 0);
		values.put("starred", starred ? 1 : 0);
		Uri uri = context.getContentResolver().insert(MyContentProvider.CONTENT_URI_RSS_ITEM, values);
		return Long.parseLong(uri.getLastPathSegment());
	}

	/** Lets background tasks and loaders finish and their results reach the main thread. */
	static void settle() {
		// 40 rounds of about 15 ms: the sleep lets background threads post to the main looper, and
		// idle() runs what they posted.
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(15);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** MainActivity started on that feed's list (0 all feeds, -1 starred). */
	static MainActivity launchMain(Context context, long feedId) {
		// Written before the activity is built, so it is in place when the activity starts.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("start_with_feed", String.valueOf(feedId)).commit();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		settle();
		return activity;
	}

	/** MainActivity started as the launcher starts it, through the manifest's launcher intent. */
	static MainActivity launchFromLauncher(Context context) throws ClassNotFoundException {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().visible().get();
		settle();
		// Throws ClassCastException if the launcher intent names another activity.
		return (MainActivity) activity;
	}
}
