/*
 * Maps RSS items between the rssitem SQLite table and RssItem objects, and changes read state
 * through the content resolver. Cursor rows become RssItem objects or ContentValues copies, and
 * RssItem objects become ContentValues for writes. Dates go both ways as text through the shared
 * sdf formatter. onCreate builds the current schema, while onUpgrade adds the columns that older
 * schema versions lack. Both update methods set the read flag and stamp read_updated_date with the
 * current time, matching only rows whose flag differs from the target.
 */
package com.obvovia.rss.reader.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.obvovia.rss.reader.rss.domain.RssItem;

import java.text.FieldPosition;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RssItemDb {

    public static final String SQLITE_TABLE = "rssitem";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_FEED_ID = "feed_id";
    public static final String COLUMN_FEED_NAME = "feed_name";
    public static final String COLUMN_GUID = "guid";
    public static final String COLUMN_PUBDATE = "pub_date";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_LINK = "link";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_CONTENT = "content";
    public static final String COLUMN_READ = "read";
    public static final String COLUMN_READ_UPDATED_DATE = "read_updated_date";
    public static final String COLUMN_STARRED = "starred";
    public static final String COLUMN_IMAGE = "image";

    /**
     * Full current schema; an upgraded database reaches the same columns through onUpgrade. The
     * "if not exists" makes a repeated call harmless.
     */
    private static final String DATABASE_CREATE = "create table if not exists "
            + SQLITE_TABLE + " (" + COLUMN_ID     + " integer primary key, "
            + COLUMN_FEED_ID + " integer not null, "
            + COLUMN_FEED_NAME + " text not null, "
            + COLUMN_GUID + " text not null, "
            + COLUMN_PUBDATE + " datetime not null, "
            + COLUMN_TITLE + " text, "
            + COLUMN_LINK + " text, "
            + COLUMN_IMAGE + " text, "
            + COLUMN_DESCRIPTION + " text, "
            + COLUMN_CONTENT + " text, "
            + COLUMN_READ + " boolean not null, "
            + COLUMN_READ_UPDATED_DATE + " datetime, "
            + COLUMN_STARRED + " boolean not null default 0"
            + ");";

    /**
     * Dates are stored as text in this pattern, so string comparisons in SQL (such as pub_date <=
     * ?) sort in time order only while every writer uses this exact format. Syncs and the screens
     * use it from several threads at once, so formatting and parsing take turns.
     */
    public static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH) {
        @Override
        public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
            return super.format(date, toAppendTo, pos);
        }

        @Override
        public synchronized Date parse(String text, ParsePosition pos) {
            return super.parse(text, pos);
        }
    };

    /**
     * Reads each column by name, so column order in the query does not matter, but every listed
     * column must be in the projection. Boolean columns hold integers, and any value above 0
     * counts as true.
     */
    public static RssItem cursorToRssItem(
            Cursor c) {
        RssItem item = new RssItem();
        item.setDbId(c.getLong(c.getColumnIndex(COLUMN_ID)));
        item.setGuid(c.getString(c.getColumnIndex(COLUMN_GUID)));
        item.setFeedId(c.getLong(c.getColumnIndex(COLUMN_FEED_ID)));
        item.setFeedName(c.getString(c.getColumnIndex(COLUMN_FEED_NAME)));
        // Date text that fails to parse is only printed, and the item keeps whatever date it had
        // from its constructor.
        String dateString = c.getString(c.getColumnIndex(COLUMN_PUBDATE));
        if (dateString != null) {
            try {
                item.setPubDate(sdf.parse(dateString));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        item.setTitle(c.getString(c.getColumnIndex(COLUMN_TITLE)));
        item.setLink(c.getString(c.getColumnIndex(COLUMN_LINK)));
        item.setImage(c.getString(c.getColumnIndex(COLUMN_IMAGE)));
        item.setDescription(c.getString(c.getColumnIndex(COLUMN_DESCRIPTION)));
        item.setContent(c.getString(c.getColumnIndex(COLUMN_CONTENT)));
        item.setRead(c.getInt(c.getColumnIndex(COLUMN_READ)) > 0);
        dateString = c.getString(c.getColumnIndex(COLUMN_READ_UPDATED_DATE));
        if (dateString != null) {
            try {
                item.setReadUpdatedDate(sdf.parse(dateString));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        item.setStarred(c.getInt(c.getColumnIndex(COLUMN_STARRED)) > 0);
        return item;
    }


    public static void onCreate(SQLiteDatabase database, Context context) {
        database.execSQL(DATABASE_CREATE);
    }

    /**
     * The steps are cumulative, and each runs for every version up to its limit. From version 1
     * all three columns are added; from 2, starred and image; from 3, only image. The starred
     * default of 0 fills existing rows, which the not null constraint requires.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion,
                                    int newVersion) {
        Log.w(MyDatabaseHelper.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + "");
        if (oldVersion == 1) {
            String READ_UPDATED_DATE_STMT = "alter table " + SQLITE_TABLE
                    + " add " + COLUMN_READ_UPDATED_DATE + " datetime";
            db.execSQL(READ_UPDATED_DATE_STMT);
        }

        if (oldVersion <= 2) {
            String STARRED_STMT = "alter table " + SQLITE_TABLE
                    + " add " + COLUMN_STARRED + " boolean not null default 0";
            db.execSQL(STARRED_STMT);
        }
        if (oldVersion <= 3) {
            String IMAGE_STMT = "alter table " + SQLITE_TABLE
                    + " add " + COLUMN_IMAGE + " text after link";
            db.execSQL(IMAGE_STMT);
        }
    }

    /**
     * Copies a whole row, including _id, keeping the stored text of dates and flags as it is
     * rather than re-parsing it through sdf.
     */
    public static ContentValues toContentValues(Cursor c) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_ID, c.getLong(c.getColumnIndex(COLUMN_ID)));
        cv.put(COLUMN_FEED_ID, c.getString(c.getColumnIndex(COLUMN_FEED_ID)));
        cv.put(COLUMN_FEED_NAME,
                c.getString(c.getColumnIndex(COLUMN_FEED_NAME)));
        cv.put(COLUMN_GUID, c.getString(c.getColumnIndex(COLUMN_GUID)));
        cv.put(COLUMN_PUBDATE,
                c.getString(c.getColumnIndex(COLUMN_PUBDATE)));
        cv.put(COLUMN_TITLE, c.getString(c.getColumnIndex(COLUMN_TITLE)));
        cv.put(COLUMN_LINK,
                c.getString(c.getColumnIndex(COLUMN_LINK)));
        cv.put(COLUMN_IMAGE,
                c.getString(c.getColumnIndex(COLUMN_IMAGE)));
        cv.put(COLUMN_DESCRIPTION,
                c.getString(c.getColumnIndex(COLUMN_DESCRIPTION)));
        cv.put(COLUMN_CONTENT,
                c.getString(c.getColumnIndex(COLUMN_CONTENT)));
        cv.put(COLUMN_READ,
                c.getString(c.getColumnIndex(COLUMN_READ)));
        cv.put(COLUMN_READ_UPDATED_DATE,
                c.getString(c.getColumnIndex(COLUMN_READ_UPDATED_DATE)));
        cv.put(COLUMN_STARRED,
                c.getString(c.getColumnIndex(COLUMN_STARRED)));
        return cv;
    }

    /**
     * Builds values for a write without _id, so an insert gets a new row id. The pub date is
     * formatted without a null check and the column is not null, so it must be set. A null title
     * is stored as an empty string and other titles are trimmed.
     */
    public static ContentValues toContentValues(RssItem item) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_FEED_ID, item.getFeedId());
        cv.put(COLUMN_FEED_NAME, item.getFeedName());
        cv.put(COLUMN_GUID, item.getGuid());
        cv.put(COLUMN_PUBDATE, sdf.format(item.getPubDate()));
        cv.put(COLUMN_TITLE, item.getTitle() == null ? "" : item.getTitle().trim());
        cv.put(COLUMN_LINK, item.getLink());
        cv.put(COLUMN_IMAGE, item.getImage());
        cv.put(COLUMN_DESCRIPTION, item.getDescription());
        cv.put(COLUMN_CONTENT, item.getContent());
        cv.put(COLUMN_READ, item.isRead() ? 1 : 0);
        // A missing read date stays SQL NULL instead of being formatted.
        cv.put(COLUMN_READ_UPDATED_DATE,
                item.getReadUpdatedDate() == null ? null : sdf.format(item.getReadUpdatedDate()));
        cv.put(COLUMN_STARRED, item.isStarred() ? 1 : 0);

        return cv;
    }

    /**
     * feedDbId -1 selects starred items, 0 selects every item, and any other value selects one
     * feed. maxPubDate limits the change to items published at or before it, compared as sdf text.
     * A non-empty filter matches a substring of the title or description. Example: feed 5,
     * markAllAsRead true, filter "x" gives "feed_id = ? and read = ? AND (description like ? OR
     * title like ?)" with args 5, 0, %x%, %x%.
     */
    public static void updateFeedRead(Context context, boolean markAllAsRead, long feedDbId, String maxPubDate, String filter) {
        String where = "";
        List<String> selectionArgs = new ArrayList<>();
        // Each optional prefix ends in " and " so the read clause that always follows completes
        // it.
        if (feedDbId == -1) {
            // starred
            where += COLUMN_STARRED + " = ? and ";
            selectionArgs.add(String.valueOf(1));
        } else if (feedDbId == 0) {
            // all
        } else {
            where += COLUMN_FEED_ID + " = ? and ";
            selectionArgs.add(String.valueOf(feedDbId));
        }

        where += COLUMN_READ + " = ?";
        // Matching only the opposite flag leaves rows already in the target state, and their
        // read_updated_date, untouched.
        selectionArgs.add(String.valueOf(markAllAsRead ? 0 : 1));

        if (maxPubDate != null) {
            where += " and " + COLUMN_PUBDATE + " <= ?";
            selectionArgs.add(maxPubDate);
        }

        if (filter != null && filter.length() > 0) {
            where += " AND (" + COLUMN_DESCRIPTION + " like ? OR " + COLUMN_TITLE + " like ?)";
            selectionArgs.add("%" + filter + "%");
            selectionArgs.add("%" + filter + "%");
        }
        String[] selArgs = selectionArgs.toArray(new String[selectionArgs.size()]);

        ContentValues cv = new ContentValues();
        cv.put(COLUMN_READ, markAllAsRead ? 1 : 0);
        cv.put(COLUMN_READ_UPDATED_DATE, sdf.format(new Date()));

        context.getContentResolver().update(MyContentProvider.CONTENT_URI_RSS_ITEM, cv, where, selArgs);
    }

    /**
     * Targets one row by appending its id to the item URI. The where clause on the opposite flag
     * makes the call a no-op for a row already in that state, so its timestamp is not refreshed.
     */
    public static void updateRead(Context context, long dbId, boolean isRead) {
        Uri uri = Uri.withAppendedPath(MyContentProvider.CONTENT_URI_RSS_ITEM, String.valueOf(dbId));

        ContentValues cv = new ContentValues();
        cv.put(COLUMN_READ, isRead ? 1 : 0);
        cv.put(COLUMN_READ_UPDATED_DATE, sdf.format(new Date()));

        String where = COLUMN_READ + " = ?";
        String[] selArgs = new String[]{String.valueOf(isRead ? 0 : 1)};
        context.getContentResolver().update(uri, cv, where, selArgs);
    }
}
