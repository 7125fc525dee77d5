/*
 * Drives the main article list under Robolectric against a provider seeded with two feeds: Alpha
 * with four articles (unread, three days old, read, read and starred) and Beta with one unread.
 * Each test launches the screen for a selection (0 for all feeds, -1 for starred, or a feed id),
 * then acts through the toolbar menu, dialogs, clicks or synthetic swipes. It then checks the list
 * titles, the provider's columns, toasts or started intents. Preference changes are committed
 * before the launch that should see them. The helpers read rows back both from the list's Cursor
 * items and from the provider by article id.
 */
package com.obvovia.rss.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.news.mma.R;
import com.obvovia.rss.reader.db.MyContentProvider;
import com.obvovia.rss.reader.service.RssSync;
import com.obvovia.rss.reader.service.alarmmanager.RssSyncService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {

	private Context context;
	private long feedA;
	private long feedB;
	/**
	 * Ids of Alpha articles that tests look up in the provider after acting on them.
	 */
	private long unreadA;
	private long starredA;
	private long oldA;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		feedA = TestData.feed(context, "Alpha", "http://localhost/a");
		feedB = TestData.feed(context, "Beta", "http://localhost/b");
		// The fourth argument is the title, and the number orders the rows, smaller first in
		// newest-first lists. The two booleans are read and starred, as the expectations below
		// show.
		unreadA = TestData.article(context, feedA, "Alpha", "Alpha new", 10, false, false);
		// Read as minutes this is three days, old enough for the one-day mark-read below, while
		// Alpha new at 10 is not.
		oldA = TestData.article(context, feedA, "Alpha", "Alpha old", 3 * 24 * 60, false, false);
		// Read and not starred, so it is listed only once show_read is on.
		TestData.article(context, feedA, "Alpha", "Alpha read", 30, true, false);
		// Read but starred, so it shows in the starred selection even without show_read.
		starredA = TestData.article(context, feedA, "Alpha", "Alpha starred", 40, true, true);
		TestData.article(context, feedB, "Beta", "Beta new", 20, false, false);
	}

	/**
	 * Looks inside the container because the drawer lists use the same android.R.id.list id.
	 */
	private static ListView list(MainActivity activity) {
		return activity.findViewById(R.id.container).findViewById(android.R.id.list);
	}

	/** The titles of the list's rows, footer left out. */
	private static String titles(MainActivity activity) {
		ListView list = list(activity);
		StringBuilder titles = new StringBuilder();
		// getCount() - 1 skips the last position, which holds the footer, so a list with no
		// articles gives the empty string.
		for (int i = 0; i < list.getCount() - 1; i++) {
			// Each item is the adapter's Cursor moved to that row, so the title column is read
			// from it directly.
			Cursor row = (Cursor) list.getItemAtPosition(i);
			titles.append(row.getString(row.getColumnIndex("title"))).append(';');
		}
		return titles.toString();
	}

	/**
	 * Gives 1 or 0 for the read flag, or -1 once the article is gone, which the tests use to
	 * detect deletion.
	 */
	private int read(long id) {
		return column(id, "read");
	}

	private int column(long id, String column) {
		// Queries the single-item URI built from the article id, with no projection, so all
		// columns come back.
		Cursor c = context.getContentResolver().query(
				Uri.withAppendedPath(MyContentProvider.CONTENT_URI_RSS_ITEM, String.valueOf(id)), null, null, null, null);
		try {
			// An empty cursor means the row was deleted and is reported as -1 instead of failing.
			return c.moveToFirst() ? c.getInt(c.getColumnIndex(column)) : -1;
		} finally {
			// Closed in finally so the cursor is released even when reading the column throws.
			c.close();
		}
	}

	private static Menu menu(MainActivity activity) {
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
	}

	@Test
	public void listsEachSelectionNewestFirst() {
		// Unread articles of every feed, ordered by the numbers given in setUp: 10, 20, then 4320.
		assertEquals("Alpha new;Beta new;Alpha old;", titles(TestData.launchMain(context, 0)));
		// A feed id narrows the list to that feed's unread articles.
		assertEquals("Alpha new;Alpha old;", titles(TestData.launchMain(context, feedA)));
		// The starred selection shows Alpha starred although it is read.
		assertEquals("Alpha starred;", titles(TestData.launchMain(context, -1)));

		// commit writes synchronously, so the launch on the next line already sees show_read.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("show_read", true).commit();
		MainActivity activity = TestData.launchMain(context, feedA);
		// With show_read on, the read articles join in order of their numbers: 10, 30, 40, then
		// 4320.
		assertEquals("Alpha new;Alpha read;Alpha starred;Alpha old;", titles(activity));

		// The search filters title and description as you type.
		MainFragment fragment = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
		// Only Alpha starred contains "star". With show_read still on, read articles are searched
		// too.
		fragment.onQueryTextChange("star");
		TestData.settle();
		assertEquals("Alpha starred;", titles(activity));
	}

	@Test
	public void emptyListShowsTheEmptyView() {
		// A new feed with no articles yields no rows, so the empty_list view is shown.
		long empty = TestData.feed(context, "Empty", "http://localhost/e");
		MainActivity activity = TestData.launchMain(context, empty);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_list).getVisibility());
	}

	@Test
	public void rowShowsTitleDescriptionAndStarAndTheStarToggles() {
		// A script block with attributes, over lines, is left out of the row.
		ContentValues script = new ContentValues();
		// The script element has an attribute and spans two lines, and the row must drop the whole
		// block and keep only the text after it.
		script.put("description", "<script type=\"text/javascript\">var a;\nvar b;</script>About Alpha starred");
		context.getContentResolver().update(Uri.withAppendedPath(MyContentProvider.CONTENT_URI_RSS_ITEM,
				String.valueOf(starredA)), script, null, null);
		// Alpha starred is the only row of the starred selection.
		MainActivity activity = TestData.launchMain(context, -1);
		View row = list(activity).getChildAt(0);
		// The row joins the title and the cleaned description with " - ".
		assertEquals("Alpha starred - About Alpha starred", ((TextView) row.findViewById(R.id.rss_item_title)).getText().toString());
		assertEquals("Alpha", ((TextView) row.findViewById(R.id.rss_item_feed)).getText().toString());

		// Clicking the star of a starred article writes starred 0 to the provider.
		row.findViewById(R.id.rss_item_starred).performClick();
		assertEquals(0, column(starredA, "starred"));

		// With only_title on, the row text is the title alone.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("only_title", true).commit();
		row = list(TestData.launchMain(context, feedB)).getChildAt(0);
		assertEquals("Beta new", ((TextView) row.findViewById(R.id.rss_item_title)).getText().toString());
	}

	@Test
	public void menuShowReadSearchRefreshAndClearCache() {
		MainActivity activity = TestData.launchMain(context, feedA);
		Menu menu = menu(activity);

		// Toggling show_read stores the preference, shows a toast and retitles the item. The list
		// then holds all four Alpha articles plus the footer.
		menu.performIdentifierAction(R.id.menu_show_read, 0);
		TestData.settle();
		assertTrue(PreferenceHandler.isShowReadSet(null, context));
		assertEquals("Show all articles", ShadowToast.getTextOfLatestToast());
		assertEquals("Show all articles", menu.findItem(R.id.menu_show_read).getTitle().toString());
		assertEquals(4 + 1, list(activity).getCount());

		// While search is expanded, show_read and mark-all-read are hidden, and collapsing brings
		// mark-all-read back.
		menu.findItem(R.id.action_search).expandActionView();
		assertFalse(menu.findItem(R.id.menu_show_read).isVisible());
		assertFalse(menu.findItem(R.id.menu_mark_all_read).isVisible());
		menu.findItem(R.id.action_search).collapseActionView();
		assertTrue(menu.findItem(R.id.menu_mark_all_read).isVisible());

		// Refresh starts the sync service and keeps the swipe spinner running until the sync
		// broadcast arrives.
		menu.performIdentifierAction(R.id.actionbar_refresh, 0);
		Intent service = shadowOf(activity).getNextStartedService();
		assertEquals(RssSyncService.class.getName(), service.getComponent().getClassName());
		SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_container);
		assertTrue(swipe.isRefreshing());
		// The broadcast with result -1 and new_articles true stops the spinner and shows a toast.
		// The main looper is idled first so it gets delivered.
		activity.sendBroadcast(new Intent(RssSync.NOTIFICATION).putExtra("result", -1).putExtra("new_articles", true));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(swipe.isRefreshing());
		assertEquals("New articles added", ShadowToast.getTextOfLatestToast());

		// Clear cache opens a confirmation dialog.
		menu.performIdentifierAction(R.id.menu_clear_cache, 0);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void longClickSheetActsOnTheArticle() {
		MainActivity activity = TestData.launchMain(context, feedA);
		ListView list = list(activity);
		// In a feed list the long-press sheet offers the until-here actions, and mark_read marks
		// just that one article.
		longClick(list, 0);
		assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.delete_until_here).getVisibility());
		ShadowDialog.getLatestDialog().findViewById(R.id.mark_read).performClick();
		assertEquals(1, read(unreadA));

		// Mark read until here: this article and the older ones of the feed.
		longClick(list, 1);
		// Marking read until here from position 1 clears every remaining unread row, so titles are
		// empty.
		ShadowDialog.getLatestDialog().findViewById(R.id.mark_read_until_here).performClick();
		TestData.settle();
		assertEquals("", titles(activity));

		// The starred list hides the until-here actions; delete removes the article.
		activity = TestData.launchMain(context, -1);
		list = list(activity);
		longClick(list, 0);
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.mark_read_until_here).getVisibility());
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.delete_until_here).getVisibility());
		ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
		// The article row is gone from the provider, so read gives -1.
		assertEquals(-1, read(starredA));
	}

	/**
	 * Calls the registered long-click listener directly with the row view, its position and its
	 * id, instead of simulating a press.
	 */
	static void longClick(ListView list, int position) {
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position,
				list.getItemIdAtPosition(position));
	}

	/**
	 * Synthesizes a horizontal drag across the row's vertical middle. It goes down at x 10, moves
	 * to 310 over 310 ms and lifts at 310 after 400 ms. The main looper then idles a second so
	 * work the swipe posted can run.
	 */
	private static void swipe(ListView list, int position) {
		View row = list.getChildAt(position);
		float y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		// Six move events, at x = 60, 110, 160, 210, 260 and 310.
		for (int x = 60; x <= 310; x += 50) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + x, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 310, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void swipeDeletesOrMarksReadPerSetting() {
		// With swipe_action 2, a swipe marks the article read.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("swipe_action", "2").commit();
		MainActivity activity = TestData.launchMain(context, feedA);
		swipe(list(activity), 0);
		assertEquals(1, read(unreadA));

		// With swipe_action 1, a swipe deletes the article.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("swipe_action", "1").commit();
		activity = TestData.launchMain(context, 0);
		// Alpha new is read by now, so the all-feeds list starts with Beta new.
		assertEquals("Beta new;Alpha old;", titles(activity));
		// Position 1 is Alpha old, whose provider row must be gone after the swipe.
		swipe(list(activity), 1);
		assertEquals(-1, read(oldA));
		// The row is hidden at once, and the list goes on following the provider.
		assertEquals("Beta new;", titles(activity));
		// An article with a smaller number lands first, which shows the list still reloads from
		// the provider after the row was hidden.
		TestData.article(context, feedB, "Beta", "Beta newest", 1, false, false);
		TestData.settle();
		assertEquals("Beta newest;Beta new;", titles(activity));
	}

	@Test
	public void markAllReadOlderThanOneDayThenAllMovesToTheNextFeed() {
		// Off here, so marking part of Alpha read keeps Alpha open.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean("show_next_feed_when_marked_all_read", false).commit();
		MainActivity activity = TestData.launchMain(context, feedA);
		ListView list = list(activity);
		// The last child is the footer, and clicking it opens the mark-read dialog.
		list.getChildAt(list.getChildCount() - 1).performClick(); // the footer
		// Older than one day marks Alpha old read and leaves Alpha new (10) listed.
		ShadowDialog.getLatestDialog().findViewById(R.id.older_than_one_day).performClick();
		TestData.settle();
		assertEquals("Alpha new;", titles(activity));

		// Now on, so marking all of Alpha read switches to the next feed, Beta. It also retitles
		// the screen and stores Beta as the start feed.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean("show_next_feed_when_marked_all_read", true).commit();
		menu(activity).performIdentifierAction(R.id.menu_mark_all_read, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.all_articles).performClick();
		TestData.settle();
		assertEquals("Beta new;", titles(activity));
		assertEquals("Beta", activity.getTitle().toString());
		assertEquals(feedB, (long) PreferenceHandler.getStartWithFeedFromPref(null, context));
	}

	@Test
	public void openingARowStartsTheDetailWithThisList() {
		MainActivity activity = TestData.launchMain(context, feedA);
		ListView list = list(activity);
		// Opens the second row, Alpha old.
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
		// The detail gets the row id, its position, and the list's sort and selection arguments,
		// so it sees the same list.
		assertEquals(list.getItemIdAtPosition(1), intent.getLongExtra("_id", 0));
		assertEquals(1, intent.getIntExtra("position", -1));
		// Newest first with _id breaking ties, capped at 500 rows.
		assertEquals("pub_date DESC, _id ASC LIMIT 500", intent.getStringExtra("sort"));
		assertEquals(String.valueOf(feedA), intent.getStringArrayExtra("selectionArgs")[0]);
	}
}
