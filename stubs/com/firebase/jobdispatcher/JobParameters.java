package com.firebase.jobdispatcher;

import android.os.Bundle;

/**
 * Stand-in for the job dispatcher's JobParameters (the package is not served): one start of a
 * JobService, with the extras it was started with.
 */
public class JobParameters {

	private final Bundle mExtras;
	final int mStartId;

	JobParameters(Bundle extras, int startId) {
		mExtras = extras;
		mStartId = startId;
	}

	public Bundle getExtras() {
		return mExtras;
	}
}
