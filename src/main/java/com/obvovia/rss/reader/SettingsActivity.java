package com.obvovia.rss.reader;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.obvovia.rss.reader.theme.ThemeUtils;
import com.news.mma.R;

import java.util.List;

/**
 * The settings: lists the five settings screens and shows each. A change of theme restarts the
 * screen in the new theme.
 */
public class SettingsActivity extends PreferenceActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ThemeUtils.onActivityCreateSetTheme(this, true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onBuildHeaders(List<Header> target) {
		loadHeadersFromResource(R.xml.preference_headers, target);
	}

	@Override
	protected boolean isValidFragment(String fragmentName) {
		return fragmentName.startsWith(SettingsBaseFragment.class.getPackage().getName() + ".Settings");
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Storing the theme this screen already has (as the first visit does) restarts nothing.
		if (getString(R.string.preference_key_theme).equals(key)
				&& ThemeUtils.isDarkThemeChosen(this) != ThemeUtils.isDarkTheme()) {
			ThemeUtils.changeToTheme(this);
		}
	}

	@Override
	protected void onPause() {
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		PreferenceHandler.setAppVisibleInPref(null, this, false);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
		PreferenceHandler.setAppVisibleInPref(null, this, true);
	}
}
