package com.obvovia.rss.reader.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one database: feeds, their articles and the websites.
 */
public class MyDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "rss.db";
    /** Version 4 added the image column (RssItemDb.onUpgrade). */
    private static final int DATABASE_VERSION = 4;

    private final Context mContext;

    public MyDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        RssFeedDb.onCreate(database);
        RssItemDb.onCreate(database, mContext);
        WebsiteDb.onCreate(database, mContext);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        RssItemDb.onUpgrade(database, oldVersion, newVersion);
        WebsiteDb.onUpgrade(database, oldVersion, newVersion);
    }
}
