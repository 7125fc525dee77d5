/*
 * Shows the navigation drawer's list of RSS feeds with unread counts and the latest publish date,
 * loaded through a CursorLoader from the content provider. Pull-to-refresh starts RssSyncService
 * and records a refresh flag in preferences. A broadcast receiver that is registered only while
 * the fragment is resumed stops or shows the spinner from the sync result, and onResume restores
 * the spinner from that flag. A long click opens a bottom sheet whose actions run content-resolver
 * deletes and read-state updates in AsyncTasks. Clicks are reported to the host activity through
 * Callbacks.
 */
package com.obvovia.rss.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.obvovia.rss.reader.db.MyContentProvider;
import com.obvovia.rss.reader.db.RssItemDb;
import com.obvovia.rss.reader.service.RssSync;
import com.obvovia.rss.reader.service.alarmmanager.RssSyncService;
import com.obvovia.rss.reader.theme.ThemeUtils;
import com.news.mma.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DrawerFeedsFragment extends ListFragment
    implements LoaderManager.LoaderCallbacks<Cursor>, SwipeRefreshLayout.OnRefreshListener {

  /**
   * Loader id for the feed cursor; onCreateLoader returns null for any other id.
   */
  private static final int URL_LOADER = 1;

  private SimpleCursorAdapter mAdapter;
  private SwipeRefreshLayout mSwipeLayout;

  /**
   * Starts as the no-op implementation and goes back to it in onDetach, so a click while detached
   * does nothing instead of throwing.
   */
  private Callbacks mCallbacks = sDummyCallbacks;


  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    // The host activity must implement Callbacks, so attaching to any other activity fails at
    // once.
    if (!(getActivity() instanceof Callbacks)) {
      throw new IllegalStateException("Activity must implement fragment's callbacks.");
    }

    mCallbacks = (Callbacks) getActivity();
  }

  @Override
  public void onDetach() {
    super.onDetach();
    mCallbacks = sDummyCallbacks;
  }

  public DrawerFeedsFragment() {
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    View view = inflater.inflate(R.layout.drawer_feeds_fragment, null);

    // The layout must contain swipe_container; syncRss uses mSwipeLayout without a null check.
    mSwipeLayout = view.findViewById(R.id.swipe_container);
    mSwipeLayout.setOnRefreshListener(this);
    // Scheme colors for animation
    mSwipeLayout.setColorSchemeResources(R.color.primaryColor);
    // The spinner's end offset is 50dp converted to pixels for this screen, so at density 2.0 it
    // is 100 px.
    mSwipeLayout.setProgressViewOffset(false, 0,
        (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {

    super.onActivityCreated(savedInstanceState);

    // Start without an adapter; it is set once created below.
    setListAdapter(null);

    // Add a header view at the top of the list
    View header = getActivity().getLayoutInflater().inflate(R.layout.drawer_header_left, getListView(), false);
    // The header is not selectable and is added before the adapter is set. It takes list position
    // 0 and reports id -1, which is why the long-click handler ignores id -1.
    getListView().addHeaderView(header, null, false);

    // Set onLongClick listener for the list
    setLongclickListener();

    // Create an empty adapter we will use to display the loaded data.
    String[] projection = {"count_unread", "name", "latest_pubdate"};
    // The view ids match the projection entries by index. count_unread has no special case in
    // CustomViewBinder, so the adapter's default text binding fills feed_unread.
    int[] to = {R.id.feed_unread, R.id.feed_title, R.id.feed_last_updated};
    mAdapter =
        new SimpleCursorAdapter(getActivity(), R.layout.drawer_feeds_fragment_item, null, projection, to, 0);
    mAdapter.setViewBinder(new CustomViewBinder());

    setListAdapter(mAdapter);

    // Prepare the loader. Either re-connect with an existing one, or start a new one.
    getLoaderManager().initLoader(URL_LOADER, null, this);
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    super.onListItemClick(l, v, position, id);
    // id is the row's _id from the provider cursor, and true marks the selection as an RSS feed.
    mCallbacks.onFeedItemSelected(id, true);
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    // Only the feeds loader is handled here.
    if (id == URL_LOADER) {
      // No projection, selection or sort order is given, so rows arrive in the provider's default
      // order with all of its columns.
      return new CursorLoader(getActivity(), MyContentProvider.CONTENT_URI_RSS_FEED_WITH_UNREAD, null, null, null, null);
    } else {
      return null;
    }
  }

  @Override
  public void onLoadFinished(Loader<Cursor> loader,
      Cursor data) {
    // Swap the new cursor in. (The framework will take care of closing the
    // old cursor once we return.)
    mAdapter.swapCursor(data);
  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    // This is called when the last Cursor provided to onLoadFinished()
    // above is about to be closed. We need to make sure we are no longer using it.
    mAdapter.swapCursor(null);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Pairs with the registration in onResume. Sync broadcasts sent while paused are missed, which
    // is why onResume re-reads the refresh flag.
    getActivity().unregisterReceiver(receiver);
  }

  @Override
  public void onRefresh() {
    syncRss();
  }

  @Override
  public void onResume() {
    super.onResume();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    // Registering before the spinner is restored lets a broadcast that arrives now correct the
    // state read from preferences.
    getActivity().registerReceiver(receiver, new IntentFilter(RssSync.NOTIFICATION));
    if(mSwipeLayout != null) {
      // The persisted flag decides the spinner state, because a sync may have started or ended
      // while the receiver was unregistered.
      if(PreferenceHandler.isRefreshSet(prefs, getActivity())) {
        if(!mSwipeLayout.isRefreshing()) {
          mSwipeLayout.setRefreshing(true);
        }
      }
      else {
        if(mSwipeLayout.isRefreshing()) {
          mSwipeLayout.setRefreshing(false);
        }
      }
    }
  }

  /**
   * Start syncing the rss feeds
   */
  private void syncRss() {
    // The flag is written before the service starts, so that a pause and resume during the sync
    // still shows the spinner.
    if (!mSwipeLayout.isRefreshing()) {
      mSwipeLayout.setRefreshing(true);
    }
    PreferenceHandler.setRefreshInPref(null, getActivity(), true);
    Intent intent = new Intent(getActivity(), RssSyncService.class);
    getActivity().startService(intent);
  }

  /**
   * The host receives the selected row id and whether it is a feed. deleteDialog passes id 0 with
   * false after removing the start-with feed.
   */
  public interface Callbacks {
    void onFeedItemSelected(long id, boolean isRssFeed);
  }

  private static Callbacks sDummyCallbacks = new Callbacks() {
    @Override
    public void onFeedItemSelected(long id, boolean isRssFeed) {
    }
  };

  static DrawerFeedsFragment newInstance() {
    return new DrawerFeedsFragment();
  }

  /**
   * Reads the int "result" extra. Activity.RESULT_OK stops the spinner and code 11 shows it. A
   * missing key reads as 0, which matches neither code, so nothing changes.
   */
  private BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      Bundle bundle = intent.getExtras();
      if (bundle != null) {
        int resultCode = bundle.getInt("result");
        if (resultCode == Activity.RESULT_OK) {
          if(mSwipeLayout != null) {
            mSwipeLayout.setRefreshing(false);
          }
        }
        else if(resultCode == 11) {
          if(mSwipeLayout != null) {
            mSwipeLayout.setRefreshing(true);
          }
        }
      }
    }
  };

  /**
   * Parses latest_pubdate stored as "yyyy-MM-dd HH:mm:ss" and shows it as "dd MMM, HH:mm" with
   * English month names. Both formats run on the UI thread during binding.
   */
  private class CustomViewBinder implements SimpleCursorAdapter.ViewBinder {
    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    DateFormat dateTimeShortFormat = new SimpleDateFormat("dd MMM, HH:mm", Locale.ENGLISH);

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
      // This branch sets the name but ends at the final return false, so the adapter then applies
      // its own default text binding to the view as well.
      if(view.getId() == R.id.feed_title) {
        TextView textView = (TextView) view;
        String feedTitle = cursor.getString( cursor.getColumnIndex("name"));
        textView.setText(feedTitle);
      }
      else
        if (view.getId() == R.id.feed_last_updated){
          TextView textView = (TextView) view;
          long feedId = cursor.getLong(cursor.getColumnIndex("_id"));
          // Rows with id 0 or below get no last-updated line. Other code treats id 0 as the entry
          // for all feeds.
          if(feedId <= 0){
            textView.setText("");
            textView.setVisibility(View.GONE);
          }
          else{
            textView.setVisibility(View.VISIBLE);
            //Last updated
            String lastUpdated = getString(R.string.last_updated) + ": ";

            String latestPubdate = cursor.getString(
                cursor.getColumnIndex("latest_pubdate"));
            // With no pubdate only the "Last updated: " label shows. If parsing fails, the error
            // is logged and the raw stored string is appended unchanged.
            if (latestPubdate != null) {
              try {
                Date d = df.parse(latestPubdate);
                latestPubdate = dateTimeShortFormat.format(d);
              } catch (ParseException e) {
                Log.e("DATE PARSING", "Error parsing date..");
              }

              lastUpdated += latestPubdate;
            }
            textView.setText(lastUpdated);
          }
          // Returning true stops the adapter from overwriting the composed text with the raw
          // column value.
          return true;
        }
      else{
        // Views other than the title and last-updated, such as the unread count, fall back to the
        // default binding.
        return false;
      }
      return false;
    }
  }

  /**
   * Set the long-click listener for the rss feeds list
   */
  private void setLongclickListener(){

    getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long feedId) {
        // The header reports id -1; returning true consumes the long click without opening the
        // sheet.
        if(feedId == -1){
          return true;
        }
        View contentView = getLayoutInflater().inflate(R.layout.bottom_sheet_feed_longclick, null);
        final BottomSheetDialog dialog = new BottomSheetDialog(getActivity());
        dialog.setContentView(contentView);
        final TextView deleteFeed = contentView.findViewById(R.id.delete_feed);
        final TextView editFeed = contentView.findViewById(R.id.edit_feed);
        final TextView markAllRead = contentView.findViewById(R.id.mark_all_read);
        final TextView markAllUnread = contentView.findViewById(R.id.mark_all_unread);
        final TextView deleteAllArticles = contentView.findViewById(R.id.delete_all_articles);

        // The dark theme swaps each action to its dark-mode icon, with no drawable on the top,
        // right or bottom.
        if(ThemeUtils.isDarkTheme()){
          deleteFeed.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_delete_dark_mode,0, 0, 0);
          editFeed.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_edit_dark_mode,0, 0, 0);
          markAllRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_mark_read_all_dark_mode,0, 0, 0);
          markAllUnread.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_mark_all_unread_dark_mode,0, 0, 0);
          deleteAllArticles.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_delete_all_dark_mode,0, 0, 0);
        }

        // The id-0 entry cannot be deleted or edited, but the mark-read, mark-unread and
        // delete-articles actions stay visible for it.
        if (feedId == 0) {
          deleteFeed.setVisibility(View.GONE);
          editFeed.setVisibility(View.GONE);
        }
        deleteFeed.setOnClickListener(v -> {
          deleteDialog(feedId);
          dialog.dismiss();
        });
        editFeed.setOnClickListener(v -> {
          Intent intent = new Intent(getActivity(), EditFeedActivity.class);
          intent.putExtra("_id", feedId);
          startActivity(intent);
          dialog.dismiss();
        });

        markAllRead.setOnClickListener(v -> {
          // The arguments are boxed as Boolean and Long with a null item id. DbUpdateFeedReadTask
          // casts them by position outside its try block, so the types must stay in this order.
          new DbUpdateFeedReadTask().execute(true, feedId, null);
          dialog.dismiss();
        });

        markAllUnread.setOnClickListener(v -> {
          new DbUpdateFeedReadTask().execute(false, feedId, null);
          dialog.dismiss();
        });

        deleteAllArticles.setOnClickListener(v -> {
          // For the id-0 entry this goes on to delete articles with no feed filter.
          deleteAllArticlesDialog(feedId);
          dialog.dismiss();
        });

        dialog.show();
        return true;
      }
    });
  }

  /**
   * Dialog for deleting rss feed
   */
  private void deleteDialog(final long id) {
    AlertDialog diaBox = new AlertDialog.Builder(getActivity()).create();
    diaBox.setMessage(getString(R.string.delete_feed) +"?");

    diaBox.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.yes), new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        // The delete runs in the background, while the start-with preference is reset at once
        // without waiting for the result. If the deleted feed was the start feed, the preference
        // becomes 0 and the host is told to show entry 0 as a non-feed.
        new DbDeleteFeedAndItemsTask().execute(id);
        if( PreferenceHandler.getStartWithFeedFromPref(null, getActivity()) == id) {
          PreferenceHandler.setStartWithFeedPref(null, getActivity(), 0L);
          mCallbacks.onFeedItemSelected(0, false);
        }
      }
    });
    diaBox.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.no), new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
      }
    });
    diaBox.show();
  }
  private class DbDeleteFeedAndItemsTask extends AsyncTask<Long, Integer, String> {

    @Override
    protected String doInBackground(Long... params) {
      // The feed row is deleted by its id appended to the URI, then its items by feed_id. These
      // are two separate calls, so if the second throws, the first has already taken effect and
      // "ERROR" is returned.
      try{
        long id = params[0];
        String feedId = String.valueOf(id);
        Uri uri = Uri.withAppendedPath(MyContentProvider.CONTENT_URI_RSS_FEED, feedId);
        getActivity().getContentResolver().delete(uri, null, null);

        getActivity().getContentResolver().delete(MyContentProvider.CONTENT_URI_RSS_ITEM,
            "feed_id = ?", new String[]{feedId});
        return "OK";
      }
      catch (Exception e){
        return "ERROR";
      }
    }

    @Override
    protected void onPostExecute(String result) {
      super.onPostExecute(result);
      // Only "ERROR" gives feedback, as a short toast; success is silent.
      if(result.equals("ERROR")){
        Toast.makeText(getActivity(), R.string.failed_delete_feed, Toast.LENGTH_SHORT).show();
      }
    }
  }


  /**
   * Dialog for deleting all articles for one feed, or for all feeds if id is 0
   */
  private void deleteAllArticlesDialog(final long id) {
    AlertDialog diaBox = new AlertDialog.Builder(getActivity()).create();
    diaBox.setMessage(getString(R.string.delete_articles) +"?");

    diaBox.setButton(AlertDialog.BUTTON_POSITIVE, getActivity().getString(android.R.string.yes), new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        if(id == 0){
          // No selection is passed, so no feed filter is applied to the item delete.
          new DbDeleteTask().execute(MyContentProvider.CONTENT_URI_RSS_ITEM, null, null);
        }
        else{
          // The feed id is bound as a selection argument rather than joined into the selection
          // string.
          new DbDeleteTask().execute(MyContentProvider.CONTENT_URI_RSS_ITEM,
              "feed_id = ?", new String[]{String.valueOf(id)});
        }
      }
    });
    diaBox.setButton(AlertDialog.BUTTON_NEGATIVE, getActivity().getString(android.R.string.no), new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
      }
    });
    diaBox.show();
  }

  /**
   * Delete Db Item
   */
  private class DbDeleteTask extends AsyncTask<Object, Integer, String> {

    @Override
    protected String doInBackground(Object... params) {
      try{
        // The parameters are the URI, the selection and the selection args, in that order. The
        // casts are inside the try block, so wrong types also end as "ERROR" and a toast.
        Uri contentUri = (Uri)params[0];
        String selection = (String)params[1];
        String[] selectionArgs = (String[])params[2];
        getActivity().getContentResolver().delete(contentUri,selection, selectionArgs);
        return "OK";
      }
      catch (Exception e){
        return "ERROR";
      }
    }

    @Override
    protected void onPostExecute(String result) {
      super.onPostExecute(result);
      if(result.equals("ERROR")){
        Toast.makeText(getActivity(), R.string.failed_delete, Toast.LENGTH_SHORT).show();
      }
    }
  }

  /**
   * Mark all articles of a feed Read / Unread
   */
  private class DbUpdateFeedReadTask extends AsyncTask<Object, Object, Boolean[]> {

    @Override
    protected Boolean[] doInBackground(Object... params) {
      // These casts come before the try block, so an argument of the wrong type throws instead of
      // producing the failure toast.
      boolean markAsRead = (boolean)params[0]; //true == mark as read
      long feedId = (long)params[1];
      String rssItemId = (String)params[2];

      try{
        RssItemDb.updateFeedRead(getActivity(), markAsRead, feedId, rssItemId, null);
        // Element 0 is the success flag and element 1 echoes the requested mode, which
        // onPostExecute uses to choose the message.
        return new Boolean[]{true, markAsRead};
      }
      catch (Exception ignored){
        return new Boolean[]{false, markAsRead};
      }
    }

    @Override
    protected void onPostExecute(Boolean[] results) {
      super.onPostExecute(results);

      // Only failures show a toast. For example, a failed mark-unread returns {false, false}, and
      // the toast uses failed_mark_unread.
      if(!results[0]){
        //Something went wrong
        String markReadErrorText;
        if(results[1]){
          markReadErrorText = getString(R.string.failed_mark_read);
        }
        else{
          markReadErrorText = getString(R.string.failed_mark_unread);
        }
        Toast.makeText(getActivity(), markReadErrorText, Toast.LENGTH_SHORT).show();
      }

    }
  }
}
