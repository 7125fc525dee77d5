/*
 * Robolectric tests drive feed syncing end to end against feeds answered by a local server:
 * through RssSyncService, through RssSyncJobService, and by calling RssSync directly from two
 * threads. Each test starts with five feeds registered through the content provider: RSS, Atom and
 * RDF bodies, one truncated body and one served with no body. Sync tests start a service, wait in
 * awaitEnd for the broadcast that ends the sync, then check stored rows with count, along with
 * preferences, notifications and scheduled alarms. Parser tests skip the sync and hand a body
 * straight to RssHandlerPullGoogleFeed through parse.
 */
package com.obvovia.rss.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.obvovia.rss.reader.db.MyContentProvider;
import com.obvovia.rss.reader.db.RssItemDb;
import com.obvovia.rss.reader.rss.domain.RssFeed;
import com.obvovia.rss.reader.rss.domain.RssItem;
import com.obvovia.rss.reader.rss.parser.RssHandlerPullGoogleFeed;
import com.obvovia.rss.reader.service.RssSync;
import com.obvovia.rss.reader.service.alarmmanager.RssSyncService;
import com.obvovia.rss.reader.service.jobservice.RssSyncJobService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

	/**
	 * Five items sit inside the channel and one after it. Items one to four each test a different
	 * image source: the wider of two media:content tags (600 over 100), a thumbnail ahead of an
	 * enclosure, an enclosure alone, and an img in escaped HTML where the 1-pixel image is
	 * skipped. Item two has no guid and a pubDate with no weekday. The "R no id" item has neither
	 * guid nor link.
	 */
	private static final String RSS = "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\"><channel><title>R</title>"
			+ "<item><title>R content</title><link>http://localhost/r1</link><guid>r1</guid>"
			+ "<pubDate>Mon, 07 Dec 2026 10:00:00 +0000</pubDate><description>One</description>"
			+ "<media:thumbnail url=\"http://localhost/thumb.jpg\"/><media:content url=\"http://localhost/small.jpg\" width=\"100\"/>"
			+ "<media:content url=\"http://localhost/big.jpg\" width=\"600\"/><enclosure url=\"http://localhost/enc.jpg\" type=\"image/jpeg\"/></item>"
			+ "<item><title>R thumbnail</title><link>http://localhost/r2</link><pubDate>07 Dec 2026 09:00:00 +0000</pubDate>"
			+ "<enclosure url=\"http://localhost/enc.jpg\" type=\"image/jpeg\"/><media:thumbnail url=\"http://localhost/thumb.jpg\"/></item>"
			+ "<item><title>R enclosure</title><guid>r3</guid><pubDate>Sun, 06 Dec 2026 10:00:00 +0000</pubDate>"
			+ "<enclosure url=\"http://localhost/enc.jpg\" type=\"image/jpeg\"/></item>"
			+ "<item><title>R html</title><guid>r4</guid><pubDate>Sat, 05 Dec 2026 10:00:00 +0000</pubDate>"
			+ "<description>&lt;img src=\"http://localhost/pixel.gif\" width=\"1\"&gt;&lt;img src=\"http://localhost/photo.png\"&gt;</description></item>"
			+ "<item><title>R no id</title><pubDate>Sat, 05 Dec 2026 09:00:00 +0000</pubDate></item>"
			+ "</channel><item><title>after the channel</title><guid>r9</guid></item></rss>";
	/**
	 * The first entry has both an alternate and a self link, and the alternate one is expected as
	 * the article link. The second entry has milliseconds and a numeric offset in its timestamp,
	 * and HTML content in place of a summary.
	 */
	private static final String ATOM = "<?xml version=\"1.0\"?><feed xmlns=\"http://www.w3.org/2005/Atom\"><title>A</title>"
			+ "<entry><title>A one</title><link rel=\"alternate\" href=\"http://localhost/a1\"/><link rel=\"self\" href=\"http://localhost/self\"/>"
			+ "<id>a1</id><published>2026-12-07T10:00:00Z</published><summary>Atom summary</summary></entry>"
			+ "<entry><title>A two</title><link href=\"http://localhost/a2\"/><id>a2</id><published>2026-12-07T08:00:00.000+0100</published>"
			+ "<content type=\"html\">Atom content</content></entry></feed>";
	/**
	 * Unlike the RSS body, the items come after the channel closes and still count. Dates come
	 * from dc:date, and since there is no guid, each guid is expected to fall back to the link.
	 */
	private static final String RDF = "<?xml version=\"1.0\"?><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\""
			+ " xmlns=\"http://purl.org/rss/1.0/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
			+ "<channel><title>D</title></channel>"
			+ "<item><title>D one</title><link>http://localhost/d1</link><dc:date>2026-12-07T10:00:00Z</dc:date></item>"
			+ "<item><title>D two</title><link>http://localhost/d2</link><dc:date>2026-12-06T10:00:00Z</dc:date></item></rdf:RDF>";

	private Context context;
	private LocalServer server;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// Each test gets a new server and every feed URL below comes from it; tearDown closes it.
		server = new LocalServer();
		TestData.feed(context, "Rss", server.serve("/rss", RSS));
		TestData.feed(context, "Atom", server.serve("/atom", ATOM));
		TestData.feed(context, "Rdf", server.serve("/rdf", RDF));
		// The broken and missing feeds must not stop the others: manual syncs still expect 4 + 2 +
		// 2 stored items.
		TestData.feed(context, "Broken", server.serve("/broken", "<rss><channel><item><title>x</ti"));
		TestData.feed(context, "Missing", server.serve("/missing", null));
	}

	@After
	public void tearDown() {
		server.close();
	}

	/**
	 * A null selection counts every stored item; otherwise the selection is an SQL where clause,
	 * such as "title = 'old'".
	 */
	private int count(String selection) {
		Cursor c = context.getContentResolver().query(MyContentProvider.CONTENT_URI_RSS_ITEM, null, selection, null, null);
		int count = c.getCount();
		c.close();
		return count;
	}

	/** The sync's last broadcast, once it has ended. */
	private Intent awaitEnd(int broadcastsBefore) {
		// Each round runs settle, which idles the main looper 40 times with 15 ms sleeps, so 50
		// rounds give the sync about 30 seconds before the test fails.
		for (int i = 0; i < 50; i++) {
			TestData.settle();
			List<Intent> sent = shadowOf((Application) context).getBroadcastIntents();
			Intent last = sent.isEmpty() ? null : sent.get(sent.size() - 1);
			// Checking the size against broadcastsBefore keeps an end broadcast left over from an
			// earlier sync in the same test from being taken for this one. It also means last
			// cannot be null here. A result of -1 marks the end, and 11 marks the start.
			if (sent.size() > broadcastsBefore && last.getIntExtra("result", 0) == -1) {
				return last;
			}
		}
		throw new AssertionError("the sync did not end");
	}

	private Intent syncWithService() {
		// The count is read before the service starts so that awaitEnd only accepts broadcasts
		// sent by this sync.
		int before = shadowOf((Application) context).getBroadcastIntents().size();
		Robolectric.buildService(RssSyncService.class, new Intent(context, RssSyncService.class)).create().startCommand(0, 1);
		return awaitEnd(before);
	}

	@Test
	public void manualSyncStoresNewArticlesOnceAndBroadcastsStartAndEnd() {
		// The refresh flag is set before the sync, which is expected to clear it.
		PreferenceHandler.setRefreshInPref(null, context, true);
		Intent end = syncWithService();
		assertTrue(end.getBooleanExtra("new_articles", false));
		assertFalse(PreferenceHandler.isRefreshSet(null, context));
		List<Intent> sent = shadowOf((Application) context).getBroadcastIntents();
		assertEquals(RssSync.NOTIFICATION, sent.get(0).getAction());
		assertEquals(11, sent.get(0).getIntExtra("result", 0));
		assertEquals(4 + 2 + 2, count(null)); // an item with neither guid nor link is dropped
		assertEquals(0, count("title = 'after the channel'"));

		// The second sync reads the same bodies, so nothing new is stored, the count stays at 8,
		// and the end broadcast reports no new articles.
		assertFalse(syncWithService().getBooleanExtra("new_articles", true));
		assertEquals(8, count(null));
	}

	@Test
	public void notificationOnlyWhenOnAndTheAppIsNotVisible() {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		PreferenceHandler.setAppVisibleInPref(null, context, true);
		syncWithService();
		assertEquals(0, shadowOf(manager).getAllNotifications().size());

		// Deleting the items alone would not make them new again. latest_pubdate is also set to
		// null, because the parser drops articles that are not newer than a feed's latest date.
		context.getContentResolver().delete(MyContentProvider.CONTENT_URI_RSS_ITEM, null, null);
		resetLatestDates();
		PreferenceHandler.setAppVisibleInPref(null, context, false);
		syncWithService();
		assertEquals(1, shadowOf(manager).getAllNotifications().size());
		// The notification's tap intent is expected to open MainActivity.
		Intent tap = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntents()[0];
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

		context.getContentResolver().delete(MyContentProvider.CONTENT_URI_RSS_ITEM, null, null);
		resetLatestDates();
		// Clearing the earlier notification lets the count that follows show only what this third
		// sync posts.
		manager.cancelAll();
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("notifications", false).commit();
		syncWithService();
		assertEquals(0, shadowOf(manager).getAllNotifications().size());
	}

	private void resetLatestDates() {
		ContentValues values = new ContentValues();
		values.putNull("latest_pubdate");
		context.getContentResolver().update(MyContentProvider.CONTENT_URI_RSS_FEED, values, null, null);
	}

	@Test
	public void cleanupRemovesOldUnstarredArticlesAtMostOnceADay() {
		// Serving null at the RSS path stops that feed from adding articles during the cleanup
		// syncs.
		server.serve("/rss", null);
		long feed = TestData.feed(context, "Old", "http://localhost/none");
		// 10 * 24 * 60 = 14400 minutes, so the article is 10 days old, past the 7-day cleanup
		// setting. The read and starred flags follow the title.
		TestData.article(context, feed, "Old", "old", 10 * 24 * 60, true, false);
		TestData.article(context, feed, "Old", "old starred", 10 * 24 * 60, true, true);
		TestData.article(context, feed, "Old", "recent", 60, false, false);
		// With the last cleanup one hour ago, less than a day has passed, so the first sync must
		// leave the old article in place.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("cleanup", "7")
				.putLong("cleanup_date", System.currentTimeMillis() - 60 * 60 * 1000).commit();
		syncWithService();
		assertEquals(1, count("title = 'old'"));

		// 25 hours ago is over a day, so this sync cleans up: the old unstarred article goes,
		// while the starred one and the 60-minute-old one stay.
		PreferenceHandler.setCleanupDateInPref(null, context, System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
		syncWithService();
		assertEquals(0, count("title = 'old'"));
		assertEquals(1, count("title = 'old starred'"));
		assertEquals(1, count("title = 'recent'"));
	}

	@Test
	public void overlappingSyncsTakeTurnsAndStoreEachArticleOnce() throws Exception {
		// All 100 items have distinct guids and one shared date, so any duplicate row would push
		// the count above 100.
		StringBuilder rss = new StringBuilder("<rss version=\"2.0\"><channel><title>M</title>");
		for (int i = 0; i < 100; i++) {
			rss.append("<item><title>M").append(i).append("</title><guid>m").append(i)
					.append("</guid><pubDate>Mon, 07 Dec 2026 10:00:00 +0000</pubDate></item>");
		}
		String feed = String.valueOf(TestData.feed(context, "Many", server.serve("/many", rss + "</channel></rss>")));
		// Both syncs run updateRss on the same feed id at once, one on a second thread and one on
		// the test thread. The join makes the test wait for both before counting.
		server.answerTogether(2);
		Thread other = new Thread(() -> new RssSync().updateRss(context, feed));
		other.start();
		new RssSync().updateRss(context, feed);
		other.join();
		assertEquals(100, count("feed_id = " + feed));
	}

	@Test
	public void startSyncsAndSchedulesFromTheSettings() {
		// Launching on all feeds with the default settings is expected to start RssSyncService and
		// schedule a repeating alarm every 60 * 60 * 1000 = 3600000 ms aimed at RssSyncJobService.
		MainActivity activity = TestData.launchMain(context, 0);
		assertEquals(RssSyncService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(60 * 60 * 1000L, alarm.getIntervalMs());
		Intent job = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(RssSyncJobService.class.getName(), job.getComponent().getClassName());

		// Setting both sync options to "0" is expected to keep the relaunched activity from
		// starting the service and to leave no alarm scheduled.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("sync", "0")
				.putString("sync_at_start", "0").commit();
		activity = TestData.launchMain(context, 0);
		assertNull(shadowOf(activity).getNextStartedService());
		assertEquals(0, alarms.getScheduledAlarms().size());
	}

	@Test
	public void scheduledJobSyncsTheGivenFeedAndStops() {
		int before = shadowOf((Application) context).getBroadcastIntents().size();
		// The id is passed as a string extra. The expected count of 2 matches the two entries of
		// Atom, the second feed inserted in setUp. startId 7 is the start the job must stop itself
		// for.
		ServiceController<RssSyncJobService> job = Robolectric.buildService(RssSyncJobService.class,
				new Intent(context, RssSyncJobService.class).putExtra("_id", "2")).create().startCommand(0, 7);
		Intent end = awaitEnd(before);
		assertFalse(end.getBooleanExtra("new_articles", true)); // one feed only
		assertEquals(2, count(null));
		assertTrue(shadowOf(job.get()).isStoppedBySelf());
	}

	/**
	 * A null latest date keeps every item. Otherwise only items newer than that date are returned,
	 * in feed order.
	 */
	private List<RssItem> parse(String path, String body, Date latest) throws Exception {
		RssFeed feed = new RssFeed();
		feed.setUrl(server.serve(path, body));
		feed.setLatestPubDate(latest);
		RssHandlerPullGoogleFeed handler = new RssHandlerPullGoogleFeed(feed);
		handler.parseFeed();
		return handler.getRssItemList();
	}

	@Test
	public void parserChoosesImagesInOrderAndFallsBackToTheLinkForGuid() throws Exception {
		List<RssItem> items = parse("/rss", RSS, null);
		assertEquals(4, items.size());
		assertEquals("http://localhost/big.jpg", items.get(0).getImage());
		assertEquals("http://localhost/thumb.jpg", items.get(1).getImage());
		assertEquals("http://localhost/enc.jpg", items.get(2).getImage());
		assertEquals("http://localhost/photo.png", items.get(3).getImage());
		// Item two has no guid, so its link is used, while item one keeps its own guid.
		assertEquals("http://localhost/r2", items.get(1).getGuid());
		assertEquals("r1", items.get(0).getGuid());
	}

	@Test
	public void parserHandsTheConnectionBackWhenItStopsAtTheChannelEnd() throws Exception {
		// 1000 items after the channel end give the parser a long tail that it is expected to
		// leave unread.
		StringBuilder rss = new StringBuilder("<rss version=\"2.0\"><channel><item><title>T</title><guid>t</guid></item></channel>");
		for (int i = 0; i < 1000; i++) {
			rss.append("<item><title>after the channel</title></item>");
		}
		parse("/long", rss + "</rss>", null);
		// The pause comes before the second parse of the same path. The single connection counted
		// afterwards shows that the first parse handed its connection back for reuse.
		Thread.sleep(200);
		assertEquals(1, parse("/long", rss + "</rss>", null).size());
		assertEquals(1, server.connections());
	}

	@Test
	public void storedDatesStayRightWhenThreadsFormatAndParseAtOnce() throws Exception {
		// Both threads share the static RssItemDb.sdf. A round trip that gives back a different
		// date, or that throws, counts as wrong.
		AtomicInteger wrong = new AtomicInteger();
		Runnable work = () -> {
			for (int i = 0; i < 20000; i++) {
				// Each step adds 61001 ms, which moves the seconds and the milliseconds, so
				// equality holds only if the stored format keeps milliseconds.
				Date date = new Date(1765000000000L + i * 61001L);
				try {
					if (!RssItemDb.sdf.parse(RssItemDb.sdf.format(date)).equals(date)) {
						wrong.incrementAndGet();
					}
				} catch (Exception e) {
					wrong.incrementAndGet();
				}
			}
		};
		Thread other = new Thread(work);
		other.start();
		work.run();
		other.join();
		assertEquals(0, wrong.get());
	}

	@Test
	public void parserKeepsOnlyArticlesNewerThanTheLatestDate() throws Exception {
		List<RssItem> atom = parse("/atom", ATOM, null);
		assertEquals("http://localhost/a1", atom.get(0).getLink());
		assertEquals("Atom content", atom.get(1).getContent());
		// The second entry is the older one. One second after it lies between the two entries, so
		// only the first entry is newer.
		Date between = new Date(atom.get(1).getPubDate().getTime() + 1000);
		assertEquals(1, parse("/atom", ATOM, between).size());

		List<RssItem> rdf = parse("/rdf", RDF, null);
		assertEquals(2, rdf.size()); // the items after the RDF channel count
		assertEquals("http://localhost/d2", rdf.get(1).getGuid());
		// Using the second item's own date keeps only the first item, so an item with a date equal
		// to the latest date is not counted as newer.
		assertEquals(1, parse("/rdf", RDF, rdf.get(1).getPubDate()).size());
	}
}
