package com.obvovia.rss.reader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import com.news.mma.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startShowsArticlesFeedsAndWebsites() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		long feed = TestData.feed(context, "Local news", "http://localhost/feed");
		TestData.article(context, feed, "Local news", "First", 10, false, false);
		TestData.article(context, feed, "Local news", "Second", 5, false, false);

		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		MainActivity activity = (MainActivity) Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(MainActivity.class), launch)
				.setup().get();
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}

		ListView articles = activity.findViewById(R.id.container).findViewById(android.R.id.list);
		ListView feeds = activity.findViewById(R.id.left_drawer).findViewById(android.R.id.list);
		ListView websites = activity.findViewById(R.id.right_drawer).findViewById(android.R.id.list);
		assertEquals(2 + 1, articles.getCount()); // and the footer
		assertEquals(1 + 3, feeds.getCount()); // header, all, starred, the feed
		assertEquals(1 + 3, websites.getCount());
	}
}
