package com.obvovia.rss.reader.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obvovia.rss.reader.rss.domain.RssFeed;

import java.text.ParseException;

public class RssFeedDb {

    public static final String SQLITE_TABLE = "rssfeed";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_URL = "url";
    public static final String COLUMN_LATEST_PUBDATE = "latest_pubdate";

    private static final String DATABASE_CREATE = "create table if not exists "
            + SQLITE_TABLE + " (" + COLUMN_ID + " integer primary key, "
            + COLUMN_NAME + " text not null, "
            + COLUMN_URL + " text not null, "
            + COLUMN_LATEST_PUBDATE + " datetime"
            + ");";

    /**
     * latest_pubdate is stored in RssItemDb.sdf's format, like the items' pub_date it is compared
     * with; a missing or unreadable date leaves it unset, so every article counts as new.
     */
    public static RssFeed cursorToRssFeed(Cursor c) {
        RssFeed feed = new RssFeed();
        feed.setId(c.getLong(c.getColumnIndex(COLUMN_ID)));
        feed.setName(c.getString(c.getColumnIndex(COLUMN_NAME)));
        feed.setUrl(c.getString(c.getColumnIndex(COLUMN_URL)));
        String dateString = c.getString(c.getColumnIndex(COLUMN_LATEST_PUBDATE));
        if (dateString != null) {
            try {
                feed.setLatestPubDate(RssItemDb.sdf.parse(dateString));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return feed;
    }

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }
}
