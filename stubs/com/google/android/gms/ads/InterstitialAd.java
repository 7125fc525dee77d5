package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the mobile-ads InterstitialAd (the ads package is not served): no ad ever loads,
 * so isLoaded() stays false and show() does nothing.
 */
public class InterstitialAd {

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd(AdRequest request) {
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
