/*
 * Robolectric tests for DetailActivity, opened the way a tap in MainActivity's article list opens
 * it. Each test seeds feed Alpha with Newest, Middle and Oldest, which the list shows at positions
 * 0, 1 and 2. The helpers reach the pager's current DetailFragment and the shadow of its WebView,
 * so assertions check what was loaded. read reports an article's read and starred flags from the
 * provider.
 */
package com.obvovia.rss.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.news.mma.R;
import com.obvovia.rss.reader.db.MyContentProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {

	private Context context;
	private long feed;
	private long newest;
	private long middle;
	private MainActivity main;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		feed = TestData.feed(context, "Alpha", "http://localhost/a");
		newest = TestData.article(context, feed, "Alpha", "Newest", 10, false, false);
		middle = TestData.article(context, feed, "Alpha", "Middle", 20, false, false);
		// Only Middle gets content, so the first test can tell content apart from the description
		// that Newest shows.
		ContentValues content = new ContentValues();
		content.put("content", "<p>Full text of middle</p>");
		context.getContentResolver().update(Uri.withAppendedPath(MyContentProvider.CONTENT_URI_RSS_ITEM,
				String.valueOf(middle)), content, null, null);
		TestData.article(context, feed, "Alpha", "Oldest", 30, false, false);
	}

	/** Opens the article at that position of the feed's list, as a tap on the row does. */
	private Intent openFromList(int position) {
		// The MainActivity is kept in main so the last test can hand the detail screen's result
		// back to it.
		main = TestData.launchMain(context, feed);
		ListView list = main.findViewById(R.id.container).findViewById(android.R.id.list);
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		// The detail screen is started for a result, so its intent is taken from the
		// started-for-result record.
		return shadowOf(main).getNextStartedActivityForResult().intent;
	}

	private static DetailActivity start(Intent intent) {
		// setup runs create, start and resume; TestData.settle then runs before the test looks at
		// the screen.
		DetailActivity activity = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
		TestData.settle();
		return activity;
	}

	private static DetailFragment page(DetailActivity activity) {
		ViewPager pager = activity.findViewById(R.id.pager);
		// The fragment shown is the one the pager adapter holds for the current item.
		return (DetailFragment) ((DetailActivity.CursorPagerAdapter<?>) pager.getAdapter()).getFragment(pager.getCurrentItem());
	}

	private static ShadowWebView web(DetailActivity activity) {
		return shadowOf((WebView) page(activity).getView().findViewById(R.id.detail_webview));
	}

	private int read(long id) {
		android.database.Cursor c = context.getContentResolver().query(Uri.withAppendedPath(
				MyContentProvider.CONTENT_URI_RSS_ITEM, String.valueOf(id)), null, null, null, null);
		c.moveToFirst();
		// Packs both flags into one number, read plus ten times starred: 0 is unread, 1 is read,
		// and 11 is read and starred.
		int read = c.getInt(c.getColumnIndex("read")) + 10 * c.getInt(c.getColumnIndex("starred"));
		c.close();
		return read;
	}

	@Test
	public void pagesThroughTheListFromTheOpenedArticleMarkingEachRead() {
		DetailActivity activity = start(openFromList(1));
		Toolbar toolbar = activity.findViewById(R.id.toolbar);
		assertEquals(middle, page(activity).getRssItem().getDbId());
		assertEquals("Alpha", activity.getTitle().toString());
		// The subtitle is the 1-based position over the count: Middle at index 1 of 3 reads 2/3,
		// and opening it marks only Middle read.
		assertEquals("2/3", toolbar.getSubtitle().toString());
		assertEquals(1, read(middle));
		assertEquals(0, read(newest));
		// The content is shown when there is one, else the description.
		assertTrue(web(activity).getLastLoadDataWithBaseURL().data.contains("Full text of middle"));

		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(0, false);
		TestData.settle();
		// Paging to index 0 shows 1/3 and marks Newest read.
		assertEquals("1/3", toolbar.getSubtitle().toString());
		assertEquals(1, read(newest));
		assertTrue(web(activity).getLastLoadDataWithBaseURL().data.contains("About Newest"));
	}

	@Test
	public void afterARotationPagesAreStillLoadedAndMarkedRead() {
		ActivityController<DetailActivity> controller = Robolectric.buildActivity(DetailActivity.class, openFromList(1)).setup();
		TestData.settle();
		// recreate destroys and rebuilds the activity as a rotation does; the position survives,
		// and later pages still get marked read.
		DetailActivity activity = controller.recreate().get();
		TestData.settle();
		assertEquals("2/3", ((Toolbar) activity.findViewById(R.id.toolbar)).getSubtitle().toString());
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(0, false);
		TestData.settle();
		assertEquals(1, read(newest));
	}

	@Test
	public void aWrongPositionFallsBackToTheArticleId() {
		// The tap on row 2 sends Oldest; position 0 then disagrees with it, and the screen shows
		// Oldest rather than the article at position 0.
		Intent intent = openFromList(2).putExtra("position", 0);
		assertEquals("Oldest", page(start(intent)).getRssItem().getTitle());
	}

	@Test
	public void goDirectlyLoadsTheLinkAndBackGoesBackInThePageFirst() {
		// commit writes at once, so the setting is in place before the activity starts.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("go_directly_to_website", true).commit();
		DetailActivity activity = start(openFromList(0));
		assertEquals("http://localhost/Newest", web(activity).getLastLoadedUrl());

		web(activity).setCanGoBack(true);
		// While the page can go back, the back key is consumed and calls goBack once; once it
		// can't, the fragment's goBack returns false.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, web(activity).getGoBackInvocations());
		web(activity).setCanGoBack(false);
		assertFalse(page(activity).goBack());
	}

	@Test
	public void embeddedYoutubePlayerPlaysTheVideoWhenSetOn() {
		DetailActivity activity = start(openFromList(0));
		WebView view = page(activity).getView().findViewById(R.id.detail_webview);
		String embed = "http://www.youtube.com/embed/abc123";
		// With the youtube_player setting unset, the embed URL is left to the WebView.
		assertFalse(web(activity).getWebViewClient().shouldOverrideUrlLoading(view, embed));

		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("youtube_player", true).commit();
		assertTrue(web(activity).getWebViewClient().shouldOverrideUrlLoading(view, embed));
		// No YouTube app here: the browser opens the video.
		assertEquals("http://www.youtube.com/watch?v=abc123", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void menuStarsSharesAndOpensTheArticleAndTheListFollows() {
		DetailActivity activity = start(openFromList(0));
		Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
		menu.performIdentifierAction(R.id.menu_star, 0);
		// Starring leaves the read flag set, hence 11.
		assertEquals(11, read(newest));

		menu.performIdentifierAction(R.id.share, 0);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// Share starts a chooser whose wrapped intent carries the article link as EXTRA_TEXT.
		assertEquals("http://localhost/Newest",
				((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		menu.performIdentifierAction(R.id.menu_browser, 0);
		assertEquals("http://localhost/Newest", shadowOf(activity).getNextStartedActivity().getDataString());

		// Back in the list the row shows the star.
		activity.finish();
		// Delivers the detail screen's result to the kept MainActivity, which refreshes the row to
		// show the starred drawable.
		shadowOf(main).receiveResult(activity.getIntent(), Activity.RESULT_CANCELED, null);
		TestData.settle();
		ListView list = main.findViewById(R.id.container).findViewById(android.R.id.list);
		ImageView star = list.getChildAt(0).findViewById(R.id.rss_item_starred);
		assertEquals(R.drawable.starred, shadowOf(star.getDrawable()).getCreatedFromResId());
	}
}
