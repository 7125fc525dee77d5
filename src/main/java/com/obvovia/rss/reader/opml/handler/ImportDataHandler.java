/*
 * Reads an OPML document from a content URI and adds each listed feed whose URL is not stored yet.
 * importData does nothing when the URI is null; otherwise it runs ImportTask on the thread pool.
 * The task shows a cancelable spinner, then in the background loads the stored feed URLs, parses
 * the document with OpmlReader and inserts the new feeds. "OK" or "ERROR" picks the toast shown
 * once the spinner closes.
 */
package com.obvovia.rss.reader.opml.handler;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.obvovia.rss.reader.db.MyContentProvider;
import com.obvovia.rss.reader.opml.parser.OpmlElement;
import com.obvovia.rss.reader.opml.parser.OpmlReader;
import com.news.mma.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class ImportDataHandler {

	private Context mContext;
	private ProgressDialog mProgress;
	/**
	 * Kept so the dialog's cancel listener can cancel this task; a cancelled task skips
	 * onPostExecute and shows no toast.
	 */
	private ImportTask mImportTask;
	private Uri mUri;

	public ImportDataHandler(Context context, Uri uri) {
		mContext = context;
		mUri = uri;
	}

	public void importData() {
		if (mUri != null) {
			mImportTask = new ImportTask();
			mImportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
		}
	}

	private class ImportTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgress = new ProgressDialog(mContext);
			mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					mImportTask.cancel(true);
				}
			});
			mProgress.setMessage(mContext.getString(R.string.importing));
			mProgress.setCancelable(true);
			mProgress.setIndeterminate(true);
			mProgress.show();
		}

		/**
		 * A feed counts as stored only by exact string equality of its URL. feedUrls is not
		 * extended after an insert, so a URL listed twice in the same document is inserted twice.
		 */
		private void parse(InputStream inputStream) throws IOException,
				XmlPullParserException {

			List<String> feedUrls = new ArrayList<String>();
			Cursor cursor = mContext.getContentResolver().query(
					MyContentProvider.CONTENT_URI_RSS_FEED, null, null, null,
					"name");
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				feedUrls.add(cursor.getString(cursor
						.getColumnIndexOrThrow("url")));
				cursor.moveToNext();
			}
			cursor.close();

			// No charset is given, so the platform default is used to decode the bytes.
			InputStreamReader reader = new InputStreamReader(inputStream);
			OpmlReader parser = new OpmlReader();

			// Only feeds whose URL is not stored yet are inserted
			for (OpmlElement element : parser.readDocument(reader)) {
				ContentValues values = new ContentValues();
				if (!feedUrls.contains(element.getXmlUrl())) {
					// The outline's text becomes the feed name and its xmlUrl the feed URL.
					values.put("name", element.getText());
					values.put("url", element.getXmlUrl());
					mContext.getContentResolver().insert(
							MyContentProvider.CONTENT_URI_RSS_FEED, values);
				}
			}
		}

		@Override
		protected String doInBackground(String... urls) {
			String status = "ERROR";
			try {
				// try-with-resources closes the stream even when parsing throws; an unreadable URI
				// throws FileNotFoundException, which the IOException branch catches.
				try (InputStream inputStream = mContext.getContentResolver().openInputStream(mUri)) {
					parse(inputStream);
				}
				// Reached only if parsing finished; feeds inserted before an exception stay in the
				// database, so a failed import can still add some feeds.
				status = "OK";
			} catch (IOException | XmlPullParserException e) {
				e.printStackTrace();
			}
			return status;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (mProgress != null) {
				mProgress.dismiss();
			}
			if (result.equals("OK")) {
				Toast.makeText(mContext, R.string.feeds_imported,
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(mContext, R.string.import_failed,
						Toast.LENGTH_SHORT).show();
			}
		}

	}
}
