/*
 * Shows articles in a swipeable pager, one page per item. onCreate reads the query (selection,
 * arguments, sort), the starting item id and position from the intent, and may prepare an
 * interstitial ad. It then starts a background task that queries the matching item ids. When the
 * task finishes, it builds the adapter, attaches the page listener and moves to the starting page.
 * The page listener loads each article and marks it read. The back key first goes to the current
 * page's goBack, and finish shows a loaded interstitial.
 */
package com.obvovia.rss.reader;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.obvovia.rss.reader.db.MyContentProvider;
import com.obvovia.rss.reader.db.RssItemDb;
import com.obvovia.rss.reader.server.params.ServerParametersHandler;
import com.obvovia.rss.reader.theme.ThemeUtils;
import com.news.mma.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DetailActivity extends AppCompatActivity {
	
	public static final int URL_LOADER = 3;
	public static final int REQUEST_CODE = 1;
	private ViewPager mViewPager;
	private String[] mSelectionArgs;
	private String mSelection;
	private long mStartWithItemId;
	private String mSort;
	/**
	 * Filled on the background thread, then read on the main thread in onPostExecute; position i
	 * in the pager maps to mItemIds.get(i).
	 */
	private ArrayList<Long> mItemIds;
	private CursorPagerAdapter<DetailFragment> mCursorPagerAdapter;
	/**
	 * Starting page index from the intent, corrected in doInBackground when it does not point at
	 * mStartWithItemId.
	 */
	private int mPosition;
	private InterstitialAd mInterstitial;
	/**
	 * getFragment returns null for pages the adapter has not instantiated. The isLoaded check
	 * makes the load and read-marking happen only once per fragment. The subtitle is 1-based:
	 * position 0 of 12 items shows "1/12".
	 */
	private ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
		
		@Override
		public void onPageSelected(int position) {
			DetailFragment currentFragment = (DetailFragment) mCursorPagerAdapter.getFragment(position);
			if(currentFragment != null) {
				if (currentFragment.getRssItem() != null) {
					if (!currentFragment.isLoaded()) {
						currentFragment.loadArticle();
						RssItemDb.updateRead(DetailActivity.this, currentFragment.getRssItem().getDbId(), true);
					}
					
					setTitle(currentFragment.getRssItem().getFeedName());
					
					int pos = position + 1;
					
					if(getSupportActionBar() != null) {
						getSupportActionBar().setSubtitle(pos + "/" + mCursorPagerAdapter.getCount());
					}
				}
			}
		}
	};
	
	/**
	 * Does nothing when no ad was created or it has not finished loading; the show time is
	 * recorded only when the ad is actually shown.
	 */
	private void displayInterstitial() {
		if (mInterstitial != null) {
			if (mInterstitial.isLoaded()) {
				mInterstitial.show();
				ServerParametersHandler.setInterstitialAdShowedDate(null, System.currentTimeMillis(), this);
			}
		}
	}
	
	/**
	 * Needs mInterstitial to be non-null; onCreate calls this only right after creating it.
	 */
	private void loadInterstitial() {
		AdRequest.Builder builder = new AdRequest.Builder();
		builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").addTestDevice(getString(R.string.admob_test_device_s10))
				.addTestDevice(getString(R.string.admob_test_device_s7));
		AdRequest adRequest = builder.build();
		mInterstitial.loadAd(adRequest);
	}
	
	@Override
	public void finish() {
		// Runs before super.finish so the ad appears as the activity closes.
		displayInterstitial();
		super.finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.onActivityCreateSetTheme(this, false);
		
		setContentView(R.layout.detail_activity);
		
		Toolbar toolbar = findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		
		// Ads are prepared only for the unpaid version when the server parameters allow it;
		// otherwise mInterstitial stays null.
		if (!((RssReaderApplication) getApplication()).isPaidVersion()) {
			boolean showInterstitial = ServerParametersHandler.showInterstitial(this);
			
			if (showInterstitial) {
				mInterstitial = new InterstitialAd(this);
				mInterstitial.setAdUnitId(getString(R.string.admob_id_interstitial));
				loadInterstitial();
			}
		}
		
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		
		// A missing extra leaves -1 for the id and the position, which doInBackground then
		// resolves.
		mStartWithItemId = getIntent().getLongExtra(BaseColumns._ID, -1);
		mSelection = getIntent().getStringExtra("selection");
		mSelectionArgs = getIntent().getStringArrayExtra("selectionArgs");
		mSort = getIntent().getStringExtra("sort");
		mPosition = getIntent().getIntExtra("position", -1);
		mViewPager = findViewById(R.id.pager);
		
		// The string argument is not read by doInBackground.
		new GetRssItemListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.detailmenu, menu);
		return true;
	}
	
	private class GetRssItemListTask extends AsyncTask<String, Integer, String> {
		
		@Override
		protected String doInBackground(String... title) {
			mItemIds = new ArrayList<Long>();
			Cursor c = getContentResolver().query(MyContentProvider.CONTENT_URI_RSS_ITEM_NO_NOTIFICATION,
					new String[] { BaseColumns._ID }, mSelection, mSelectionArgs, mSort);
			if (c != null) {
				// On an empty cursor, isAfterLast is already true, so the loop adds nothing.
				c.moveToFirst();
				while (!c.isAfterLast()) {
					long id = c.getLong(c.getColumnIndex(BaseColumns._ID));
					mItemIds.add(id);
					c.moveToNext();
				}
				c.close();
			}
			
			// Sometimes that value will be incorrect.
			if (mPosition < 0 || mPosition >= mItemIds.size() || mItemIds.get(mPosition) != mStartWithItemId) {
				for (Long itemId : mItemIds) {
					if (itemId.longValue() == mStartWithItemId) {
						mPosition = mItemIds.indexOf(itemId);
						break;
					}
				}
			}
			
			return "OK";
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			mCursorPagerAdapter = new CursorPagerAdapter<DetailFragment>(getSupportFragmentManager(),
					DetailFragment.class, mItemIds);
			mViewPager.setAdapter(mCursorPagerAdapter);
			
			// Load the article and update the title whenever the user
			// swipes to another page.
			mViewPager.addOnPageChangeListener(pageChangeListener);
			
			// Run the listener once for the initial page, since it may not
			// fire when the current item doesn't change.
			mViewPager.post(new Runnable() {
				@Override
				public void run() {
					pageChangeListener.onPageSelected(mViewPager.getCurrentItem());
				}
			});
			
			mViewPager.setCurrentItem(mPosition, false);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// If the current fragment's goBack returns true, the event is consumed. Otherwise default
		// back handling runs. Any exception, such as the adapter not yet existing before the task
		// finishes, also falls through to the default.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			try {
				int position = mViewPager.getCurrentItem();
				DetailFragment f = (DetailFragment) mCursorPagerAdapter.getFragment(position);

				if (f != null) {
					boolean stop = f.goBack();

					if (stop) {
						return true;
					}
				}
			} catch (Exception e) {
				// ignore crash
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Keeps a reference to each created fragment so we can find the fragment
	 * again when the user presses back.
	 * 
	 * @param <F>
	 *            Fragment type
	 */
	public class CursorPagerAdapter<F extends Fragment> extends FragmentStatePagerAdapter {
		
		/**
		 * Created by reflection in getItem, so the class needs a public no-argument constructor.
		 */
		private final Class<F> fragmentClass;
		/** Map to hold reference to the individual fragments by position */
		@SuppressLint("UseSparseArrays")
		private HashMap<Integer, Fragment> mPageReferenceMap = new HashMap<Integer, Fragment>();
		/**
		 * The same list as mItemIds, so the page count and the ids match the query result.
		 */
		private List<Long> itemIds;
		
		public CursorPagerAdapter(FragmentManager fragmentManager, Class<F> fragmentClass,
				List<Long> itemIds) {
			super(fragmentManager);
			this.fragmentClass = fragmentClass;
			this.itemIds = itemIds;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			// Drops the reference so getFragment returns null for destroyed pages instead of a
			// stale fragment.
			mPageReferenceMap.remove(Integer.valueOf(position));
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Pages restored by the fragment manager (after a rotation) come back without getItem.
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			mPageReferenceMap.put(Integer.valueOf(position), fragment);
			return fragment;
		}
		
		@Override
		public int getCount() {
			return itemIds == null ? 0 : itemIds.size();
		}
		
		public Fragment getFragment(int key) {
			return mPageReferenceMap.get(key);
		}
		
		@Override
		public F getItem(int position) {
			if (itemIds == null) {
				return null;
			}
			
			F fragment = null;
			try {
				fragment = fragmentClass.newInstance();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			
			Bundle arguments = new Bundle();
			arguments.putString(BaseColumns._ID, String.valueOf(itemIds.get(position)));
			fragment.setArguments(arguments);
			
			// Save Reference
			mPageReferenceMap.put(Integer.valueOf(position), fragment);

			return fragment;
		}
	}
	
	@Override
	protected void onPause() {
		// Clears the visibility flag in preferences while the activity is paused; onResume sets it
		// again.
		PreferenceHandler.setAppVisibleInPref(null, this, false);
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		PreferenceHandler.setAppVisibleInPref(null, this, true);
	}
	
}
