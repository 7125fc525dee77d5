/*
 * Holds the four attributes of one OPML outline entry; the import code shown reads only text, used
 * as the feed name, and xmlUrl, used as the feed URL.
 */
package com.obvovia.rss.reader.opml.parser;

public class OpmlElement {
	
	private String htmlUrl;
	private String text;
	private String type;
	private String xmlUrl;
	
	public String getHtmlUrl() {
		return htmlUrl;
	}
	public String getText() {
		return text;
	}
	public String getType() {
		return type;
	}
	public String getXmlUrl() {
		return xmlUrl;
	}
	public void setHtmlUrl(String htmlUrl) {
		this.htmlUrl = htmlUrl;
	}
	public void setText(String text) {
		this.text = text;
	}
	public void setType(String type) {
		this.type = type;
	}
	public void setXmlUrl(String xmlUrl) {
		this.xmlUrl = xmlUrl;
	}
	
}
