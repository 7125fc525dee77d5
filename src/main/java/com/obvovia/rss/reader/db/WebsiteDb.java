/*
 * Creates the website table and fills it from a bundled asset on first creation. onCreate runs the
 * create statement and then initDB, which wraps insertDefaultDataWithPreCompile in one
 * transaction. That method reads the asset line by line, splitting each line on ";;" into a name
 * and a URL for a precompiled insert. Only name and url are written, so new rows take favorite 0
 * and sort order 9999999. onUpgrade only logs.
 */
package com.obvovia.rss.reader.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class WebsiteDb {

    public static final String SQLITE_TABLE = "website";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_SORT_ORDER = "sort_order";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_URL = "url";
    public static final String COLUMN_FAVORITE = "favorite";

    private static final String DATABASE_CREATE = "create table if not exists " + SQLITE_TABLE + " ("
            + COLUMN_ID + " integer primary key, "
            + COLUMN_FAVORITE + " boolean not null default 0, "
            + COLUMN_SORT_ORDER + " integer not null default 9999999, "
            + COLUMN_NAME + " name not null, "
            + COLUMN_URL + " text not null"
            + ");";

    static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

    /**
     * Inserts run in one transaction so they commit together. An IOException is caught inside the
     * insert method, so rows read before a failed read are still committed.
     */
    public static void initDB(SQLiteDatabase database, Context context) {
        database.beginTransaction();
        try {
            insertDefaultDataWithPreCompile(context, database, "db_init_websites.sql");
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public static void insertDefaultDataWithPreCompile(Context context, SQLiteDatabase database, String filename) {
        // Compiled once and rebound for each line, which saves parsing the SQL per row.
        SQLiteStatement statement = database
                .compileStatement("INSERT INTO " + SQLITE_TABLE
                        + " (" + COLUMN_NAME
                        + ", " + COLUMN_URL
                        + ") "
                        + " VALUES (?, ?)");

        try {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(context.getAssets().open(filename), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                // The -1 limit keeps trailing empty fields, so "Name;;" yields a name and an empty
                // URL. Each line needs a ";;", or a[1] is out of bounds.
                String[] a = line.split(";;", -1);

                statement.bindString(1, a[0]);
                statement.bindString(2, a[1]);
                statement.execute();
            }

            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the statement even when reading fails.
            statement.close();
        }
    }

    public static void onCreate(SQLiteDatabase database, Context context) {
        database.execSQL(DATABASE_CREATE);
        // The insert always runs, so calling onCreate on a database that already has the table
        // adds the rows again.
        initDB(database, context);
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion,
                                    int newVersion) {
        Log.w(MyDatabaseHelper.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + "");
    }
}
