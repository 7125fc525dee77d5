/*
 * Parses an OPML document from a Reader with the platform pull parser and returns one OpmlElement
 * per outline that has an xmlUrl, in document order, copying its text (or title), type, xmlUrl and
 * htmlUrl.
 */
package com.obvovia.rss.reader.opml.parser;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the feeds of an OPML 1.0 or 2.0 document: every outline with an xmlUrl, at any depth.
 */
public class OpmlReader {

	public List<OpmlElement> readDocument(Reader reader) throws XmlPullParserException, IOException {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(reader);
		// nextTag moves past the prolog to the root start tag; a root other than opml, in any
		// letter case, is rejected.
		parser.nextTag();
		if (!"opml".equalsIgnoreCase(parser.getName())) {
			throw new XmlPullParserException("Not an OPML document: " + parser.getName());
		}

		List<OpmlElement> elements = new ArrayList<OpmlElement>();
		// Every event up to the end is visited, so outlines nested in folder outlines are found;
		// an outline without xmlUrl is skipped, but its children are still visited.
		for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG && "outline".equalsIgnoreCase(parser.getName())
					&& parser.getAttributeValue(null, "xmlUrl") != null) {
				OpmlElement element = new OpmlElement();
				String text = parser.getAttributeValue(null, "text");
				// OPML 1.0 documents may give only a title.
				element.setText(text != null ? text : parser.getAttributeValue(null, "title"));
				element.setType(parser.getAttributeValue(null, "type"));
				element.setXmlUrl(parser.getAttributeValue(null, "xmlUrl"));
				element.setHtmlUrl(parser.getAttributeValue(null, "htmlUrl"));
				elements.add(element);
			}
		}
		return elements;
	}
}
