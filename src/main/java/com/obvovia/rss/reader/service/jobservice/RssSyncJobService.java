/*
 * Runs the same RSS sync as a dispatcher job. onStartJob starts a background task with the job and
 * an optional "_id" extra. The task broadcasts in-progress and finished results under the keys
 * defined in RssSyncService, then calls jobFinished. The running task is kept in a static field so
 * onStopJob can cancel it.
 */
package com.obvovia.rss.reader.service.jobservice;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.obvovia.rss.reader.PreferenceHandler;
import com.obvovia.rss.reader.service.RssSync;
import com.obvovia.rss.reader.service.alarmmanager.RssSyncService;

public class RssSyncJobService extends JobService {
    private static final String LOG_KEY = RssSyncJobService.class.toString();
    /**
     * Holds the most recently started task; each onStartJob call replaces it.
     */
    private static AsyncTask<Object, Void, String> mBackgroundTask = null;
    private boolean mNewArticles = false;
    private boolean mSyncAllFeeds = true;

    private class RssTask extends AsyncTask<Object, Void, String> {
        private JobParameters job;

        @Override
        protected String doInBackground(Object... params) {
            job = (JobParameters)params[0];
            String _id = (String)params[1];
            RssSync rssSync = new RssSync();
            rssSync.updateRss(RssSyncJobService.this, _id);
            mNewArticles = rssSync.mNewArticles;
            mSyncAllFeeds = rssSync.mSyncAllFeeds;
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            Log.i(LOG_KEY, "RssSyncJobService Stopped");
            RssSyncJobService.this.publishResult();
            // Passing false tells the dispatcher the job is done and need not be rescheduled.
            jobFinished(job,false);
        }

        @Override
        protected void onPreExecute() {
            RssSyncJobService.this.publishRefresh();
        }
    }

    @Override
    public boolean onStartJob(JobParameters job) {
        Log.i(LOG_KEY, "RssSyncJobService started");
        String _id = null;
        try {
            Bundle bundle = job.getExtras();
            if(bundle != null) {
                _id = bundle.getString("_id");
            }
        } catch(NullPointerException ex) {
        }
        mBackgroundTask = new RssTask();
        mBackgroundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, job, _id);
        // Returning true means the work continues on the background task, so the job stays active
        // until jobFinished is called.
        return true;
    }


    @Override
    public boolean onStopJob(JobParameters job) {
        if(mBackgroundTask != null) {
            // A cancelled AsyncTask skips onPostExecute, so neither the finished broadcast nor
            // jobFinished is sent for this run.
            mBackgroundTask.cancel(true);
        }
        Log.i("TAG", "onStopJob");
        // Returning true asks the dispatcher to reschedule the job.
        return true;
    }


    private void publishRefresh() {
        Intent intent = new Intent(RssSync.NOTIFICATION);
        intent.putExtra(RssSyncService.RESULT, 11);
        sendBroadcast(intent);
    }

    private void publishResult() {
        // The refresh flag is cleared before the result broadcast goes out.
        PreferenceHandler.setRefreshInPref(null, this, false);
        Intent intent = new Intent(RssSync.NOTIFICATION);
        intent.putExtra(RssSyncService.RESULT, Activity.RESULT_OK);
        intent.putExtra(RssSyncService.NEW_ARTICLES, mNewArticles && mSyncAllFeeds);
        sendBroadcast(intent);
    }

}
