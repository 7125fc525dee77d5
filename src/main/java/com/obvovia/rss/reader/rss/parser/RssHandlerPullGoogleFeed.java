/*
 * Downloads a feed, follows redirects, and reads RSS, RDF or Atom XML with a pull parser. It turns
 * each entry newer than the feed's latest stored publication date into an RssItem. parseFeed opens
 * the stream through httpConnectAndGet and hands it to parse. parse fills currentRssItem and the
 * per-item image and link fields as tags arrive, then settles link, guid, date and image at each
 * item or entry end tag before appending to rssItemList. Call getRssItemList after parseFeed; the
 * list is created only in the constructor, so parsing twice on one instance appends to the same
 * list.
 */
package com.obvovia.rss.reader.rss.parser;

import android.util.Xml;

import com.obvovia.rss.reader.rss.domain.RssFeed;
import com.obvovia.rss.reader.rss.domain.RssItem;
import com.obvovia.rss.reader.youtube.YoutubeUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RssHandlerPullGoogleFeed {

	/**
	 * Accepted items in document order; getRssItemList returns this same list object.
	 */
	private List<RssItem> rssItemList;
	/**
	 * First date pattern tried for every item date; the static formats below are only fallbacks.
	 */
	private SimpleDateFormat df;
	private RssItem currentRssItem;
	/**
	 * True between an item or entry start tag and its end tag; link, img, enclosure, title,
	 * description and date handling only run while it is set.
	 */
	private boolean mIsItem;
	/**
	 * Supplies the URL to fetch, the id and name stamped on items, and the latest publication date
	 * that filters old items.
	 */
	private RssFeed mFeed;

	/**
	 * Set once an rdf-prefixed RDF element is seen; it then enables the date tag and makes the RDF
	 * end tag stop parsing.
	 */
	private static final String RSS_FORMAT_RDF = "RDF";
	private static final String RSS_FORMAT_OTHER = "";

	/**
	 * Href of an item link with rel="alternate"; at item end it wins over the other-rel href and
	 * over any link text, and both are cleared after each item.
	 */
	private String mLinkAlternateHrefAttribute;
	private String mLinkDefaultHrefAttribute;
	
	/** formats for RFC822 and ISO8601 */
	private static final SimpleDateFormat RFC822_DATE_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
	private static final SimpleDateFormat RFC822_DATE_FORMAT_1 = new SimpleDateFormat("MMMM, dd yyyy HH:mm:ss z", Locale.ENGLISH);
	private static final SimpleDateFormat ISO8601_DATE_FORMATS[] = new SimpleDateFormat[] { new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz", Locale.ENGLISH), new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH), new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH), new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH) };

	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MMM d yyyy, H:mm", Locale.ENGLISH);
	private String imgEnclosure;
	private String imgUrl;
	private String imgContentUrl;
	private String imgThumbnailUrl;
	private String imgTeaserUrl;

	/**
	 * Widest width seen so far; it starts at -1 so a candidate without a width attribute (width 0)
	 * still wins.
	 */
	private int imgThumbnailMaxWidth;

	private int imgContentMaxWidth;

	private String imgHeaderUrl;

	public RssHandlerPullGoogleFeed(RssFeed feed) {
		df = new SimpleDateFormat("dd MMM yyyy kk:mm:ss Z", Locale.ENGLISH);
		currentRssItem = new RssItem();
		rssItemList = new ArrayList<RssItem>();
		mFeed = feed;
		mIsItem = false;
	}

	/**
	 * get ServerResponse
	 * @param url
	 */
	private String getContent(URL url) throws IOException {
		BufferedReader in = null;
		InputStream si = null;
		String returnString = null;

		StringBuilder sb = new StringBuilder();
		HttpURLConnection linkConnection = (HttpURLConnection) url.openConnection();

		try {
			// Ten-second limits so a stalled server cannot block the caller indefinitely.
			linkConnection.setReadTimeout(10000);
			linkConnection.setConnectTimeout(10000);

			int response = linkConnection.getResponseCode();

			if (response == HttpURLConnection.HTTP_OK) {

				si = new BufferedInputStream(linkConnection.getInputStream());
				in = new BufferedReader(new InputStreamReader(si));

				String line = "";
				while ((line = in.readLine()) != null)
				{
					// Lines are joined without separators, so line breaks in the body are lost.
					sb.append(line);
				}
			}
			else {
				// A fixed marker string is returned instead of the body for any status other than
				// 200.
				returnString = "error403";
			}
		}
		finally {
			if (si != null) {
				si.close();
			}
			if (in != null) {
				in.close();
			}
			if (linkConnection != null) {
				linkConnection.disconnect();
			}
		}

		if (returnString == null) {
			returnString = sb.toString();
		}
		return returnString;
	}

	/**
	 * Returns 0 for a missing or non-numeric width, so such candidates rank below any with a
	 * positive width.
	 */
	private int getWidthAttr(XmlPullParser pParser) {
		String widthAttr = pParser.getAttributeValue(null, "width");
		int w;
		if (widthAttr == null) {
			w = 0;
		}
		else {
			try {
				w = Integer.valueOf(widthAttr);
			}
			catch (NumberFormatException n) {
				return 0;
			}
		}
		return w;
	}

	private InputStream httpConnectAndGet(URL url) throws IOException {

		// Makes at most four requests, following 301, 302 and 303 via the Location header; any
		// other status ends the loop, and after four redirects the last connection is read as is.
		// For error statuses getInputStream throws an IOException.
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();

		int retries = 0;

		while(retries < 4) {
			++retries;

			conn.setReadTimeout(5000);
			conn.setConnectTimeout(5000);

			// Every request, including each redirect hop, sends this User-Agent.
			conn.setRequestProperty("User-Agent", "Mozilla");

			int status = conn.getResponseCode();

			if (status == HttpURLConnection.HTTP_OK) {
				break;
			}

			if (status != HttpURLConnection.HTTP_MOVED_TEMP
					&& status != HttpURLConnection.HTTP_MOVED_PERM
					&& status != HttpURLConnection.HTTP_SEE_OTHER) {
				break;
			}

			String newUrl = conn.getHeaderField("Location");

			// The two-argument URL constructor resolves a relative Location against the current
			// URL.
			conn = (HttpURLConnection) new URL(conn.getURL(), newUrl).openConnection();
		}

		return conn.getInputStream();
	}

	/**
	 * Resets per-item image candidates. It runs at each item start and end, so neither the
	 * channel's nor one item's images are given to the next item.
	 */
	private void init() {
		imgHeaderUrl = null;
		imgTeaserUrl = null;
		imgThumbnailUrl = null;
		imgContentUrl = null;
		imgUrl = null;
		imgEnclosure = null;
		imgThumbnailMaxWidth = -1;
		imgContentMaxWidth = -1;
	}

	private void parse(InputStream pInputStream) throws IOException,
			XmlPullParserException {

		// One timestamp per parse, used as the date of accepted items that have none.
		Date dateNow = new Date();

		// Set at the channel, feed or RDF end tag so parsing stops without reading the rest of the
		// document.
		boolean isDone = false;
		String rssFormat = RSS_FORMAT_OTHER;

		//Initalize instance of Pull XML parser
		XmlPullParser myparser = Xml.newPullParser();

		// A null encoding lets the parser detect it from the stream or XML declaration.
		myparser.setInput(pInputStream, null);  // Provide a reader and XML parser automatically determines input encoding

		//Get first event object
		int event_type = myparser.getEventType();  // Can be START_DOCUMENT START_TAG, END_TAG, END_DOCUMENT, etc.

		// Clears image candidates before the first tag.
		init();

		String name = "";

		while(event_type != XmlPullParser.END_DOCUMENT && !isDone){

			switch (event_type) {
			case XmlPullParser.START_DOCUMENT:
				//START PARSING
				break;

			case XmlPullParser.START_TAG:
				String prefix = myparser.getPrefix();
				name = myparser.getName(); // tag name

				if (name.equalsIgnoreCase("rdf") && prefix != null && prefix.equalsIgnoreCase("RDF")) {
					rssFormat = RSS_FORMAT_RDF;
				}

				if (name.equalsIgnoreCase("item") || name.equalsIgnoreCase("entry")) {
					mIsItem = true;
					// Clears channel-level images, for example a feed thumbnail, so they are not
					// credited to this item.
					init();
				}
				else if (name.equalsIgnoreCase("link") && mIsItem) 
				{

					if (myparser.getAttributeCount() > 0 && myparser.getAttributeValue(null, "rel") != null) 
					{
						if (myparser.getAttributeValue(null, "rel").equalsIgnoreCase("alternate")) 
						{
							mLinkAlternateHrefAttribute = myparser.getAttributeValue(null, "href");
						}
						else
						{
							mLinkDefaultHrefAttribute = myparser.getAttributeValue(null, "href");
						}
					}

					// nextText consumes the element's text; for an Atom self-closing link it is
					// empty, and the href recorded above replaces it at item end.
					currentRssItem.setLink(myparser.nextText());
				}
				else if (prefix != null && prefix.equalsIgnoreCase("media")
						&& name.equalsIgnoreCase("thumbnail")) {
					String url = myparser.getAttributeValue(null, "url");
					// Only URLs containing an image extension count; the strict comparison keeps
					// the first of equal widths.
					if (urlContainsImage(url)) {
						int w = getWidthAttr(myparser);
						if (w > imgThumbnailMaxWidth) {
							imgThumbnailUrl = url;
							imgThumbnailMaxWidth = w;
						}
					}
				}
				else if (name.equalsIgnoreCase("headerImage")) {
					// Not gated by mIsItem, but init at item start discards values seen outside an
					// item.
					imgHeaderUrl = myparser.nextText();
				}
				else if (name.equalsIgnoreCase("teaserImage")) {
					imgTeaserUrl = myparser.nextText();
				}
				else if (prefix != null && prefix.equalsIgnoreCase("media") 
						&& name.equalsIgnoreCase("content")) {
					String url = myparser.getAttributeValue(null, "url");
					if (urlContainsImage(url)) {
						int w = getWidthAttr(myparser);
						if (w > imgContentMaxWidth) {
							imgContentUrl = url;
							imgContentMaxWidth = w;
						}
					}
				}
				else if (name.equalsIgnoreCase("img") && mIsItem) {
					// Keeps only the first img tag of the item.
					if (imgUrl == null) {
						imgUrl = myparser.getAttributeValue(null, "src");
					}
				}
				else if (name.equalsIgnoreCase("enclosure") && mIsItem) {
					// Keeps the first enclosure whose type is image/jpeg, ignoring case.
					if (imgEnclosure == null
							&& "image/jpeg".equalsIgnoreCase(myparser.getAttributeValue(null, "type"))) {
						imgEnclosure = myparser.getAttributeValue(null, "url");
					}
				}
				else if (mIsItem && prefix == null && name.equalsIgnoreCase("title")) {
					String title = myparser.nextText();
					currentRssItem.setTitle(title);
				}
				else if ((name.equalsIgnoreCase("description") || name.equalsIgnoreCase("summary")) && mIsItem && prefix == null) {
					String description = myparser.nextText();
					currentRssItem.setDescription(description);
				}
				else if ((prefix != null && prefix.equalsIgnoreCase("content") && name.equalsIgnoreCase("encoded")) 
						|| (prefix == null && name.equalsIgnoreCase("content"))) {
					String description = myparser.nextText();
					currentRssItem.setContent(description);
				}

				else if ((name.equalsIgnoreCase("pubDate")
						|| name.equalsIgnoreCase("published") 
						|| name.equalsIgnoreCase("publishedDate")
						|| (rssFormat.equals(RSS_FORMAT_RDF) && name.equalsIgnoreCase("date")))
						&& mIsItem)
				{

					// Each pattern is tried in turn until one parses; if all eight fail, the stack
					// trace is printed and the date stays unset.
					String datetime = myparser.nextText().trim();

					try
					{
						currentRssItem.setPubDate(df.parse(datetime));
					}
					catch (ParseException e1)
					{
						try
						{
							currentRssItem.setPubDate(RFC822_DATE_FORMAT.parse(datetime));
						}
						catch (ParseException e2)
						{
							try
							{
								currentRssItem.setPubDate(ISO8601_DATE_FORMATS[0].parse(datetime.trim()));
							}
							catch (ParseException e3)
							{
								try
								{
									currentRssItem.setPubDate(ISO8601_DATE_FORMATS[1].parse(datetime.trim()));
								}
								catch (ParseException e4)
								{
									try
									{
										currentRssItem.setPubDate(ISO8601_DATE_FORMATS[2].parse(datetime.trim()));
									}
									catch (ParseException e5)
									{
										try
										{
											currentRssItem.setPubDate(ISO8601_DATE_FORMATS[3].parse(datetime.trim()));
										}
										catch (ParseException e6)
										{
											try
											{
												currentRssItem.setPubDate(RFC822_DATE_FORMAT_1.parse(datetime));
											}
											catch (ParseException e7)
											{
												try
												{
													currentRssItem.setPubDate(DATE_FORMAT.parse(datetime));
												}
												catch (ParseException e8)
												{
													e8.printStackTrace();
												}
											}
										}
									}
								}
							}
						}
					}
				}
				else if (name.equalsIgnoreCase("guid") || name.equalsIgnoreCase("id")) {
					// Sets the guid from guid in RSS or id in Atom.
					String guid = myparser.nextText();
					currentRssItem.setGuid(guid);
				}

				break;
			case XmlPullParser.END_TAG:
				//END PARSING ELEMENT
				name = myparser.getName();

				if (name.equalsIgnoreCase("item") || name.equalsIgnoreCase("entry")) 
				{
					// prefer the alternate link, fall back to the default link
					if (mLinkAlternateHrefAttribute != null || (mLinkAlternateHrefAttribute = mLinkDefaultHrefAttribute) != null)
					{
						currentRssItem.setLink(mLinkAlternateHrefAttribute);
					}

					mLinkAlternateHrefAttribute = null;
					mLinkDefaultHrefAttribute = null;
					
					//check if guid is null
					if (currentRssItem.getGuid()==null) { currentRssItem.setGuid(currentRssItem.getLink()); }
					// An item is kept when it has a guid and either the feed has no latest date
					// yet or the item's date is strictly later; an item dated exactly at the
					// latest date, or with no date while the feed has one, is discarded.
					if ((currentRssItem.getGuid()!=null && mFeed.getLatestPubDate() == null) ||
						(currentRssItem.getGuid()!=null && mFeed.getLatestPubDate() != null && currentRssItem.getPubDate() != null && currentRssItem.getPubDate().after(mFeed.getLatestPubDate()))) {
						currentRssItem.setFeedId(mFeed.getId());
						currentRssItem.setFeedName(mFeed.getName());
						currentRssItem.setRead(false);

						if (currentRssItem.getPubDate() == null)
						{
							currentRssItem.setPubDate(dateNow);
						}

						String s = currentRssItem.getContent();

						if (s == null || s.isEmpty()) {
							s = currentRssItem.getDescription();
						}

						String imgUrl = null;

						boolean imgFound = true;

						// Image priority: media content, media thumbnail, first img tag, jpeg
						// enclosure, teaser image, header image.
						if (imgContentUrl != null) {
							imgUrl = imgContentUrl;
						}
						else if (imgThumbnailUrl != null) {
							imgUrl = imgThumbnailUrl;
						}
						else if (this.imgUrl != null) {
							imgUrl = this.imgUrl;
						}
						else if (imgEnclosure != null) {
							imgUrl = imgEnclosure;
						}
						else if (imgTeaserUrl != null) {
							imgUrl = imgTeaserUrl;
						}
						else if (imgHeaderUrl != null) {
							imgUrl = imgHeaderUrl;
						}
						else {
							imgFound = false;
						}

						if (imgFound) {
							currentRssItem.setImage(imgUrl);
						}
						else if (s != null && !s.isEmpty()) {

							// With no candidate, the content (or the description when content is
							// empty) is parsed as HTML and the first img is taken unless its width
							// is "1" or its src is on feedsportal.com or feeds.feedburner.com;
							// Jsoup returns an empty string for a missing width, so such images
							// pass.
							Document document = Jsoup.parse(s);
							Elements elements = document.select("img");
							for (Element e: elements) {
								String src = e.attr("src");
								String width = e.attr("width");
								if (width!=null && !width.equalsIgnoreCase("1") && !src.toLowerCase().contains("feedsportal.com") && !src.toLowerCase().contains("feeds.feedburner.com")) {
									currentRssItem.setImage(src);
									break;
								}
							}

							if (currentRssItem.getImage() == null || currentRssItem.getImage().isEmpty()) {
								Elements youTubeIFrame;
								String videoUrl;
								// Still no image: each element whose src contains "youtube" is
								// offered to YoutubeUtils.getVideoId, and the first non-null
								// result, cut at any "?rel=", becomes a hqdefault thumbnail URL.
								youTubeIFrame = document.getElementsByAttributeValueContaining("src", "youtube");

								for (Element e: youTubeIFrame) {
									videoUrl = YoutubeUtils.getVideoId(e.attr("src"));
									if (videoUrl != null) {
										int pos = videoUrl.indexOf("?rel=");
										if (pos >= 0) {
											videoUrl = videoUrl.substring(0, pos);
										}
										
										imgUrl = "http://img.youtube.com/vi/" + videoUrl + "/hqdefault.jpg";
										   
									    currentRssItem.setImage(imgUrl);
									    break;
									}
								}
							}
						}
						

						// add current article to rssItemList
						rssItemList.add(currentRssItem);

						// now that the article is stored in a list, initialize currentRssItem
						currentRssItem = new RssItem();
						
					} else {
						// article without guid or not newer than latest found publication date. Initialize currentRssItem
						currentRssItem = new RssItem();
					}

					// Leaving the item resets the flag and clears candidates for the next one.
					mIsItem = false;
					init();
				}
				else if (rssFormat.equals(RSS_FORMAT_RDF) && name.equalsIgnoreCase("rdf") 
						|| rssFormat.equals(RSS_FORMAT_OTHER) && name.equalsIgnoreCase("channel")
						|| rssFormat.equals(RSS_FORMAT_OTHER) && name.equalsIgnoreCase("feed")) {
					isDone = true;
				}
				break;
			}

			// The loop condition rechecks END_DOCUMENT and isDone after each next() call.
			if (event_type != XmlPullParser.END_DOCUMENT) {
				//GET NEXT Element...
				event_type = myparser.next();
			}
		}
		//END PARSING XML
	}

	/**
	 * Matches the extension anywhere in the string, so a URL like image.jpg?size=2 passes.
	 */
	private boolean urlContainsImage(String url) {
		return 	(
				url != null && (url.contains(".jpg") || url.contains(".jpeg") || url.contains(".png") || url.contains(".gif"))
				);
	}

	public List<RssItem> getRssItemList() {
		return rssItemList;
	}

	public void parseFeed() throws IOException, XmlPullParserException {
        // Try-with-resources closes the stream even when parsing throws.
        try (InputStream in = httpConnectAndGet(new URL(mFeed.getUrl()))) {
            parse(in);
        }
	}
}
