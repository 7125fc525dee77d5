package com.obvovia.rss.reader.adapter;

/**
 * One feed found by the feed search. Two entries are equal when they name the same url.
 */
public class SearchFeedsEntry {

	private final String title;
	private final String url;
	private final String description;

	public SearchFeedsEntry(String title, String url, String description) {
		this.title = title;
		this.url = url;
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof SearchFeedsEntry && url != null && url.equals(((SearchFeedsEntry) other).url);
	}

	@Override
	public int hashCode() {
		return url == null ? 0 : url.hashCode();
	}
}
