/*
 * Looks up RSS feeds over HTTP: getFeedFromUrl loads one feed's details from the Google feed-load
 * endpoint, and getFeeds runs a Feedly keyword search. Both encode their input into a query URL
 * and fetch the body as text with httpConnectAndGet. They then parse the JSON into
 * SearchFeedsEntry values, stripping tags and decoding HTML entities from titles and descriptions.
 * A non-200 response gives an empty body, which the JSONObject parser rejects with a
 * JSONException.
 */
package com.obvovia.rss.reader.handler;

import android.text.Html;

import com.obvovia.rss.reader.adapter.SearchFeedsEntry;
import com.obvovia.rss.reader.util.HtmlUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleFeedHandler {

	private static final String GOOGLE_FEED_LOAD_API_URL = "https://ajax.googleapis.com/ajax/services/feed/load?v=1.0&num=0&q=";
    private static final String FEEDLY_SEARCH_FEEDS = "http://cloud.feedly.com/v3/search/feeds?count=50&q=";

	/**
	 * Reads the "results" array of a Feedly search. Entries with a null or empty getUrl, or equal
	 * to one already kept by SearchFeedsEntry.equals, are skipped, so result order is kept without
	 * repeats.
	 */
	private List<SearchFeedsEntry> getFeedEntries(String feedJson) throws JSONException {
		JSONObject feedRoot = new JSONObject(feedJson);

        JSONArray entryArray = feedRoot
                .getJSONArray("results");
        List<SearchFeedsEntry> entries = new ArrayList<SearchFeedsEntry>();
        for (int i = 0; i < entryArray.length(); ++i) {
            JSONObject feedObj = entryArray.getJSONObject(i);
            String feedId = feedObj.getString("feedId");
            if (feedId.startsWith ("feed/")) {
                feedId = feedId.substring ("feed/".length(), feedId.length());
            }
            String title = Html.fromHtml(HtmlUtils.stripTags(feedObj.getString("title"))).toString();
            // Description is optional in search results and defaults to an empty string.
            String description = feedObj.has("description") ? Html.fromHtml(HtmlUtils.stripTags(feedObj.getString("description"))).toString() : "";
            SearchFeedsEntry feed = new SearchFeedsEntry (title, feedId, description);
            if (null != feed.getUrl() && !feed.getUrl().isEmpty() && !entries.contains(feed)) {
                entries.add(feed);
            }
        }

        return entries;
	}
	
	/**
	 * Expects responseData.feed with feedUrl, title and description all present; any missing key
	 * throws a JSONException.
	 */
	private SearchFeedsEntry getFeedEntry(String feedJson) throws JSONException {
		JSONObject feedRoot = new JSONObject(feedJson);
		JSONObject responseDataObject = feedRoot.getJSONObject("responseData");
		JSONObject feedObject = responseDataObject.getJSONObject("feed");

        String url = feedObject.getString("feedUrl");
        String title = Html.fromHtml(HtmlUtils.stripTags(feedObject.getString("title"))).toString();
        String description = Html.fromHtml(HtmlUtils.stripTags(feedObject.getString("description"))).toString();
        SearchFeedsEntry feed = new SearchFeedsEntry (title, url, description);

		return feed;
	}
	
	/**
	 * Returns the whole body with line breaks removed, since readLine drops them, which does not
	 * change JSON. Any status other than 200 returns an empty string rather than throwing.
	 */
	private String httpConnectAndGet(URL url) throws IOException {
		final StringBuilder buffer = new StringBuilder();
		HttpURLConnection urlConnection = null;
		try {
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(10000 /* milliseconds */);
			urlConnection.setConnectTimeout(15000 /* milliseconds */);
			urlConnection.setRequestMethod("GET");
			urlConnection.setRequestProperty("Referer", "http://www.feedreader.example");
			urlConnection.setRequestProperty("User-agent", "gzip");
		
			if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream in = null;
				BufferedReader reader = null;
				try {
					in = new BufferedInputStream(urlConnection.getInputStream());
					reader = new BufferedReader(new InputStreamReader(in));
					String line = null;
					while ((line = reader.readLine()) != null) {
						buffer.append(line);
					}
				} finally {
					if ( null != in )  in.close();
					if ( null != reader ) reader.close();
				}
			}
		}
		finally {
			// Disconnecting in finally frees the connection on both success and error paths.
			if (urlConnection != null)  urlConnection.disconnect();
		}
		return buffer.toString();
	}
	
	public SearchFeedsEntry getFeedFromUrl (String feedUrl) throws IOException, JSONException {
		// The whole feed URL is encoded so its own "?" and "&" stay inside the q parameter.
		String feedUrlEncoded = URLEncoder.encode(feedUrl, "UTF-8");
		URL url = new URL(GOOGLE_FEED_LOAD_API_URL + feedUrlEncoded);
		String json = httpConnectAndGet (url);
		return getFeedEntry (json);
	}
	
	public List<SearchFeedsEntry> getFeeds (String keyWords) throws IOException, JSONException {
        // The encoder turns spaces into "+", which the query reads as spaces.
        String keyWordsEncoded = URLEncoder.encode(keyWords, "UTF-8");
        URL url = new URL(FEEDLY_SEARCH_FEEDS + keyWordsEncoded);

        String json = httpConnectAndGet (url);
		return getFeedEntries (json);
	}
}
