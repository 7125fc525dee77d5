/*
 * Shows a list of RSS articles for one feed, for all feeds or for starred articles only, read
 * through a CursorLoader from the content provider and drawn row by row by a custom view binder.
 * onCreateLoader builds the SQL selection from the feed id, the show-read preference, the moment
 * held in mReadDate and the search text. That same selection, its arguments and the sort order go
 * to DetailActivity when a row is clicked. Long clicks, swipes, the footer and the menu mark or
 * delete articles, either directly through the content resolver or in small AsyncTasks, and the
 * list then reloads through the loader. A sync runs as a service, and a broadcast receiver,
 * registered in onResume and removed in onPause, turns the refresh spinner on or off.
 */
package com.obvovia.rss.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.obvovia.rss.reader.cursor.SwipeToDeleteCursorWrapper;
import com.obvovia.rss.reader.db.MyContentProvider;
import com.obvovia.rss.reader.db.RssFeedDb;
import com.obvovia.rss.reader.db.RssItemDb;
import com.obvovia.rss.reader.rss.domain.RssFeed;
import com.obvovia.rss.reader.service.RssSync;
import com.obvovia.rss.reader.service.alarmmanager.RssSyncService;
import com.obvovia.rss.reader.swipedismiss.SwipeDismissListViewTouchListener;
import com.obvovia.rss.reader.theme.ThemeUtils;
import com.obvovia.rss.reader.util.HtmlUtils;
import com.news.mma.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MainFragment extends ListFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, SwipeRefreshLayout.OnRefreshListener,
		AbsListView.OnScrollListener, SearchView.OnQueryTextListener {

	/**
	 * Bundle key for the checked list row, written only when a row is activated and read back in
	 * onViewCreated.
	 */
	private static final String STATE_ACTIVATED_POSITION = "activated_position";

	/**
	 * The single loader id; onCreateLoader builds a loader only for this id and returns null for
	 * any other.
	 */
	private static final int URL_LOADER = 0;

	/**
	 * Millisecond timestamp format used to build the cutoff passed to mark-all-read for the
	 * one-day and seven-day options.
	 */
	public static SimpleDateFormat sdf = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);

	/**
	 * Cutoff for the unread-only filter: rows marked read after this moment still match, so
	 * articles read while the list is open stay visible until the next mark-all-read resets it.
	 */
	private Date mReadDate;
	/**
	 * -1 means starred articles, 0 means all feeds, and any other value is a feed row id; it stays
	 * 0 when the arguments carry no "_id".
	 */
	private long mFeedId;
	private TextView mEmptyListView;
	private SimpleCursorAdapter mAdapter;
	private SwipeDismissListViewTouchListener mTouchListener;

	private boolean mShowImages;
	private boolean mShowTitleOnly;
	private DisplayImageOptions mOptions;
	private View mFooter;
	private ImageLoader mImageLoader = ImageLoader.getInstance();
	/**
	 * Checked row position, or INVALID_POSITION when none, kept so it survives a configuration
	 * change.
	 */
	private int mActivatedPosition = ListView.INVALID_POSITION;
	private CustomSwipeToRefresh mSwipeLayout;
	private SearchView mSearchView;
	/**
	 * Current search text, or null when the search box is empty; it adds LIKE clauses to the query
	 * and is also passed to updateFeedRead.
	 */
	private String mCursorFilter;

	/**
	 * Last selection built by onCreateLoader, kept with mSelectionArgs so a click can hand the
	 * same query to DetailActivity.
	 */
	private String mSelection;

	/**
	 * Newest first with _id breaking ties; the LIMIT is appended to the ORDER BY text, so the
	 * loader returns at most 500 rows.
	 */
	private String mSort = "pub_date DESC, _id ASC LIMIT 500";
	private String[] mSelectionArgs;

	public MainFragment() {
	}

	/**
	 * Runs the setup steps in order: the footer is added before setAdapter, which older ListView
	 * versions require, the adapter starts with no cursor until the loader delivers one, and
	 * mTouchListener is created before the scroll listener, which uses it, is attached.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setLongclickListener();

		setupFooter();

		// Each cursor column here pairs by index with a view id in uiBindTo; CustomViewBinder
		// handles title, date, image and star, and feed_name falls through to the adapter's
		// default text binding.
		String[] uiBindFrom = { "title", "pub_date",
				"feed_name", "starred", "image" };
		int[] uiBindTo = { R.id.rss_item_title, R.id.rss_item_date,
				R.id.rss_item_feed, R.id.rss_item_starred, R.id.rss_item_image };

		mAdapter = new SimpleCursorAdapter(getActivity(),
				R.layout.main_fragment_item_list, null, uiBindFrom, uiBindTo,
				0);

		mAdapter.setViewBinder(new CustomViewBinder());
		getListView().setAdapter(mAdapter);

		setSwipeToDismiss();

		getLoaderManager().initLoader(URL_LOADER, null, this);

		getListView().setOnScrollListener(this);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results from the detail screen are handled; other request codes are ignored.
		if (requestCode == DetailActivity.REQUEST_CODE) {
			// Refresh favorite and read status when returning from the detail view
			getActivity().getContentResolver().notifyChange(
					MyContentProvider.CONTENT_URI_RSS_ITEM, null);
			// Also notifies the feed-with-unread URI so that any view showing unread counts per
			// feed reloads.
			getActivity()
					.getContentResolver()
					.notifyChange(
							MyContentProvider.CONTENT_URI_RSS_FEED_WITH_UNREAD,
							null);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Bundle
		Bundle args = getArguments();
		// getArguments is expected to be non-null, as newInstance always sets it.
		if (args.containsKey("_id")) {
			mFeedId = args.getLong("_id");
		}

		setHasOptionsMenu(true);

		// Starts the read cutoff at creation time, so only articles read during this screen's life
		// stay listed when read articles are hidden.
		mReadDate = new Date();

		// Settings
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		mShowImages = PreferenceHandler.isShowImagesInListSet(settings, getActivity());
		mShowTitleOnly = PreferenceHandler.showTitleOnly(settings, getActivity());
	}

	/**
	 * Builds the query from mFeedId, the show-read preference and the search text. For example,
	 * feed 5 with read articles hidden and search "foo" gives "feed_id = ? and (read = 0 or (read
	 * = 1 and read_updated_date > ?)) AND (description like ? OR title like ?)" with arguments
	 * "5", the formatted mReadDate, "%foo%" and "%foo%".
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader cursorLoader = null;

		if (id == URL_LOADER) {
			boolean showReadSet = PreferenceHandler.isShowReadSet(null, getActivity());

			List<String> uriList = new ArrayList<String>();
			mSelection = null;

			// The base clause is always non-null after this chain, so the string appends below
			// never start from null.
			if (mFeedId == -1) {
				mSelection = "starred = ?";
				uriList.add(String.valueOf(1));
			} else if (mFeedId == 0) {
				mSelection = "1 = 1";
			} else {
				mSelection = "feed_id = ?";
				uriList.add(String.valueOf(mFeedId));
			}

			// The starred view ignores the show-read preference and always lists read starred
			// articles.
			if (showReadSet == false && mFeedId != -1) {
				mSelection = (mSelection != null) ? mSelection + " and " : "";
				mSelection += "(read = 0";
				mSelection += " or (read = 1";
				mSelection += " and read_updated_date > ?))";
				uriList.add(RssItemDb.sdf.format(mReadDate));
			}

			// The same wildcard pattern is added twice because the clause has two placeholders,
			// one for description and one for title.
			if (mCursorFilter != null && mCursorFilter.length() > 0) {
				mSelection += " AND (description like ? OR title like ?)";

				uriList.add("%" + mCursorFilter + "%"); // description filter
				uriList.add("%" + mCursorFilter + "%"); // title filter
			}

			// Only the all-feeds view, with read articles shown and no search, reaches the else
			// branch; "1 = 1" is then dropped and the query has no WHERE clause at all.
			if (uriList.size() > 0) {
				mSelectionArgs = uriList.toArray(new String[uriList.size()]);
			} else {
				mSelection = null;
				mSelectionArgs = null;
			}

			cursorLoader = new CursorLoader(getActivity(),
					MyContentProvider.CONTENT_URI_RSS_ITEM, null, mSelection,
					mSelectionArgs, mSort);
		}
		return cursorLoader;
	}

	/**
	 * Expects R.id.action_search to be in the menu already, with a SearchView as its action view;
	 * the early return skips setup while the fragment is detached.
	 */
	@Override
	public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
		if (!isAdded()) {
			return;
		}
		MenuItem menuItem = menu.findItem(R.id.action_search);
		mSearchView = (SearchView) menuItem.getActionView();
		mSearchView.setQueryHint(getResources().getString(R.string.search));
		mSearchView.setIconifiedByDefault(true);
		mSearchView.setOnQueryTextListener(this);
		mSearchView.setMaxWidth(Integer.MAX_VALUE);

		// While the search field is expanded, the show-read and mark-all-read items are hidden,
		// and collapsing the field brings them back; returning true lets the expand or collapse go
		// ahead.
		menuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				menu.findItem(R.id.menu_show_read).setVisible(true);
				menu.findItem(R.id.menu_mark_all_read).setVisible(true);
				return true;
			}

			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				menu.findItem(R.id.menu_show_read).setVisible(false);
				menu.findItem(R.id.menu_mark_all_read).setVisible(false);
				return true;
			}
		});

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View rootView = inflater.inflate(R.layout.main_fragment, container,
				false);

		mEmptyListView = rootView.findViewById(R.id.empty_list);

		// Images are cached in memory and on disk and decoded as RGB_565, which uses two bytes per
		// pixel instead of four. IN_SAMPLE_INT scales large images down by whole-number factors,
		// and the reset clears a recycled row's old image before the new one loads.
		mOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.resetViewBeforeLoading(true).build();

		// The refresh spinner is shared by the swipe gesture, the refresh menu item, onResume and
		// the sync broadcast receiver.
		mSwipeLayout = rootView
				.findViewById(R.id.swipe_container);
		mSwipeLayout.setOnRefreshListener(this);
		mSwipeLayout.setColorSchemeResources(R.color.primaryColor);

		// Push the progress spinner down by 24dp
		mSwipeLayout.setProgressViewOffset(
				false, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						24, getResources().getDisplayMetrics()));

		return rootView;
	}

	@Override
	public void onListItemClick(ListView listView, View v, int position,
	                            long id) {
		super.onListItemClick(listView, v, position, id);

		// The adapter returns its cursor already moved to the clicked row, so _id is read from
		// that row.
		Cursor cursor = (Cursor) mAdapter.getItem(position);
		long itemId = cursor.getLong(cursor.getColumnIndex("_id"));

		// The extras carry the selection, arguments, sort and position that built this list, so
		// the detail screen can run the same query.
		Intent intent = new Intent(getActivity(), DetailActivity.class);
		intent.putExtra("_id", itemId);
		intent.putExtra("selection", mSelection);
		intent.putExtra("selectionArgs", mSelectionArgs);
		intent.putExtra("sort", mSort);
		intent.putExtra("position", position);
		// The request code is matched in onActivityResult to refresh star and read state when the
		// detail view closes.
		startActivityForResult(intent, DetailActivity.REQUEST_CODE);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// changeCursor closes the previous cursor; the empty view is shown only when the new
		// cursor has no rows.
		mAdapter.changeCursor(data);

		mEmptyListView
				.setVisibility((mAdapter.isEmpty()) ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the cursor so the adapter holds nothing that the loader is about to close.
		mAdapter.changeCursor(null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.actionbar_refresh) {
			syncRss();
		} else if (item.getItemId() == R.id.menu_show_read) {
			// Toggle show read or not
			boolean showRead = !PreferenceHandler.isShowReadSet(null, getActivity());
			PreferenceHandler.setShowReadInPref(null, getActivity(), showRead);

			int toastMessage;
			if (showRead) {
				item.setIcon(R.drawable.ic_radio_button_on_white_24dp);
				toastMessage = R.string.show_all_articles;
			} else {
				item.setIcon(R.drawable.ic_radio_button_off_white_24dp);
				toastMessage = R.string.unread_articles_only;
			}

			item.setTitle(toastMessage);

			Toast.makeText(getActivity(), toastMessage, Toast.LENGTH_SHORT).show();

			// The restart rebuilds the selection with or without the read clause.
			getLoaderManager().restartLoader(URL_LOADER, null, MainFragment.this);
		} else if (item.getItemId() == R.id.menu_mark_all_read) {
			markAllRead();
		} else if (item.getItemId() == R.id.menu_clear_cache) {
			clearCacheDialog();
		}

		// Each handled item still falls through to the superclass, whose result is returned.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Matches the registration in onResume, so the receiver is only active while the fragment
		// is resumed.
		getActivity().unregisterReceiver(receiver);
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		// Called when the action bar search text has changed
		mCursorFilter = (!TextUtils.isEmpty(newText)) ? newText
				: null;
		restartLoader();
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// Called when the action bar search text has been submitted
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			// Only hides the keyboard; the filtering itself already happened in onQueryTextChange.
			imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
		}
		return false; // False if the SearchView should perform the default action of showing any suggestions if available
	}

	@Override
	public void onRefresh() {
		syncRss();
	}

	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		// Receives sync start and finish broadcasts from RssSync while the fragment is resumed.
		getActivity().registerReceiver(receiver,
				new IntentFilter(RssSync.NOTIFICATION));

		// Read refresh from settings
		if (mSwipeLayout != null) {
			// The refresh preference is set to true by syncRss, so a sync started before the
			// fragment was paused shows its spinner again here.
			if (PreferenceHandler.isRefreshSet(settings, getActivity())) {
				if (!mSwipeLayout.isRefreshing()) {
					// Start refresh progress spinner
					mSwipeLayout.setRefreshing(true);
				}
			} else {
				if (mSwipeLayout.isRefreshing()) {
					mSwipeLayout.setRefreshing(false);
				}
			}
		}

		// Read swipe to dismiss setting, same touch listener for remove/mark read
		if (PreferenceHandler.getSwipeActionFromPref(settings, getActivity()) == -1) {
			getListView().setOnTouchListener(null);
		} else {
			getListView().setOnTouchListener(mTouchListener);

			if (PreferenceHandler.getSwipeActionFromPref(settings, getActivity()) == 1) {
				mTouchListener.mRemoveView = true;
			} else if (PreferenceHandler.getSwipeActionFromPref(settings, getActivity()) == 2) {
				mTouchListener.mRemoveView = false;
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (mActivatedPosition != ListView.INVALID_POSITION) {
			outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
		}
	}

	/**
	 * The footer that offers mark-all-read appears only while more than one item is visible.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
	                     int visibleItemCount, int totalItemCount) {
		if (mFooter == null) {
			return;
		}
		mFooter.setVisibility((visibleItemCount > 1) ? View.VISIBLE : View.GONE);
	}

	/**
	 * Swiping is disabled while the user drags the list to scroll, so a vertical scroll is not
	 * read as a dismiss; it needs mTouchListener, which onActivityCreated creates.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		mTouchListener.setEnabled(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Restore the previously activated position.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
			setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
		}
	}

	/**
	 * Factory that stores the feed id (-1 starred, 0 all, or a feed row id) in the arguments that
	 * onCreate reads.
	 */
	static MainFragment newInstance(long feedId) {
		MainFragment f = new MainFragment();

		// Supply the feed id as an argument.
		Bundle args = new Bundle();
		args.putLong("_id", feedId);
		f.setArguments(args);

		return f;
	}

	/**
	 * Asks before clearing both the memory and the disk cache of the shared image loader; the no
	 * button only closes the dialog.
	 */
	private void clearCacheDialog() {
		AlertDialog diaBox = new AlertDialog.Builder(getActivity()).create();

		diaBox.setMessage(getString(R.string.clear_cache) + "?");

		diaBox.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ImageLoader.getInstance().clearMemoryCache();
						ImageLoader.getInstance().clearDiskCache();
					}
				});

		diaBox.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		diaBox.show();
	}

	/**
	 * Deletes in the background with the same scope as the current view: all articles, starred
	 * ones only, or one feed's articles.
	 */
	private void deleteDialog() {
		AlertDialog diaBox = new AlertDialog.Builder(getActivity()).create();

		diaBox.setMessage(getString(R.string.delete_all_articles) + "?");

		diaBox.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// A null selection and null arguments delete every row of the item table.
						if (mFeedId == 0) {
							new DbDeleteTask().execute(
									MyContentProvider.CONTENT_URI_RSS_ITEM, null,
									null);
						} else if (mFeedId == -1) {
							new DbDeleteTask().execute(
									MyContentProvider.CONTENT_URI_RSS_ITEM,
									"starred = ?",
									new String[] { String.valueOf(1) });
						} else {
							new DbDeleteTask().execute(
									MyContentProvider.CONTENT_URI_RSS_ITEM,
									"feed_id = ?",
									new String[] { String.valueOf(mFeedId) });
						}
					}
				});
		diaBox.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		diaBox.show();
	}

	// Mark all read
	private void markAllRead() {
		// When the confirm preference is off, everything is marked read at once without offering
		// the age options.
		boolean markAllReadConfirmDialogEnabled = PreferenceHandler
				.isMarkAllReadConfirmDialogEnabled(null, getActivity());

		if (markAllReadConfirmDialogEnabled) {
			View bottomSheetMarkAllRead = getLayoutInflater().inflate(R.layout.bottom_sheet_mark_all_read, null);
			final BottomSheetDialog bottomSheet = new BottomSheetDialog(getActivity());
			bottomSheet.setContentView(bottomSheetMarkAllRead);

			TextView markAll = bottomSheetMarkAllRead.findViewById(R.id.all_articles);
			TextView oneDayOld = bottomSheetMarkAllRead.findViewById(R.id.older_than_one_day);
			TextView sevenDaysOld = bottomSheetMarkAllRead.findViewById(R.id.older_than_one_week);

			if (ThemeUtils.isDarkTheme()) {
				markAll.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_mark_read_all_dark_mode, 0, 0, 0);
				oneDayOld.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_1d_dark_mode, 0, 0, 0);
				sevenDaysOld.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_7d_dark_mode, 0, 0, 0);
			}

			// A null cutoff passed to the update task means no age limit, so every matching
			// article is marked read.
			markAll.setOnClickListener(v -> {
				markAllReadAndGotoNextFeed(null);
				bottomSheet.dismiss();
			});

			// The cutoff is one day before now, in the millisecond format of sdf; the seven-day
			// option below differs only in subtracting seven days.
			oneDayOld.setOnClickListener(v -> {
				Calendar cal = Calendar.getInstance(Locale.ENGLISH);
				cal.setTime(new Date());
				cal.add(Calendar.DATE, -1);
				markAllReadAndGotoNextFeed(sdf.format(cal.getTime()));
				bottomSheet.dismiss();
			});

			sevenDaysOld.setOnClickListener(v -> {
				Calendar cal = Calendar.getInstance(Locale.ENGLISH);
				cal.setTime(new Date());
				cal.add(Calendar.DATE, -7);
				markAllReadAndGotoNextFeed(sdf.format(cal.getTime()));
				bottomSheet.dismiss();
			});

			bottomSheet.show();
		} else {
			// All articles, no question
			markAllReadAndGotoNextFeed(null);
		}

	}

	/**
	 * Passes its arguments as strings to DbUpdateFeedReadTask, in this order: mark read, cutoff or
	 * null, and whether to jump to the next feed with unread articles.
	 */
	private void markAllReadAndGotoNextFeed(String olderThanDate) {
		new DbUpdateFeedReadTask().execute(
				"true", olderThanDate,
				Boolean.toString(PreferenceHandler.showNextFeed(null, getActivity())));
	}

	/**
	 * The null check and the jump to the top come before the reload, so new results show from the
	 * first row.
	 */
	private void restartLoader() {
		// Move to first position and Restart a loader for this fragment
		if (getListView() != null) {
			getListView().setSelection(0);
		}
		getLoaderManager().restartLoader(URL_LOADER, null, this);
	}

	/**
	 * INVALID_POSITION unchecks the previously checked row; any other value checks the given row.
	 */
	private void setActivatedPosition(int position) {
		if (position == ListView.INVALID_POSITION) {
			getListView().setItemChecked(mActivatedPosition, false);
		} else {
			getListView().setItemChecked(position, true);
		}
		mActivatedPosition = position;
	}

	private void setLongclickListener() {
		// The lambda's id is the row's _id from the cursor adapter; returning true consumes the
		// long press so no normal click follows.
		getListView().setOnItemLongClickListener((adapterView, view, position, id) -> {
			Cursor cursor = (Cursor) mAdapter.getItem(position);
			int read = cursor.getInt(cursor.getColumnIndex("read"));
			String pubDate = cursor.getString(cursor.getColumnIndex("pub_date"));

			View bottomSheetArticleLongclick = getLayoutInflater().inflate(R.layout.bottom_sheet_article_longclick, null);
			final BottomSheetDialog bottomSheet = new BottomSheetDialog(getActivity());
			bottomSheet.setContentView(bottomSheetArticleLongclick);

			TextView markRead = bottomSheetArticleLongclick.findViewById(R.id.mark_read);
			TextView markReadUntilHere = bottomSheetArticleLongclick.findViewById(R.id.mark_read_until_here);
			TextView delete = bottomSheetArticleLongclick.findViewById(R.id.delete);
			TextView deleteUntilHere = bottomSheetArticleLongclick.findViewById(R.id.delete_until_here);
			TextView deleteAllArticles = bottomSheetArticleLongclick.findViewById(R.id.delete_all_articles);

			if (ThemeUtils.isDarkTheme()) {
				markRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_check_dark_mode, 0, 0, 0);
				markReadUntilHere.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_arrow_down_dark_mode, 0, 0, 0);
				delete.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_delete_dark_mode, 0, 0, 0);
				deleteUntilHere.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_delete_until_here_dark_mode, 0, 0, 0);
				deleteAllArticles.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_delete_all_dark_mode, 0, 0, 0);
			}

			// For an article already read, the first option becomes mark unread, and the click
			// below writes the opposite of the current state.
			if (read == 1) {
				markRead.setText(getString(R.string.mark_unread));
			}

			// The until-here options are hidden in the starred view, since they select by feed and
			// publication date.
			if (mFeedId == -1) {
				markReadUntilHere.setVisibility(View.GONE);
				deleteUntilHere.setVisibility(View.GONE);
			}

			markRead.setOnClickListener(v -> {
				// Mark read/unread single
				RssItemDb.updateRead(getActivity(), id, read != 1);
				bottomSheet.dismiss();
			});

			markReadUntilHere.setOnClickListener(v -> {
				// Update feed, this position and older as read
				new DbUpdateFeedReadTask().execute("true", pubDate, "false");
				bottomSheet.dismiss();
			});

			// Delete it
			delete.setOnClickListener(v -> {
				// Delete single
				Uri uri = Uri.withAppendedPath(
						MyContentProvider.CONTENT_URI_RSS_ITEM, String.valueOf(id));
				// A single-row delete by URI, run directly on the main thread, unlike the bulk
				// deletes.
				getActivity().getContentResolver().delete(uri, null, null);
				bottomSheet.dismiss();
			});

			deleteUntilHere.setOnClickListener(v -> {
				// Delete this and older
				List<String> selectionArgs = new ArrayList<String>();
				String selection = "";

				// Feed
				if (mFeedId != 0) {
					selection += "feed_id = ? and ";
					selectionArgs.add(String.valueOf(mFeedId));
				}

				if (pubDate != null) {
					selection += "pub_date <= ?";
					selectionArgs.add(pubDate);
				}

				String[] strings = selectionArgs.toArray(new String[selectionArgs.size()]);

				new DbDeleteTask().execute(MyContentProvider.CONTENT_URI_RSS_ITEM, selection, strings);

				bottomSheet.dismiss();
			});

			deleteAllArticles.setOnClickListener(v -> {
				deleteDialog();
				bottomSheet.dismiss();
			});

			bottomSheet.show();
			return true;
		});
	}

	// Swipe a list item to delete it or mark it as read
	private void setSwipeToDismiss() {
		// The listener is created once here; onResume attaches or detaches it and sets mRemoveView
		// from the swipe preference.
		mTouchListener = new SwipeDismissListViewTouchListener(getListView(), false,
				new SwipeDismissListViewTouchListener.DismissCallbacks() {
					@Override
					public boolean canDismiss(int position) {
						return true;
					}

					@Override
					public void onDismiss(ListView listView, int[] reverseSortedPositions) {
						// Positions arrive in descending order, and the swipe preference is read
						// again for each position, so a change in settings applies to the next
						// swipe.
						for (int position : reverseSortedPositions) {
							// The id is read before any cursor swap, so it belongs to the swiped
							// row.
							long itemId = mAdapter.getItemId(position);

							int swipeAction = PreferenceHandler.getSwipeActionFromPref(
									null, getActivity());
							if (swipeAction == 1) {
								// Hide the row at once, then delete the item; swapping keeps the
								// loader's cursor open and watched until the list reloads
								SwipeToDeleteCursorWrapper mCursorWrapperSwipe = new SwipeToDeleteCursorWrapper(
										mAdapter.getCursor(), position);
								mAdapter.swapCursor(mCursorWrapperSwipe);

								Uri uri = Uri.withAppendedPath(
										MyContentProvider.CONTENT_URI_RSS_ITEM,
										String.valueOf(itemId));
								getActivity().getContentResolver().delete(uri, null, null);
							} else if (swipeAction == 2) {
								RssItemDb.updateRead(getActivity(), itemId, true);
							}
						}
					}
				});
	}

	/**
	 * The footer is added as a non-selectable view with no data, and a tap on it runs the same
	 * mark-all-read flow as the menu item.
	 */
	private void setupFooter() {
		mFooter = getActivity().getLayoutInflater().inflate(
				R.layout.main_fragment_listview_footer, null);
		getListView().addFooterView(mFooter, null, false);
		getListView().setFooterDividersEnabled(false);

		mFooter.setOnClickListener(new View.OnClickListener() {
			// Mark all read
			@Override
			public void onClick(View view) {
				MainFragment.this.markAllRead();
			}
		});
	}

	/**
	 * Shows the spinner, records in preferences that a refresh is running so onResume can restore
	 * the spinner, and starts the sync service; the receiver turns the spinner off when the result
	 * arrives.
	 */
	private void syncRss() {
		// Show refresh progress spinner
		if (!mSwipeLayout.isRefreshing()) {
			mSwipeLayout.setRefreshing(true);
		}

		// Set refresh start to pref
		PreferenceHandler.setRefreshInPref(null, getActivity(), true);

		// Start the sync service
		Intent intent = new Intent(getActivity(), RssSyncService.class);
		getActivity().startService(intent);
	}

	/**
	 * Binds the title, date, image and star views itself and returns false for any other view, so
	 * the adapter binds those normally.
	 */
	private class CustomViewBinder implements SimpleCursorAdapter.ViewBinder {
		/**
		 * Parses the stored pub_date up to whole seconds; SimpleDateFormat.parse ignores any extra
		 * text after that, such as milliseconds.
		 */
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		DateFormat dateTimeShortFormat = new SimpleDateFormat("dd MMM, HH:mm", Locale.ENGLISH);

		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			if (view.getId() == R.id.rss_item_title) {
				TextView titleTextView = (TextView) view;
				String title = cursor.getString(cursor.getColumnIndex("title"));

				if (title == null) {
					title = "";
				}

				// The title length is taken before the description is appended, so the bold and
				// colour spans cover only the title.
				int titleLength = title.length();

				// Fall back to content when there is no description
				String description = cursor.getString(cursor.getColumnIndex("description"));
				if (description == null || description.isEmpty()) {
					description = cursor.getString(cursor.getColumnIndex("content"));
				}

				SpannableString titleSpan = null;
				// In title-only mode the span holds just the title; otherwise it holds "title -
				// description", where the description falls back to the content column.
				if (mShowTitleOnly) {
					titleSpan = new SpannableString(title);
				} else {
					if (description != null) {
						// Remove images, iframe etc to avoid problems
						description = HtmlUtils.stripUnhandledTags(HtmlUtils.stripTags(description));

						// Limit the description to 500 chars
						int numChars = description.length() <= 500 ? description.length() : 500;
						description = description.substring(0, numChars);
						description = Html.fromHtml(description).toString();
					} else {
						description = "";
					}

					titleSpan = new SpannableString(title + " - " + description);
				}

				// Bold title
				titleSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, titleLength, 0);

				// Grey color on read articles
				int titleTextColor = ThemeUtils.getThemeColor(getActivity(),
						R.attr.textTitleColor);
				int color = (cursor.getInt(cursor.getColumnIndex("read")) > 0) ? Color.GRAY
						: titleTextColor;
				// For a title "News" the bold and colour spans cover indexes 0 to 4, and the grey
				// span below covers " - " and the description to the end.
				titleSpan.setSpan(new ForegroundColorSpan(color), 0, titleLength, 0);

				// Make descrip grey
				titleSpan.setSpan(new ForegroundColorSpan(Color.GRAY), titleLength,
						titleSpan.length(), 0);

				titleTextView.setText(titleSpan);

				return true;
			} else if (view.getId() == R.id.rss_item_date) {
				TextView dateTextView = (TextView) view;
				String pubDate = cursor.getString(cursor.getColumnIndex("pub_date"));

				// When the date does not parse, the raw stored string is shown; a null date leaves
				// the view's text as it was.
				if (pubDate != null) {
					try {
						Date date = df.parse(pubDate);
						pubDate = dateTimeShortFormat.format(date);
					} catch (ParseException e) {
						Log.e("DATE PARSING", "Error parsing date..");
					}

					dateTextView.setText(pubDate);
				}
				return true;
			} else if (view.getId() == R.id.rss_item_image) {
				final ImageView imageView = (ImageView) view;

				// The image view is always hidden first and shown only after a successful load, so
				// a recycled row never keeps the previous row's image.
				if (!mShowImages) {
					imageView.setVisibility(View.GONE);
					return true;
				}

				try {
					String imageUri = cursor.getString(cursor.getColumnIndex("image"));
					imageView.setVisibility(View.GONE);

					if (imageUri != null && !imageUri.isEmpty()) {

						// Take protocol and host from the article link if image src is relative
						if (!imageUri.startsWith("http")) {
							String link = cursor.getString(cursor.getColumnIndex("link"));

							URL url = new URL(link);
							String protocol = url.getProtocol();
							String host = url.getHost();

							imageUri = protocol + "://" + host + imageUri;
						}

						mImageLoader.displayImage(imageUri, imageView, mOptions,
								new SimpleImageLoadingListener() {
									// On error don't show image
									@Override
									public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
										imageView.setVisibility(View.GONE);
										super.onLoadingFailed(imageUri, view, failReason);
									}

									@Override
									public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
										// Hide images lower than 21 px
										if (loadedImage.getHeight() < 21) {
											imageView.setVisibility(View.GONE);
										} else {
											imageView.setVisibility(View.VISIBLE);
											super.onLoadingComplete(imageUri, view, loadedImage);
										}
									}
								});
					}
				} catch (Exception e) {
					imageView.setVisibility(View.GONE);
				}

				return true;
			} else if (view.getId() == R.id.rss_item_starred) {
				ImageView starView = (ImageView) view;

				int starredState = cursor.getInt(cursor.getColumnIndex("starred"));

				boolean starred = (starredState > 0) ? true : false;

				// Set starred or unstarred icon
				starView.setImageDrawable(ContextCompat.getDrawable(getActivity(),
						(starred) ? R.drawable.starred : R.drawable.unstarred));
				// The row id is stored as a String tag because the view is recycled and the
				// listener must read the id of the row currently bound.
				starView.setTag(String.valueOf(cursor.getLong(cursor.getColumnIndex("_id"))));

				// Re-queries the row and flips the stored starred value rather than the value
				// shown at binding time, then updates the provider.
				starView.setOnClickListener(v -> {
					// Toggle star
					String id = (String) v.getTag();

					Uri uri = Uri.withAppendedPath(MyContentProvider.CONTENT_URI_RSS_ITEM, id);
					Cursor cursor1 = getActivity().getContentResolver().query(uri, null, null, null, null);

					if (cursor1 != null) {
						if (cursor1.moveToFirst()) {
							int starredState1 = cursor1.getInt(cursor1.getColumnIndex("starred"));
							boolean starred1 = starredState1 > 0;
							ContentValues values = new ContentValues();
							values.put("starred", starred1 ? 0 : 1);
							getActivity().getContentResolver().update(uri, values, null, null);
						}
						cursor1.close();
					}
				});
				return true;
			}

			return false;
		}
	}

	/**
	 * Takes three parameters, the Uri, the selection String (may be null) and the String[]
	 * arguments (may be null), and reports a failure with a toast on the main thread.
	 */
	private class DbDeleteTask extends
			AsyncTask<Object, Integer, String> {
		@Override
		protected String doInBackground(Object... params) {
			String result;

			try {
				Uri uri = (Uri) params[0];
				String selection = (String) params[1];
				String[] selectionArgs = (String[]) params[2];

				// Any exception, including a bad cast of the parameters, turns into "ERROR"
				// instead of crashing the background thread.
				getActivity().getContentResolver().delete(uri, selection, selectionArgs);

				result = "OK";
			} catch (Exception e) {
				result = "ERROR";
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (result.equals("ERROR")) {
				Toast.makeText(getActivity(), R.string.failed_delete,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Marks the current view's articles read in the background and, if asked, finds the next feed
	 * by name that has unread articles. The result array holds whether the update succeeded and
	 * whether a next feed was found, and rssFeed carries that feed to onPostExecute.
	 */
	private class DbUpdateFeedReadTask extends
			AsyncTask<String, Integer, Boolean[]> {
		RssFeed rssFeed = null;

		@Override
		protected Boolean[] doInBackground(String... params) {
			boolean markRead;
			String olderThan;
			boolean showNextFeed;
			boolean feedHasUnreadArticles = false;

			try {
				markRead = params[0].equalsIgnoreCase("true");
				olderThan = params[1];

				// A null third parameter counts as false.
				showNextFeed = (params[2] != null && params[2].equalsIgnoreCase("true"));

				// Mark all read
				RssItemDb.updateFeedRead(getActivity(), markRead, mFeedId,
						olderThan, mCursorFilter);

				// Get next feed that has articles to read
				if (showNextFeed && mFeedId > 0) {
					Uri uri = Uri.withAppendedPath(
							MyContentProvider.CONTENT_URI_RSS_FEED,
							String.valueOf(mFeedId));

					String nameNow = null;
					Cursor cursor = getActivity().getContentResolver().query(uri,
							null, null, null, null);
					if (cursor != null) {
						if (cursor.moveToFirst()) {
							nameNow = cursor.getString(cursor
									.getColumnIndex("name"));
						}
						cursor.close();
					}

					if (nameNow != null) {
						// The unread column is a correlated subquery counting the feed's articles
						// with read = 0, so the selection can filter on unread > 0.
						String[] projection = {
								"_id",
								"url",
								"name",
								"latest_pubdate",
								"(select count(*) from rssitem i where i.feed_id = rssfeed._id and i.read = 0) as unread" };

						// The first feed after the current one by name, ties broken by _id, with
						// at least one unread article; the last feed by name finds none and stays
						// where it is.
						String strSelection = "name > ? AND unread > 0";
						String[] args = {nameNow};

						uri = MyContentProvider.CONTENT_URI_RSS_FEED;
						Cursor cursorFeed = getActivity().getContentResolver().query(
								uri, projection, strSelection, args,
								"name, _id LIMIT 1");

						if (cursorFeed != null) {
							if (cursorFeed.moveToFirst()) {
								rssFeed = RssFeedDb.cursorToRssFeed(cursorFeed);
								feedHasUnreadArticles = true;
							}

							cursorFeed.close();
						}
					}
				}
			} catch (Exception e) {
				// Any failure reports neither success nor a next feed, so onPostExecute reloads
				// the current feed and shows the failure toast.
				return new Boolean[] { false, false };
			}

			return new Boolean[] { true, feedHasUnreadArticles };
		}

		@Override
		protected void onPostExecute(Boolean[] result) {
			super.onPostExecute(result);

			// Resetting the cutoff before the reload lets articles just marked read drop out of
			// the unread-only list.
			mReadDate = new Date();

			// rssFeed is read only here, where result[1] is true and the lookup has set it.
			if (result[1]) {
				getActivity().setTitle(rssFeed.getName());
				// Switching mFeedId makes the restarted loader query the new feed, and the saved
				// preference records it as the last shown feed.
				mFeedId = rssFeed.getId();

				// Save pref to know which was the last feed.
				PreferenceHandler.setStartWithFeedPref(null, getActivity(),
						mFeedId);

				// Restart loader for new content
				MainFragment.this.restartLoader();
			} else {
				getLoaderManager().restartLoader(URL_LOADER, null,
						MainFragment.this);
			}

			if (!result[0]) {
				Toast.makeText(getActivity(), R.string.failed_mark_read,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Expects an int "result" extra: RESULT_OK ends the sync, with a toast when "new_articles" is
	 * true, and 11 starts the spinner; any other code is ignored.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				int resultCode = bundle.getInt("result");

				if (resultCode == Activity.RESULT_OK) {
					boolean newArticles = bundle.getBoolean("new_articles");
					if (newArticles) {
						Toast.makeText(getActivity(),
								getString(R.string.new_articles_added),
								Toast.LENGTH_SHORT).show(); // show for a few seconds
					}

					// Stop refresh progress spinner
					if (mSwipeLayout == null) {
						return;
					}
					mSwipeLayout.setRefreshing(false);
				} else if (resultCode == 11) {
					// Sync started: show refresh progress spinner
					if (mSwipeLayout == null) {
						return;
					}
					mSwipeLayout.setRefreshing(true);
				}
			}
		}
	};

}
