package com.obvovia.rss.reader;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.obvovia.rss.reader.theme.ThemeUtils;
import com.news.mma.R;

/**
 * Adding a feed: hosts SearchFeedsFragment.
 */
public class SearchFeedsActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.onActivityCreateSetTheme(this, false);
		setContentView(R.layout.search_feeds_activity);
		setSupportActionBar(findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.replace(R.id.container, SearchFeedsFragment.newInstance())
					.commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		PreferenceHandler.setAppVisibleInPref(null, this, false);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		PreferenceHandler.setAppVisibleInPref(null, this, true);
	}
}
