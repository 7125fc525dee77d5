/*
 * Checks OPML export and import end to end through the main screen's menu, and the reader and
 * writer on their own. Export runs with external storage reported as mounted, writes a file the
 * test reads back, and offers it through a share intent. Import goes through the file picker,
 * whose result the test supplies as a temp file URI. The export test then empties the feed table
 * and imports its own output, expecting the same name and url pairs back.
 */
package com.obvovia.rss.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import androidx.appcompat.widget.Toolbar;

import com.news.mma.R;
import com.obvovia.rss.reader.db.MyContentProvider;
import com.obvovia.rss.reader.opml.parser.OpmlElement;
import com.obvovia.rss.reader.opml.parser.OpmlReader;
import com.obvovia.rss.reader.opml.parser.OpmlWriter;
import com.obvovia.rss.reader.rss.domain.RssFeed;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OpmlTest {

	private Context context;
	private MainActivity main;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
	}

	/**
	 * Uses the activity stored in main, so main must be launched first.
	 */
	private void menu(int item) {
		((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(item, 0);
	}

	private String feeds() {
		// Sorted by name so the name=url string can be compared before and after an import.
		Cursor c = context.getContentResolver().query(MyContentProvider.CONTENT_URI_RSS_FEED, null, null, null, "name");
		StringBuilder feeds = new StringBuilder();
		while (c.moveToNext()) {
			feeds.append(c.getString(c.getColumnIndex("name"))).append('=').append(c.getString(c.getColumnIndex("url"))).append(';');
		}
		c.close();
		return feeds.toString();
	}

	/**
	 * Writes the content to a temp file, opens the import picker from the menu, and answers the
	 * picker request with RESULT_OK and the file's URI.
	 */
	private void importFile(String content) throws Exception {
		File file = File.createTempFile("import", ".opml");
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		menu(R.id.menu_import_opml);
		Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
		shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		TestData.settle();
	}

	@Test
	public void exportWritesEveryFeedAndOffersTheFile() throws Exception {
		TestData.feed(context, "Beta", "http://localhost/b");
		// Both name and url contain an ampersand, which the file must escape as &amp;.
		TestData.feed(context, "Alpha & co", "http://localhost/a?x=1&y=2");
		main = TestData.launchMain(context, 0);
		// External storage must report mounted for the export to write its file.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		menu(R.id.menu_export_opml);
		// Waits over a second before settling so the exported file is in place when it is read
		// back.
		Thread.sleep(1100);
		TestData.settle();

		File file = new File(Environment.getExternalStorageDirectory(), "RssReaderFeeds.opml");
		String opml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		// Alpha & co comes before Beta in the file although Beta was added first.
		assertTrue(opml.indexOf("text=\"Alpha &amp; co\"") < opml.indexOf("text=\"Beta\""));
		assertTrue(opml.contains("xmlUrl=\"http://localhost/a?x=1&amp;y=2\""));
		assertEquals("Feeds exported to " + file.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
		// The started activity wraps the share intent in EXTRA_INTENT, and the file goes out as a
		// URI under the app's provider authority.
		Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("com.obvovia.literss.paid.provider", uri.getAuthority());

		// Imported into an empty database, the file gives the same feeds.
		String exported = feeds();
		// Deleting every feed leaves an empty table to import into.
		context.getContentResolver().delete(MyContentProvider.CONTENT_URI_RSS_FEED, null, null);
		importFile(opml);
		assertEquals(exported, feeds());
		assertEquals("Feeds imported", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void importSkipsStoredUrlsAndABrokenFileFails() throws Exception {
		TestData.feed(context, "Known", "http://localhost/known");
		main = TestData.launchMain(context, 0);
		// The group outline has no url and adds no feed, and its nested outline is stored under
		// its title. The last outline repeats a stored url and is skipped, keeping the name Known.
		importFile("<?xml version=\"1.0\"?><opml version=\"1.0\"><head/><body><outline text=\"Group\">"
				+ "<outline title=\"New\" type=\"rss\" xmlUrl=\"http://localhost/new\"/></outline>"
				+ "<outline text=\"Known again\" xmlUrl=\"http://localhost/known\"/></body></opml>");
		assertEquals("Known=http://localhost/known;New=http://localhost/new;", feeds());

		// Well-formed XML that is not OPML fails the same way as text that is not XML.
		importFile("<rss><channel></channel></rss>");
		assertEquals("Import failed", ShadowToast.getTextOfLatestToast());
		importFile("not xml at all");
		assertEquals("Import failed", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void readerReadsBackWhatTheWriterWrites() throws Exception {
		// The angle brackets in the name must be escaped by the writer for the reader to return
		// them unchanged.
		RssFeed one = new RssFeed();
		one.setName("One <1>");
		one.setUrl("http://localhost/1");
		RssFeed two = new RssFeed();
		two.setName("Two");
		two.setUrl("http://localhost/2");
		StringWriter writer = new StringWriter();
		new OpmlWriter().writeDocument(Arrays.asList(one, two), writer);

		List<OpmlElement> elements = new OpmlReader().readDocument(new StringReader(writer.toString()));
		assertEquals(2, elements.size());
		assertEquals("One <1>", elements.get(0).getText());
		assertEquals("http://localhost/1", elements.get(0).getXmlUrl());
		// Written outlines carry type rss, as the second one shows.
		assertEquals("rss", elements.get(1).getType());
	}
}
