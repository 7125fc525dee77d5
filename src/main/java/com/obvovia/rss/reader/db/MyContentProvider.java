package com.obvovia.rss.reader.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.news.mma.BuildConfig;
import com.news.mma.R;

/**
 * The articles, feeds and websites. A path with "/<id>" appended reaches one row. Changes notify
 * the lists they change: articles also change the feeds' unread counts. The no-notification
 * article uri neither watches nor notifies, for readers that keep their own list (the detail
 * pager).
 */
public class MyContentProvider extends ContentProvider {

	public static final String AUTHORITY = BuildConfig.APPLICATION_ID + ".contentprovider";

	public static final Uri CONTENT_URI_RSS_ITEM = Uri.parse("content://" + AUTHORITY + "/rssitem");
	public static final Uri CONTENT_URI_RSS_ITEM_NO_NOTIFICATION = Uri.parse("content://" + AUTHORITY + "/rssitem_no_notification");
	public static final Uri CONTENT_URI_RSS_FEED = Uri.parse("content://" + AUTHORITY + "/rssfeed");
	public static final Uri CONTENT_URI_RSS_FEED_WITH_UNREAD = Uri.parse("content://" + AUTHORITY + "/rssfeed_with_unread");
	public static final Uri CONTENT_URI_WEBSITE = Uri.parse("content://" + AUTHORITY + "/website");

	private static final int RSS_ITEM = 1;
	private static final int RSS_ITEM_NO_NOTIFICATION = 2;
	private static final int RSS_FEED = 3;
	private static final int RSS_FEED_WITH_UNREAD = 4;
	private static final int WEBSITE = 5;
	/** Added to a list's code when the uri names one row. */
	private static final int ONE_ROW = 10;

	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		String[] paths = { "rssitem", "rssitem_no_notification", "rssfeed", "rssfeed_with_unread", "website" };
		for (int i = 0; i < paths.length; i++) {
			sUriMatcher.addURI(AUTHORITY, paths[i], i + 1);
			sUriMatcher.addURI(AUTHORITY, paths[i] + "/#", i + 1 + ONE_ROW);
		}
	}

	/**
	 * Row 0 (all feeds) and row -1 (starred) come first, then each feed by name, each with its
	 * unread count.
	 */
	private static final String QUERY_FEEDS_WITH_UNREAD = "select _id, name, count_unread, latest_pubdate from ("
			+ " select 0 as _id, ? as name, (select count(*) from rssitem where read = 0) as count_unread,"
			+ " null as latest_pubdate, 0 as grp"
			+ " union all select -1, ?, (select count(*) from rssitem where starred = 1 and read = 0), null, 1"
			+ " union all select f._id, f.name, (select count(*) from rssitem i where i.feed_id = f._id and i.read = 0),"
			+ " f.latest_pubdate, 2 from rssfeed f"
			+ ") order by grp, name collate nocase";

	private MyDatabaseHelper mDatabase;

	@Override
	public boolean onCreate() {
		mDatabase = new MyDatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	private static String table(int list) {
		switch (list) {
		case RSS_ITEM:
		case RSS_ITEM_NO_NOTIFICATION:
			return RssItemDb.SQLITE_TABLE;
		case RSS_FEED:
			return RssFeedDb.SQLITE_TABLE;
		case WEBSITE:
			return WebsiteDb.SQLITE_TABLE;
		default:
			throw new IllegalArgumentException("Unknown uri");
		}
	}

	private static int match(Uri uri) {
		int code = sUriMatcher.match(uri);
		if (code == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown uri: " + uri);
		}
		return code;
	}

	private static String selection(int code, String selection) {
		return code > ONE_ROW ? DatabaseUtils.concatenateWhere(selection, "_id = ?") : selection;
	}

	private static String[] selectionArgs(int code, Uri uri, String[] selectionArgs) {
		return code > ONE_ROW ? DatabaseUtils.appendSelectionArgs(selectionArgs,
				new String[] { String.valueOf(ContentUris.parseId(uri)) }) : selectionArgs;
	}

	/** Tells the lists that a change to this list's rows alters. */
	private void notifyChange(int list) {
		switch (list) {
		case RSS_ITEM:
			getContext().getContentResolver().notifyChange(CONTENT_URI_RSS_ITEM, null);
			getContext().getContentResolver().notifyChange(CONTENT_URI_RSS_FEED_WITH_UNREAD, null);
			break;
		case RSS_FEED:
			getContext().getContentResolver().notifyChange(CONTENT_URI_RSS_FEED, null);
			getContext().getContentResolver().notifyChange(CONTENT_URI_RSS_FEED_WITH_UNREAD, null);
			break;
		case WEBSITE:
			getContext().getContentResolver().notifyChange(CONTENT_URI_WEBSITE, null);
			break;
		default:
			break;
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		int code = match(uri);
		int list = code % ONE_ROW;
		SQLiteDatabase db = mDatabase.getReadableDatabase();
		Cursor cursor;
		Uri watched;
		if (list == RSS_FEED_WITH_UNREAD) {
			cursor = db.rawQuery(QUERY_FEEDS_WITH_UNREAD, new String[] {
					getContext().getString(R.string.all_feeds), getContext().getString(R.string.starred_articles) });
			watched = CONTENT_URI_RSS_FEED_WITH_UNREAD;
		} else {
			cursor = db.query(table(list), projection, selection(code, selection),
					selectionArgs(code, uri, selectionArgs), null, null, sortOrder);
			watched = list == RSS_ITEM ? CONTENT_URI_RSS_ITEM : list == RSS_FEED ? CONTENT_URI_RSS_FEED
					: list == WEBSITE ? CONTENT_URI_WEBSITE : null;
		}
		if (watched != null) {
			cursor.setNotificationUri(getContext().getContentResolver(), watched);
		}
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int list = match(uri) % ONE_ROW;
		long id = mDatabase.getWritableDatabase().insertOrThrow(table(list), null, values);
		notifyChange(list);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int code = match(uri);
		int count = mDatabase.getWritableDatabase().update(table(code % ONE_ROW), values,
				selection(code, selection), selectionArgs(code, uri, selectionArgs));
		if (count > 0) {
			notifyChange(code % ONE_ROW);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int code = match(uri);
		int count = mDatabase.getWritableDatabase().delete(table(code % ONE_ROW),
				selection(code, selection), selectionArgs(code, uri, selectionArgs));
		if (count > 0) {
			notifyChange(code % ONE_ROW);
		}
		return count;
	}
}
