package com.obvovia.rss.reader;

import android.content.Intent;
import android.net.Uri;

import com.obvovia.rss.reader.db.MyContentProvider;
import com.obvovia.rss.reader.service.alarmmanager.RssSyncService;

/**
 * Adds or edits a feed; a new feed is synced at once.
 */
public class EditFeedActivity extends EditNameUrlActivity {

	@Override
	protected Uri getContentUri() {
		return MyContentProvider.CONTENT_URI_RSS_FEED;
	}

	@Override
	protected void onInserted(Uri uri) {
		PreferenceHandler.setRefreshInPref(null, this, true);
		startService(new Intent(this, RssSyncService.class).putExtra("_id", uri.getLastPathSegment()));
	}
}
