/*
 * Shows one web page in an in-app WebView, taking the URL and toolbar title from the launching
 * intent's "url" and "name" extras. onCreate sets up theme, toolbar, layer type, JavaScript, a
 * progress bar fed by the chrome client, no-cache loading and zoom, then loads the URL only on a
 * fresh start. Back walks the page history before leaving, and leaving through back or home clears
 * history and cache. The menu opens the page in an external app, reloads it or shares the current
 * URL, while onPause and onResume record visibility in preferences.
 */
package com.obvovia.rss.reader;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.obvovia.rss.reader.theme.ThemeUtils;
import com.news.mma.R;

public class WebViewActivity extends AppCompatActivity {
	private WebView mWebView;
	
	private String mUrl;
	
	private ProgressBar mProgress;
	
	/**
	 * Called after setBuiltInZoomControls(true), so pinch zoom stays available while the on-screen
	 * zoom buttons are hidden.
	 */
	private void hideZoomButtons() {
		WebSettings webSetting = mWebView.getSettings();
		webSetting.setDisplayZoomControls(false);

	}
	/** Clears the history and cache of the web view.
	 */
	private void clearCache() {
		try {
		// Clearing history makes canGoBack false afterwards; passing true to clearCache also
		// deletes disk-cached files, not only those in memory.
		mWebView.clearHistory();
		mWebView.clearCache(true);
		}catch(Exception e) {}
	}
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.onActivityCreateSetTheme(this, false);
		setContentView(R.layout.website_webview_activity);
		
		Toolbar toolbar = findViewById(R.id.toolbar);
        if (null != toolbar) {
            setSupportActionBar(toolbar);
        }

		if(getSupportActionBar() != null)
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Kept in a field because the browser menu item reopens this starting URL, while sharing
		// uses the web view's current URL instead.
		mUrl = getIntent().getStringExtra("url");
		
		String name = getIntent().getStringExtra("name");
		getSupportActionBar().setTitle(name);

		
		mWebView = findViewById(R.id.wvDisplay);

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		if(!PreferenceHandler.isHardwareAccelerated(sharedPrefs, this)) {
			// Software layering turns off GPU drawing for this view only, when the stored
			// preference says hardware acceleration is off.
			mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// Setting a plain WebViewClient keeps link navigation inside this view instead of handing
		// it to an external browser.
		mWebView.setWebViewClient(new WebViewClient());
		
		mProgress = findViewById(R.id.web_view_progress_bar);
		
		mWebView.setWebChromeClient(new WebChromeClient() {
		   public void onProgressChanged(WebView view, int progress) {
		       // The bar reappears whenever a new load reports progress after it was hidden, and
		       // is hidden once progress reaches 100; e.g. 40 shows it at 40%, 100 hides it.
		       if (mProgress.getVisibility() == View.GONE) {
		           mProgress.setVisibility(View.VISIBLE);
		       }
		  
		       mProgress.setProgress(progress);
		       if (progress > 99) {
		           mProgress.setVisibility(View.GONE);
		       }
		   }
		});
		
		// With the app cache off and LOAD_NO_CACHE, each load goes to the network instead of using
		// stored copies.
		webSettings.setAppCacheEnabled(false);

        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        
        // Wide viewport plus overview mode make pages that declare a wide layout start zoomed out
        // to fit the screen width.
        webSettings.setUseWideViewPort(true);
        
        webSettings.setLoadWithOverviewMode(true);
        
        webSettings.setSupportZoom(true);
        
        webSettings.setBuiltInZoomControls(true);

        hideZoomButtons();

		if(savedInstanceState == null) { // only load the url at the first call of the method, not after recreation
 			mWebView.loadUrl(this.mUrl);
		}

		// The flag is written false before the toast is shown, so later onCreate calls skip this
		// block.
		if(PreferenceHandler.hwAccInform(sharedPrefs, this) && PreferenceHandler.isHardwareAccelerated(sharedPrefs, this)) {
			// Inform the user once about hardware acceleration in the web view
			PreferenceHandler.setHWAccInformInPref(sharedPrefs, this, false);
			int duration = Toast.LENGTH_LONG;
			Toast toast = Toast.makeText(this, R.string.hw_acc_information, duration);
			toast.show();
		}


	}
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.websitemenu, menu);
        return true;
    }
	/**
	 * The back button goes back in the web view history before leaving the activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    try {
			// Only the back key with history is consumed here; any other key, and back with no
			// history, clears history and cache and is then passed on to the default handling.
			if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
	        mWebView.goBack();
	        return true;
			}else {
				clearCache();
			}
	    } catch (Exception ex) {}
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar up arrow and the home menu item both clear the cache and close the screen,
		// consuming the event.
		if(item.getItemId() == android.R.id.home || item.getItemId() == R.id.menu_home) {
			clearCache();
			finish();
			return true;
		}
		else if(item.getItemId() == R.id.menu_browser) {
			try {
				// Opens the starting URL in another app; if that fails, for example when no app
				// can handle it, a toast is shown instead of the exception escaping.
				Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(mUrl));
				startActivity(intent);
			}catch(Exception e) {
				Toast.makeText(this, getString(R.string.link_not_available), Toast.LENGTH_LONG).show();
			}
		}
		else if(item.getItemId() == R.id.menu_reload) {
			if(mWebView != null) {
				mWebView.reload();
			}
		} else if(item.getItemId() == R.id.share){
			if(mWebView != null) {
				// Shares the page currently shown, which can differ from mUrl after navigation;
				// with no page loaded nothing happens.
				if (mWebView.getUrl() != null) {
					Intent share = new Intent(Intent.ACTION_SEND);
					share.setType("text/plain");
					share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
					share.putExtra(Intent.EXTRA_TEXT, mWebView.getUrl());
					startActivity(Intent.createChooser(share, getString(R.string.share)));
				}
			}
		}

		// Browser, reload and share fall through to the superclass instead of returning true.
		return super.onOptionsItemSelected(item);
	}
	@Override
	protected void onPause() {
		// Visibility is set to false before super.onPause and to true after super.onResume.
		PreferenceHandler.setAppVisibleInPref(null, this, false);
		super.onPause();
	}
	@Override
	protected void onResume() {
    	super.onResume();
		PreferenceHandler.setAppVisibleInPref(null, this, true);
	}
}
