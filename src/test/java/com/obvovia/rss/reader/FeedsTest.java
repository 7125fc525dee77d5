/*
 * Robolectric tests of the feeds screens: the left drawer of MainActivity, the feed search and the
 * feed editor. setUp stores feeds Alpha and Beta with one unread article each. The drawer rows
 * used are 0 for the header, 1 for all feeds, 3 for Alpha and 4 for Beta. Search tests run against
 * a LocalServer that answers the search path with canned JSON, and count queries the article table
 * through the provider with a raw selection.
 */
package com.obvovia.rss.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.news.mma.R;
import com.obvovia.rss.reader.adapter.SearchFeedsEntry;
import com.obvovia.rss.reader.db.MyContentProvider;
import com.obvovia.rss.reader.handler.GoogleFeedHandler;
import com.obvovia.rss.reader.service.RssSync;
import com.obvovia.rss.reader.service.alarmmanager.RssSyncService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeedsTest {

	private static final String SEARCH_PATH = "/v3/search/feeds";
	/**
	 * Four results: a duplicate feedId, one whose feedId is only the feed/ prefix, and one without
	 * the prefix; the parser keeps two, the first with its b tags stripped from the title.
	 */
	private static final String RESULTS = "{\"results\":["
			+ "{\"feedId\":\"feed/http://localhost/one\",\"title\":\"<b>One</b>\",\"description\":\"First\"},"
			+ "{\"feedId\":\"feed/http://localhost/one\",\"title\":\"One again\"},"
			+ "{\"feedId\":\"feed/\",\"title\":\"No url\"},"
			+ "{\"feedId\":\"http://localhost/two\",\"title\":\"Two\"}]}";

	private Context context;
	private long alpha;
	private long beta;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		alpha = TestData.feed(context, "Alpha", "http://localhost/a");
		beta = TestData.feed(context, "Beta", "http://localhost/b");
		TestData.article(context, alpha, "Alpha", "Alpha one", 10, false, false);
		TestData.article(context, beta, "Beta", "Beta one", 20, false, false);
	}

	private static ListView drawer(MainActivity activity) {
		return activity.findViewById(R.id.left_drawer).findViewById(android.R.id.list);
	}

	private int count(String selection) {
		Cursor c = context.getContentResolver().query(MyContentProvider.CONTENT_URI_RSS_ITEM, null, selection, null, null);
		int count = c.getCount();
		c.close();
		return count;
	}

	@Test
	public void choosingARowShowsThatListAndKeepsItAsTheStartFeed() {
		MainActivity activity = TestData.launchMain(context, 0);
		DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
		drawerLayout.openDrawer(GravityCompat.START);
		ListView drawer = drawer(activity);
		// Choosing Beta saves its id as the start feed, titles the activity Beta and closes the
		// drawer.
		drawer.performItemClick(drawer.getChildAt(4), 4, drawer.getItemIdAtPosition(4)); // Beta
		TestData.settle();
		assertEquals(beta, (long) PreferenceHandler.getStartWithFeedFromPref(null, context));
		assertEquals("Beta", activity.getTitle().toString());
		ListView articles = activity.findViewById(R.id.container).findViewById(android.R.id.list);
		// Beta has one article, and the list counts one more row beside it.
		assertEquals(1 + 1, articles.getCount());
		assertFalse(drawerLayout.isDrawerOpen(GravityCompat.START));

		// A later launch with Beta's id opens on Beta.
		assertEquals("Beta", TestData.launchMain(context, beta).getTitle().toString());
	}

	@Test
	public void pullToRefreshSyncsUntilTheSyncEnds() {
		MainActivity activity = TestData.launchMain(context, 0);
		DrawerFeedsFragment fragment = (DrawerFeedsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.left_drawer);
		// onRefresh starts RssSyncService and turns the spinner on; the spinner stays on until a
		// broadcast on RssSync.NOTIFICATION with result -1 is delivered, which idling the main
		// looper does.
		fragment.onRefresh();
		assertEquals(RssSyncService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
		SwipeRefreshLayout swipe = activity.findViewById(R.id.left_drawer).findViewById(R.id.swipe_container);
		assertTrue(swipe.isRefreshing());
		activity.sendBroadcast(new Intent(RssSync.NOTIFICATION).putExtra("result", -1));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(swipe.isRefreshing());
	}

	@Test
	public void longClickSheetOnFeedRows() {
		MainActivity activity = TestData.launchMain(context, alpha);
		ListView drawer = drawer(activity);
		MainFragmentTest.longClick(drawer, 0); // the header: nothing
		assertEquals(null, ShadowDialog.getLatestDialog());

		MainFragmentTest.longClick(drawer, 1); // all feeds: no delete or edit
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.delete_feed).getVisibility());
		ShadowDialog.getLatestDialog().findViewById(R.id.mark_all_read).performClick();
		TestData.settle();
		// Mark all read on the all-feeds row marks the articles of both feeds, so two rows have
		// read = 1.
		assertEquals(2, count("read = 1"));

		MainFragmentTest.longClick(drawer, 4); // Beta
		ShadowDialog.getLatestDialog().findViewById(R.id.mark_all_unread).performClick();
		TestData.settle();
		// Mark all unread on Beta touches only Beta's one article.
		assertEquals(1, count("read = 0"));
		MainFragmentTest.longClick(drawer, 4);
		ShadowDialog.getLatestDialog().findViewById(R.id.edit_feed).performClick();
		Intent edit = shadowOf(activity).getNextStartedActivity();
		assertEquals(EditFeedActivity.class.getName(), edit.getComponent().getClassName());
		// Edit opens EditFeedActivity with the feed's id as the _id extra.
		assertEquals(beta, edit.getLongExtra("_id", 0));
		MainFragmentTest.longClick(drawer, 4);
		ShadowDialog.getLatestDialog().findViewById(R.id.delete_all_articles).performClick();
		// Deleting all articles asks first; the positive button confirms, which leaves Beta with
		// none and Alpha with its one article.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestData.settle();
		assertEquals(0, count("feed_id = " + beta));
		assertEquals(1, count(null));

		// Deleting the start feed deletes its articles and shows all feeds.
		MainFragmentTest.longClick(drawer, 3); // Alpha
		ShadowDialog.getLatestDialog().findViewById(R.id.delete_feed).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestData.settle();
		assertEquals(0, count(null));
		// The start feed preference falls back to 0, and the drawer shrinks to four rows.
		assertEquals(0L, (long) PreferenceHandler.getStartWithFeedFromPref(null, context));
		assertEquals("All feeds", activity.getTitle().toString());
		assertEquals(1 + 3, drawer.getCount());
	}

	@Test
	public void searchListsTheFoundFeedsAndAChosenOneIsAddedByEditing() throws Exception {
		// try-with-resources closes the server when the test ends.
		try (LocalServer server = new LocalServer().asProxy()) {
			server.serve(SEARCH_PATH, RESULTS);
			SearchFeedsActivity activity = Robolectric.buildActivity(SearchFeedsActivity.class).setup().get();
			((EditText) activity.findViewById(R.id.search_feeds_word)).setText("local news");
			activity.findViewById(R.id.search_feeds_button).performClick();
			TestData.settle();
			ListView results = activity.findViewById(R.id.feed_list);
			// The four canned results reduce to two rows, and while there are results the
			// manual-entry button stays hidden.
			assertEquals(2, results.getCount());
			assertEquals(View.GONE, activity.findViewById(R.id.manual_feed_button).getVisibility());

			results.performItemClick(results.getChildAt(1), 1, 1);
			Intent edit = shadowOf(activity).getNextStartedActivity();
			// Tapping row 1 opens the editor with the result's title, Two, as the name extra.
			assertEquals("Two", edit.getStringExtra("name"));
			EditFeedActivity editor = Robolectric.buildActivity(EditFeedActivity.class, edit).setup().get();
			// Saving inserts the feed with the result's URL, and the editor starts the sync
			// service with the new feed's _id.
			editor.findViewById(R.id.edit_save).performClick();
			Cursor feeds = context.getContentResolver().query(MyContentProvider.CONTENT_URI_RSS_FEED, null,
					"url = ?", new String[] { "http://localhost/two" }, null);
			assertEquals(1, feeds.getCount());
			feeds.close();
			// A new feed is synced at once.
			assertTrue(shadowOf(editor).getNextStartedService().hasExtra("_id"));

			// Nothing found (the server fails): the manual button shows, with a toast.
			server.serve(SEARCH_PATH, null);
			// A new screen is built, and its search runs without a word typed.
			activity = Robolectric.buildActivity(SearchFeedsActivity.class).setup().get();
			activity.findViewById(R.id.search_feeds_button).performClick();
			TestData.settle();
			assertEquals(View.VISIBLE, activity.findViewById(R.id.manual_feed_button).getVisibility());
			assertEquals("The feed search failed", ShadowToast.getTextOfLatestToast());
			activity.findViewById(R.id.manual_feed_button).performClick();
			// The manual button opens the editor with no name extra, so the feed is entered by
			// hand.
			assertFalse(shadowOf(activity).getNextStartedActivity().hasExtra("name"));
		}
	}

	@Test
	public void aSearchEndingAfterItsScreenIsGoneShowsNothing() throws Exception {
		try (LocalServer server = new LocalServer().asProxy()) {
			server.answerTogether(2); // the failing answer comes a second late
			ActivityController<SearchFeedsActivity> controller = Robolectric.buildActivity(SearchFeedsActivity.class).setup();
			controller.get().findViewById(R.id.search_feeds_button).performClick();
			// recreate destroys the screen that started the search before the answer arrives.
			controller.recreate();
			// Settling three times gives the late answer time to arrive; the absence of a toast
			// shows the failed answer displayed nothing.
			for (int i = 0; i < 3; i++) {
				TestData.settle();
			}
			assertNull(ShadowToast.getLatestToast());
		}
	}

	@Test
	public void searchResultsDropTheFeedPrefixDuplicatesAndEmptyUrls() throws Exception {
		try (LocalServer server = new LocalServer().asProxy()) {
			server.serve(SEARCH_PATH, RESULTS);
			// getFeeds is called directly to check the parsing of the canned JSON: the feed/
			// prefix is dropped from ids, duplicate and empty URLs are left out, and markup is
			// stripped from titles.
			List<SearchFeedsEntry> feeds = new GoogleFeedHandler().getFeeds("local news");
			assertEquals(2, feeds.size());
			assertEquals("http://localhost/one", feeds.get(0).getUrl());
			assertEquals("One", feeds.get(0).getTitle());
			assertEquals("http://localhost/two", feeds.get(1).getUrl());
		}
	}

	@Test
	public void editingAFeedSavesItsNameAndUrl() {
		EditFeedActivity editor = Robolectric.buildActivity(EditFeedActivity.class,
				new Intent(context, EditFeedActivity.class).putExtra("_id", alpha)).setup().get();
		// The editor, opened with Alpha's _id, fills the name field from the stored feed.
		EditText name = editor.findViewById(R.id.edit_name);
		assertEquals("Alpha", name.getText().toString());
		name.setText("Alpha renamed");
		editor.findViewById(R.id.edit_save).performClick();
		assertTrue(editor.isFinishing());
		MainActivity activity = TestData.launchMain(context, 0);
		// Row 3 of the drawer is Alpha, and column 1 of its cursor holds the name saved above.
		assertEquals("Alpha renamed", ((Cursor) drawer(activity).getItemAtPosition(3)).getString(1));
	}
}
