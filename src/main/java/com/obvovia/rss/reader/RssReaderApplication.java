/*
 * Sets up process-wide services when the application starts: configures the shared image loader
 * and, for builds whose package name does not contain "paid", initializes mobile ads. Several
 * helpers test the package name, lowercased, for fixed substrings so one code base can tell which
 * build it is running in.
 */
package com.obvovia.rss.reader;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.ads.MobileAds;
import com.news.mma.R;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.Locale;

public class RssReaderApplication extends Application {

	private static void initImageLoader(Context context) {
		File cacheDir = StorageUtils.getCacheDirectory(context);
		// Weakly referenced memory cache, an unbounded disk cache in the app's cache directory,
		// worker threads at priority 3 (NORM_PRIORITY 5 minus 2), and LIFO order so the most
		// recently requested images load first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.denyCacheImageMultipleSizesInMemory()
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.memoryCache(new WeakMemoryCache())
				.diskCache(new UnlimitedDiskCache(cacheDir))
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.build();
		// Must run before any code calls ImageLoader.getInstance() to display images, which is why
		// it sits in Application.onCreate.
		ImageLoader.getInstance().init(config);
	}

	public boolean isMmaApp() {
		String appPackageName = getPackageName();
		// Lowercasing with a fixed locale keeps the substring match independent of the device
		// language.
		return appPackageName.toLowerCase(Locale.ENGLISH).contains("com.news.mma");
	}

	public boolean isPaidVersion() {
		String appPackageName = getPackageName();
		// Matches "paid" anywhere in the package name, so any package containing it counts as
		// paid.
		return appPackageName.toLowerCase(Locale.ENGLISH).contains("paid");
	}

	public boolean isRssApp() {
		String appPackageName = getPackageName();
		return appPackageName.toLowerCase(Locale.ENGLISH).contains("com.obvovia.literss");
	}

	public boolean isScienceApp() {
		String appPackageName = getPackageName();
		return appPackageName.toLowerCase(Locale.ENGLISH).contains("com.science.news");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		initImageLoader(getApplicationContext());

		// Ads are initialized only for builds that isPaidVersion does not report as paid.
		if (!isPaidVersion()) {
			MobileAds.initialize(getApplicationContext(), getString(R.string.admob_ca_app_pub));
		}
	}
}
