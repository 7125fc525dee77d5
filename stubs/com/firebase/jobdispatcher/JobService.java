package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the job dispatcher's JobService (the package is not served): a Service that hands
 * each start, with its extras, to onStartJob, and stops when the job is finished (or at once when
 * onStartJob says no work goes on).
 */
public abstract class JobService extends Service {

	public abstract boolean onStartJob(JobParameters job);

	public abstract boolean onStopJob(JobParameters job);

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		JobParameters job = new JobParameters(intent == null ? null : intent.getExtras(), startId);
		if (!onStartJob(job)) {
			stopSelf(startId);
		}
		return START_NOT_STICKY;
	}

	public final void jobFinished(JobParameters job, boolean needsReschedule) {
		// needsReschedule is ignored here; the library reschedules on true.
		stopSelf(job.mStartId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
