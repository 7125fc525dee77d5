package com.obvovia.rss.reader;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.obvovia.rss.reader.db.MyContentProvider;
import com.obvovia.rss.reader.db.RssItemDb;
import com.obvovia.rss.reader.rss.domain.RssItem;
import com.obvovia.rss.reader.util.HtmlUtils;
import com.obvovia.rss.reader.youtube.YoutubeUtils;
import com.news.mma.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * One page of DetailActivity: the article whose _id is the argument. It is shown once
 * loadArticle() is called, when its page is first selected.
 */
public class DetailFragment extends Fragment {

	private RssItem mRssItem;
	private boolean mLoaded;
	private WebView mWebView;
	private final DateFormat mDateFormat = new SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.ENGLISH);

	public DetailFragment() {
	}

	public RssItem getRssItem() {
		return mRssItem;
	}

	public boolean isLoaded() {
		return mLoaded;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		Uri uri = Uri.withAppendedPath(MyContentProvider.CONTENT_URI_RSS_ITEM_NO_NOTIFICATION,
				getArguments().getString(BaseColumns._ID));
		Cursor cursor = getActivity().getContentResolver().query(uri, null, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				mRssItem = RssItemDb.cursorToRssItem(cursor);
			}
			cursor.close();
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.detail_fragment, container, false);
		mWebView = rootView.findViewById(R.id.detail_webview);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				if (PreferenceHandler.isYoutubePlayerEnabled(null, getActivity())) {
					view.loadUrl(YoutubeUtils.createJavascriptForEmbededYoutubePlayer());
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				String videoId = YoutubeUtils.getVideoId(url);
				if (videoId != null && PreferenceHandler.isYoutubePlayerEnabled(null, getActivity())) {
					YoutubeUtils.playYoutubeVideo(getActivity(), mRssItem.getTitle(), videoId, 0, true, false);
					return true;
				}
				return false;
			}
		});

		Button visitWebsite = rootView.findViewById(R.id.visit_website);
		if (mRssItem != null && !TextUtils.isEmpty(mRssItem.getLink())
				&& PreferenceHandler.isVisitWebsiteButtonEnabled(null, getActivity())) {
			visitWebsite.setVisibility(View.VISIBLE);
			visitWebsite.setOnClickListener(v -> mWebView.loadUrl(mRssItem.getLink()));
		}
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (mLoaded) {
			showArticle();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mWebView = null;
	}

	/**
	 * Shows the article now, or as soon as the page's view exists.
	 */
	public void loadArticle() {
		mLoaded = true;
		if (mWebView != null) {
			showArticle();
		}
	}

	private void showArticle() {
		if (mRssItem == null) {
			return;
		}
		if (PreferenceHandler.loadWebsiteDirectly(null, getActivity()) && !TextUtils.isEmpty(mRssItem.getLink())) {
			mWebView.loadUrl(mRssItem.getLink());
			return;
		}
		String body = mRssItem.getContent();
		if (body == null || body.isEmpty()) {
			body = mRssItem.getDescription();
		}
		body = YoutubeUtils.fixEmbeddedVideoSource(HtmlUtils.stripUnhandledTags(body));
		String title = mRssItem.getTitle() == null ? "" : TextUtils.htmlEncode(mRssItem.getTitle());
		String date = mRssItem.getPubDate() == null ? "" : mDateFormat.format(mRssItem.getPubDate());
		String html = "<html><head><meta name=\"viewport\" content=\"width=device-width\">"
				+ "<style>img,iframe{max-width:100%;height:auto}</style></head><body>"
				+ "<h2>" + title + "</h2><p><small>" + date + "</small></p>" + body + "</body></html>";
		mWebView.loadDataWithBaseURL(mRssItem.getLink(), html, "text/html", "UTF-8", null);
	}

	/**
	 * Goes back in the page's own web view; false when it has nowhere to go back to.
	 */
	public boolean goBack() {
		if (mWebView != null && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		return false;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem star = menu.findItem(R.id.menu_star);
		if (star != null && mRssItem != null) {
			star.setTitle(mRssItem.isStarred() ? R.string.unstar : R.string.star);
			star.setIcon(mRssItem.isStarred() ? R.drawable.starred : R.drawable.unstarred);
		}
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			getActivity().finish();
			return true;
		}
		if (mRssItem == null) {
			return super.onOptionsItemSelected(item);
		}
		if (id == R.id.menu_star) {
			boolean starred = !mRssItem.isStarred();
			ContentValues values = new ContentValues();
			values.put(RssItemDb.COLUMN_STARRED, starred ? 1 : 0);
			getActivity().getContentResolver().update(Uri.withAppendedPath(MyContentProvider.CONTENT_URI_RSS_ITEM,
					String.valueOf(mRssItem.getDbId())), values, null, null);
			mRssItem.setStarred(starred);
			getActivity().invalidateOptionsMenu();
		} else if (id == R.id.share) {
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_SUBJECT, mRssItem.getTitle());
			share.putExtra(Intent.EXTRA_TEXT, mRssItem.getLink());
			startActivity(Intent.createChooser(share, getString(R.string.share)));
		} else if (id == R.id.menu_browser) {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mRssItem.getLink())));
			} catch (Exception e) {
				Toast.makeText(getActivity(), R.string.link_not_available, Toast.LENGTH_LONG).show();
			}
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
}
