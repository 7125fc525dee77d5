/*
 * Stores when an interstitial was last shown in the default shared preferences, and answers
 * whether an hour has passed since then.
 */
package com.obvovia.rss.reader.server.params;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The parameters for interstitial ads, kept in the app's preferences: an interstitial is shown at
 * most once an hour.
 */
public class ServerParametersHandler {

	private static final String SHARED_PREF_INTERSTITIAL_AD_SHOWED_DATE = "interstitial_ad_showed_date";
	private static final long INTERSTITIAL_INTERVAL = 60L * 60 * 1000;

	public static boolean showInterstitial(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// With no stored date the default 0 makes the elapsed time the whole epoch time, so the
		// first check returns true.
		long showedDate = sharedPreferences.getLong(SHARED_PREF_INTERSTITIAL_AD_SHOWED_DATE, 0);
		return System.currentTimeMillis() - showedDate >= INTERSTITIAL_INTERVAL;
	}

	public static void setInterstitialAdShowedDate(SharedPreferences sharedPreferences, long date, Context context) {
		if (sharedPreferences == null) {
			sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		}
		// A null sharedPreferences falls back to the default file that showInterstitial reads;
		// apply writes to disk in the background.
		sharedPreferences.edit().putLong(SHARED_PREF_INTERSTITIAL_AD_SHOWED_DATE, date).apply();
	}
}
