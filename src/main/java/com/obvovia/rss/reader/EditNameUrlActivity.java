package com.obvovia.rss.reader;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.obvovia.rss.reader.theme.ThemeUtils;
import com.news.mma.R;

/**
 * Edits the name and url of one row of a list (a feed or a website): the row of the extra
 * "_id", or a new one, prefilled from the extras "name" and "url" when given.
 */
public abstract class EditNameUrlActivity extends AppCompatActivity {

	private long mId;
	private EditText mName;
	private EditText mUrl;

	/** The list the row belongs to. */
	protected abstract Uri getContentUri();

	/** Called once a new row is stored. */
	protected void onInserted(Uri uri) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.onActivityCreateSetTheme(this, false);
		setContentView(R.layout.edit_activity);
		setSupportActionBar(findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mName = findViewById(R.id.edit_name);
		mUrl = findViewById(R.id.edit_url);
		mId = getIntent().getLongExtra("_id", 0);

		if (savedInstanceState == null) {
			if (mId > 0) {
				Cursor cursor = getContentResolver().query(rowUri(), null, null, null, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						mName.setText(cursor.getString(cursor.getColumnIndex("name")));
						mUrl.setText(cursor.getString(cursor.getColumnIndex("url")));
					}
					cursor.close();
				}
			} else {
				mName.setText(getIntent().getStringExtra("name"));
				mUrl.setText(getIntent().getStringExtra("url"));
			}
		}

		findViewById(R.id.edit_save).setOnClickListener(v -> save());
	}

	private Uri rowUri() {
		return Uri.withAppendedPath(getContentUri(), String.valueOf(mId));
	}

	private void save() {
		String url = mUrl.getText().toString().trim();
		String name = mName.getText().toString().trim();
		if (url.isEmpty()) {
			mUrl.setError(getString(R.string.url_missing));
			return;
		}
		ContentValues values = new ContentValues();
		values.put("name", TextUtils.isEmpty(name) ? url : name);
		values.put("url", url);
		if (mId > 0) {
			getContentResolver().update(rowUri(), values, null, null);
		} else {
			onInserted(getContentResolver().insert(getContentUri(), values));
		}
		finish();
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
