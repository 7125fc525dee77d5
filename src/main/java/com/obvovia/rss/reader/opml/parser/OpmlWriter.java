/*
 * Serializes a list of RssFeed as an OPML 2.0 document on the given Writer, with a fixed head
 * title and one outline per feed, in list order.
 */
package com.obvovia.rss.reader.opml.parser;

import android.util.Xml;

import com.obvovia.rss.reader.rss.domain.RssFeed;

import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

/**
 * Writes the feeds as an OPML 2.0 document, one rss outline each.
 */
public class OpmlWriter {

	public void writeDocument(List<RssFeed> feeds, Writer writer) throws IOException {
		XmlSerializer xml = Xml.newSerializer();
		xml.setOutput(writer);
		xml.startDocument("UTF-8", null);
		xml.startTag(null, "opml").attribute(null, "version", "2.0");
		xml.startTag(null, "head").startTag(null, "title").text("Feeds").endTag(null, "title").endTag(null, "head");
		xml.startTag(null, "body");
		for (RssFeed feed : feeds) {
			// The name goes into both text and title, so a reader that falls back from text to
			// title still finds it; no htmlUrl is written.
			xml.startTag(null, "outline")
					.attribute(null, "text", feed.getName())
					.attribute(null, "title", feed.getName())
					.attribute(null, "type", "rss")
					.attribute(null, "xmlUrl", feed.getUrl())
					.endTag(null, "outline");
		}
		xml.endTag(null, "body");
		xml.endTag(null, "opml");
		xml.endDocument();
	}
}
