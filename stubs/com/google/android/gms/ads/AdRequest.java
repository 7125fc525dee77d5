package com.google.android.gms.ads;

/**
 * Stand-in for the mobile-ads AdRequest (the ads package is not served): an ad service that is
 * not rebuilt. Only the free build asks for ads, and no ad ever loads.
 */
public class AdRequest {

	public static class Builder {
		public Builder addTestDevice(String deviceId) {
			// The device id is ignored here; the library records it.
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
