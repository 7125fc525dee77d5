package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the mobile-ads MobileAds (the ads package is not served): initialising does
 * nothing, as no ad service is reached.
 */
public class MobileAds {

	public static void initialize(Context context, String applicationId) {
	}
}
