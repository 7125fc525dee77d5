/*
 * Robolectric tests check the websites list in MainActivity's right drawer, along with
 * WebViewActivity and EditWebsiteActivity. drawer launches MainActivity on all feeds and keeps it
 * in main, so each test calls it before using main. Row 0 is a header above the stored websites.
 * Clicks are checked through the intents they start, the toasts they show, and the drawer's row
 * count after settle lets loaders refresh it.
 */
package com.obvovia.rss.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.news.mma.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebsitesTest {

	/**
	 * A single back-key press, reused for both onKeyDown calls in the web view test.
	 */
	private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

	private Context context;
	private MainActivity main;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
	}

	private ListView drawer() {
		main = TestData.launchMain(context, 0);
		return main.findViewById(R.id.right_drawer).findViewById(android.R.id.list);
	}

	/**
	 * getChildAt needs the row to be laid out, so only rows on screen can be clicked this way.
	 */
	private static void click(ListView list, int position) {
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
	}

	@Test
	public void choosingAWebsiteOpensItInTheWebViewOrTheBrowser() {
		ListView drawer = drawer();
		click(drawer, 1); // the first by name, below the header
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("BBC News", intent.getStringExtra("name"));
		assertEquals("https://www.bbc.com/news", intent.getStringExtra("url"));

		// With the external-browser setting on, a click starts an ACTION_VIEW intent carrying the
		// site's URL instead of WebViewActivity.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("external_browser_checkbox", true).commit();
		click(drawer, 2);
		intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://news.ycombinator.com", intent.getDataString());

		// Nothing can open it: a toast says so.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		click(drawer, 2);
		assertEquals("No browser can open this website", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void webViewLoadsWithProgressMenuAndBack() {
		Intent intent = new Intent(context, WebViewActivity.class).putExtra("url", "http://localhost/page")
				.putExtra("name", "Page");
		WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		WebView webView = activity.findViewById(R.id.wvDisplay);
		ShadowWebView web = shadowOf(webView);
		// The url extra is loaded and the name extra becomes the toolbar title. The
		// hardware-acceleration notice comes as a toast on this first launch.
		assertEquals("http://localhost/page", web.getLastLoadedUrl());
		assertEquals("Page", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
		assertEquals("Hardware acceleration is on for web pages; turn it off in the settings if pages show badly.",
				ShadowToast.getTextOfLatestToast());

		// The progress bar is expected to show while loading is below 100 and to hide at 100.
		web.getWebChromeClient().onProgressChanged(webView, 40);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.web_view_progress_bar).getVisibility());
		web.getWebChromeClient().onProgressChanged(webView, 100);
		assertEquals(View.GONE, activity.findViewById(R.id.web_view_progress_bar).getVisibility());

		Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
		menu.performIdentifierAction(R.id.menu_reload, 0);
		assertEquals(1, web.getReloadInvocations());
		menu.performIdentifierAction(R.id.menu_browser, 0);
		assertEquals("http://localhost/page", shadowOf(activity).getNextStartedActivity().getDataString());
		// A history entry is pushed before the share action, which is expected to start a chooser.
		web.pushEntryToHistory("http://localhost/page");
		menu.performIdentifierAction(R.id.share, 0);
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());

		// When the page can go back, back goes back a page and onKeyDown returns true. When it
		// cannot, the history is cleared.
		web.setCanGoBack(true);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, BACK));
		assertEquals(1, web.getGoBackInvocations());
		web.setCanGoBack(false);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		assertTrue(web.wasClearHistoryCalled());
		menu.performIdentifierAction(R.id.menu_home, 0);
		assertTrue(activity.isFinishing());

		// The notice comes once.
		ShadowToast.reset();
		// This second launch happens after the toast record is reset, so any toast would show up;
		// none is expected.
		Robolectric.buildActivity(WebViewActivity.class, intent).setup();
		assertEquals(null, ShadowToast.getLatestToast());
	}

	@Test
	public void longClickSheetDeletesOrEditsAWebsite() {
		ListView drawer = drawer();
		// The sheet is opened twice, once for edit and once for delete. Edit passes the row's id
		// as the long _id extra.
		MainFragmentTest.longClick(drawer, 1);
		ShadowDialog.getLatestDialog().findViewById(R.id.edit_website).performClick();
		Intent edit = shadowOf(main).getNextStartedActivity();
		assertEquals(EditWebsiteActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(drawer.getItemIdAtPosition(1), edit.getLongExtra("_id", 0));

		MainFragmentTest.longClick(drawer, 1);
		ShadowDialog.getLatestDialog().findViewById(R.id.delete_website).performClick();
		// Deleting needs the confirm dialog's positive button. After settle the drawer shows the
		// header and two websites.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestData.settle();
		assertEquals(1 + 2, drawer.getCount());
	}

	@Test
	public void addingAWebsiteShowsItInTheDrawer() {
		ListView drawer = drawer();
		((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_add_website, 0);
		Intent add = shadowOf(main).getNextStartedActivity();
		// Starting the editor without an _id marks it as adding a new website, not editing one.
		assertFalse(add.hasExtra("_id"));
		EditWebsiteActivity editor = Robolectric.buildActivity(EditWebsiteActivity.class, add).setup().get();
		((EditText) editor.findViewById(R.id.edit_name)).setText("Example");
		((EditText) editor.findViewById(R.id.edit_url)).setText("http://localhost/example");
		editor.findViewById(R.id.edit_save).performClick();
		TestData.settle();
		// Saving adds a fourth website below the header. By name order, "Example" lands at row 2,
		// and its name is read from that row's cursor.
		assertEquals(1 + 4, drawer.getCount());
		assertEquals("Example", ((android.database.Cursor) drawer.getItemAtPosition(2)).getString(
				((android.database.Cursor) drawer.getItemAtPosition(2)).getColumnIndex("name")));
	}
}
