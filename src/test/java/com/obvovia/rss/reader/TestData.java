package com.obvovia.rss.reader;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.obvovia.rss.reader.db.MyContentProvider;
import com.obvovia.rss.reader.db.RssItemDb;

import java.util.Date;

/** Stores feeds and articles through the app's provider, as a sync would. */
final class TestData {

	private TestData() {
	}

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
		values.put("guid", feedName + "/" + title);
		values.put("pub_date", RssItemDb.sdf.format(new Date(System.currentTimeMillis() - minutesAgo * 60000L)));
		values.put("title", title);
		values.put("link", "http://localhost/" + title.replace(' ', '-'));
		values.put("description", "About " + title);
		values.put("read", read ? 1 : 0);
		values.put("starred", starred ? 1 : 0);
		Uri uri = context.getContentResolver().insert(MyContentProvider.CONTENT_URI_RSS_ITEM, values);
		return Long.parseLong(uri.getLastPathSegment());
	}
}
