package com.obvovia.rss.reader;

import android.net.Uri;

import com.obvovia.rss.reader.db.MyContentProvider;

/**
 * Adds or edits a website of the right drawer.
 */
public class EditWebsiteActivity extends EditNameUrlActivity {

	@Override
	protected Uri getContentUri() {
		return MyContentProvider.CONTENT_URI_WEBSITE;
	}
}
