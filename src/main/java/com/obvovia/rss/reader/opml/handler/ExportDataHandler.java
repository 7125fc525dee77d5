/*
 * Writes every stored feed, ordered by name, to an OPML file on external storage and then offers
 * to share it. exportData shows a toast if storage is not mounted; otherwise it starts ExportTask
 * on the thread pool. The task shows a cancelable spinner, loads the feeds and writes the file on
 * a background thread, and returns "OK" or "ERROR". onPostExecute closes the spinner and, on
 * success, shows the file path and opens a share chooser. mFile is set in the background and read
 * afterwards, so it is only meaningful after a successful run.
 */
package com.obvovia.rss.reader.opml.handler;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.obvovia.rss.reader.db.MyContentProvider;
import com.obvovia.rss.reader.db.RssFeedDb;
import com.obvovia.rss.reader.opml.parser.OpmlWriter;
import com.obvovia.rss.reader.rss.domain.RssFeed;
import com.news.mma.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class ExportDataHandler {

	private Context mContext;
	private ProgressDialog mProgress;
	private File mFile;
	/**
	 * Kept so the dialog's cancel listener can reach the running task; cancel(true) interrupts it,
	 * and a cancelled AsyncTask runs onCancelled instead of onPostExecute, so no result toast
	 * appears.
	 */
	private ExportTask mExportTask;

	public ExportDataHandler(Context context) {
		mContext = context;
	}

	/**
	 * Only MEDIA_MOUNTED counts as writable; states such as MEDIA_MOUNTED_READ_ONLY or
	 * MEDIA_REMOVED return false.
	 */
	private boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	public void exportData() {
		if (isExternalStorageWritable()) {
			mExportTask = new ExportTask();
			// Each call builds a new task, since an AsyncTask can execute only once; the thread
			// pool lets it run alongside other tasks instead of waiting in the serial queue.
			mExportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
		} else {
			Toast.makeText(mContext,
					mContext.getString(R.string.external_storage_not_available),
					Toast.LENGTH_SHORT).show();
		}
	}

	private class ExportTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgress = new ProgressDialog(mContext);
			mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					mExportTask.cancel(true);
				}
			});
			mProgress.setMessage(mContext.getString(R.string.exporting));
			mProgress.setCancelable(true);
			mProgress.setIndeterminate(true);
			mProgress.show();
		}

		@Override
		protected String doInBackground(String... urls) {

			try {
				// An interrupt during this pause is only logged, and the export carries on.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// Stays "ERROR" unless the file is fully written and closed.
			String status = "ERROR";

			List<RssFeed> rssFeeds = new ArrayList<RssFeed>();
			Cursor cursor = mContext.getContentResolver().query(
					MyContentProvider.CONTENT_URI_RSS_FEED, null, null, null,
					"name");
			// On an empty cursor isAfterLast is already true, so nothing is added and an OPML file
			// with no feeds is written.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				rssFeeds.add(RssFeedDb.cursorToRssFeed(cursor));
				cursor.moveToNext();
			}
			cursor.close();

			OpmlWriter parser = new OpmlWriter();
			File sdcard = Environment.getExternalStorageDirectory();
			// The name is the resource string followed by "Feeds.opml", in the storage root;
			// FileOutputStream truncates any existing file of that name.
			mFile = new File(sdcard, mContext.getString(R.string.filename_opml)
					+ "Feeds.opml");
			try {
				FileOutputStream outputStream = new FileOutputStream(mFile);
				// The whole document is built in memory first, then written as bytes in the
				// platform default charset.
				StringWriter writer = new StringWriter();
				parser.writeDocument(rssFeeds, writer);
				outputStream.write(writer.toString().getBytes());
				outputStream.close();
				status = "OK";
			} catch (IOException e) {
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
				Toast.makeText(
						mContext,
						mContext.getString(R.string.feeds_exported) + " "
								+ mFile.getAbsoluteFile(), Toast.LENGTH_LONG)
						.show();
				final Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/xml");
				Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(mContext, "com.obvovia.literss.paid.provider", mFile) : Uri.fromFile(mFile);
				share.putExtra(Intent.EXTRA_STREAM, uri);
				// Lets the receiving app read the content URI without holding storage permission
				// itself.
				share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				mContext.startActivity(Intent.createChooser(share, mContext.getString(R.string.export_chooser_title)));
			} else {
				Toast.makeText(mContext, R.string.export_failed,
						Toast.LENGTH_SHORT).show();
			}
		}

	}

}
