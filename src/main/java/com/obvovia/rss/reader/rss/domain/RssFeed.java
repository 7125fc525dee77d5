package com.obvovia.rss.reader.rss.domain;

import java.util.Date;

/**
 * One subscribed feed: its name, its url and the publication date of the newest article stored
 * from it.
 */
public class RssFeed {

	private long id;
	private String name;
	private String url;
	/**
	 * Null until a first article is stored. RssSync only moves it forward and writes it back only
	 * when it changed.
	 */
	private Date latestPubDate;

	public long getId() {
		return id;
	}

	public Date getLatestPubDate() {
		return latestPubDate;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setLatestPubDate(Date latestPubDate) {
		this.latestPubDate = latestPubDate;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
