/*
 * Holds one feed article with its text, links, publication date and read and starred flags. It
 * implements Serializable, so all non-transient fields travel with a serialized item.
 */
package com.obvovia.rss.reader.rss.domain;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RssItem implements Serializable {
	/**
	 * Fixed at 1, so serialized items stay readable only while the field layout stays compatible.
	 */
	private static final long serialVersionUID = 1L;

	public static final String KEY = "ARTICLE";
	/**
	 * Pattern for RFC 822 style feed dates; kk counts hours 1 to 24, so midnight prints as 24, and
	 * the English locale fixes day and month names. SimpleDateFormat is not thread-safe, so each
	 * item's instance should be used by one thread at a time.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat(
			"EEE, dd MMM yyyy kk:mm:ss Z", Locale.ENGLISH);

	/**
	 * dbId is the article's own row key; feedId links it to its feed, whose name is copied into
	 * feedName.
	 */
	private long dbId;
	private long feedId;
	private String feedName;
	private String title;
	private String description;
	private String content;

	private Date pubDate;
	private String image;
	private String link;
	private String guid;

	private boolean read;
	/**
	 * Holds when the read flag last changed, separately from the flag itself.
	 */
	private Date readUpdatedDate;
	
	private boolean starred;

	public String getContent() {
		return content;
	}

	public long getDbId() {
		return dbId;
	}

	public String getDescription() {
		return description;
	}

	public long getFeedId() {
		return feedId;
	}

	public String getFeedName() {
		return feedName;
	}

	public String getGuid() {
		return guid;
	}

	public String getImage() {
		return image;
	}

	public String getLink() {
		return link;
	}

	public Date getPubDate() {
		return pubDate;
	}

	public Date getReadUpdatedDate() {
		return readUpdatedDate;
	}

	public String getTitle() {
		return title;
	}

	public boolean isRead() {
		return read;
	}

	public boolean isStarred() {
		return starred;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setDbId(long dbId) {
		this.dbId = dbId;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setFeedId(long feedId) {
		this.feedId = feedId;
	}

	public void setFeedName(String feedName) {
		this.feedName = feedName;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public void setLink(String link) {
		this.link = link;
	}
	
	public void setPubDate(Date pubDate) {
		this.pubDate = pubDate;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public void setReadUpdatedDate(Date readUpdatedDate) {
		this.readUpdatedDate = readUpdatedDate;
	}

	public void setStarred(boolean starred) {
		this.starred = starred;
	}

	public void setTitle(String title) {
		this.title = title;
	}

}
