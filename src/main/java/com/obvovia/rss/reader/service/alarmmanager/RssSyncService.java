/*
 * Runs an RSS sync for each start request and reports progress by broadcast. onStartCommand reads
 * an optional "_id" extra and passes it with the start id to a background task, which broadcasts
 * an in-progress notice, runs RssSync.updateRss on a pool thread, copies the sync's two result
 * flags into the service, then broadcasts the result and stops for that start id.
 */
package com.obvovia.rss.reader.service.alarmmanager;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.obvovia.rss.reader.PreferenceHandler;
import com.obvovia.rss.reader.db.MyContentProvider;
import com.obvovia.rss.reader.service.RssSync;

import java.lang.reflect.Field;

public class RssSyncService extends Service {
    private static final String LOG_KEY = RssSyncService.class.toString();
    public static final String RESULT = "result";
    public static final String NOTIFICATION = initNotification();
    public static final String NEW_ARTICLES = "new_articles";
    private boolean mNewArticles = false;
    private boolean mSyncAllFeeds = true;

    /**
     * Reads the static NOTIFICATION field of a class loaded by name; if the class or field is
     * missing or unreadable, the exception is swallowed and the default string is returned.
     */
    private static String initNotification() {
        String notification = "com.obvovia.rss.reader.service.receiver";
        try {
            Class<?> c = MyContentProvider.class.getClassLoader().loadClass("com.obvovia.rss.reader.MyRssSyncServiceNotification");
            Field field = c.getDeclaredField("NOTIFICATION");
            Object value = field.get(null); // As the field is static
            notification = value.toString();
        } catch(ClassNotFoundException | NoSuchFieldException | IllegalArgumentException | IllegalAccessException ex) {
        }
        return notification;
    }

    private class RssTask extends AsyncTask<Object, Void, String> {
        private int startId;

        @Override
        protected String doInBackground(Object... params) {
            // params follow the order given in onStartCommand: the feed id, possibly null, then
            // the boxed start id.
            String _id = (String)params[0];
            startId = (Integer)params[1];
            RssSync rssSync = new RssSync();
            rssSync.updateRss(RssSyncService.this, _id);
            // Copied to the service so publishResult, which runs later on the main thread, can
            // read them.
            mNewArticles = rssSync.mNewArticles;
            mSyncAllFeeds = rssSync.mSyncAllFeeds;
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            Log.i(LOG_KEY, "RssSyncJobService Stopped");
            publishResult();
            // Each start runs one sync; the service stops once the result of the latest start is
            // broadcast.
            stopSelf(startId);
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the main thread before doInBackground, so the in-progress
            // broadcast precedes the sync.
            RssSyncService.this.publishRefresh();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** The system will call this method when another component, such as an activity, requests that the service be started, by calling startService().*/
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(LOG_KEY, "Rss Service started");
        String _id = null;
        try {
            // A null intent or missing extras leaves _id null, and that null is passed to
            // updateRss unchanged.
            if(intent.getExtras() != null) {
                _id = intent.getExtras().getString("_id");
            }
        } catch(NullPointerException ex) {
        }
        RssTask rssTask = new RssTask();
        rssTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, _id, startId);
        // If the process is killed, the system does not recreate the service to redeliver this
        // start.
        return Service.START_NOT_STICKY;
    }

    private void publishRefresh() {
        Intent intent = new Intent(RssSync.NOTIFICATION);
        // Result 11 means a refresh is in progress; RESULT_OK in publishResult means it has finished.
        intent.putExtra(RESULT, 11);
        sendBroadcast(intent);
    }

    private void publishResult() {
        PreferenceHandler.setRefreshInPref(null, this, false);
        Intent intent = new Intent(RssSync.NOTIFICATION);
        intent.putExtra(RESULT, Activity.RESULT_OK);
        // True only when both flags are set: new articles found with mSyncAllFeeds false gives
        // false.
        intent.putExtra(NEW_ARTICLES, mNewArticles && mSyncAllFeeds);
        sendBroadcast(intent);
    }

}
