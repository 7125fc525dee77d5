/*
 * Seeds one feed with two articles, launches the main screen through the launcher entry and checks
 * the row counts of its three lists. The article list sits in the container and the two drawer
 * lists in the left and right drawers, all under the same list id.
 */
package com.obvovia.rss.reader;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.ListView;

import com.news.mma.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startShowsArticlesFeedsAndWebsites() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The returned id ties both articles to this feed.
		long feed = TestData.feed(context, "Local news", "http://localhost/feed");
		TestData.article(context, feed, "Local news", "First", 10, false, false);
		TestData.article(context, feed, "Local news", "Second", 5, false, false);

		MainActivity activity = TestData.launchFromLauncher(context);

		ListView articles = activity.findViewById(R.id.container).findViewById(android.R.id.list);
		ListView feeds = activity.findViewById(R.id.left_drawer).findViewById(android.R.id.list);
		ListView websites = activity.findViewById(R.id.right_drawer).findViewById(android.R.id.list);
		assertEquals(2 + 1, articles.getCount()); // and the footer
		assertEquals(1 + 3, feeds.getCount()); // header, all, starred, the feed
		// The right drawer holds the same four rows as the feeds drawer here.
		assertEquals(1 + 3, websites.getCount());
	}
}
