package com.obvovia.rss.reader.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.news.mma.R;

import java.util.List;

/**
 * Shows the feed search's results: title, url and description.
 */
public class SearchFeedsEntryAdapter extends ArrayAdapter<SearchFeedsEntry> {

	private final int mLayout;

	public SearchFeedsEntryAdapter(Context context, int layout, List<SearchFeedsEntry> entries) {
		super(context, layout, entries);
		mLayout = layout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(mLayout, parent, false);
		SearchFeedsEntry entry = getItem(position);
		((TextView) view.findViewById(R.id.search_feed_title)).setText(entry.getTitle());
		((TextView) view.findViewById(R.id.search_feed_url)).setText(entry.getUrl());
		((TextView) view.findViewById(R.id.search_feed_description)).setText(entry.getDescription());
		return view;
	}
}
