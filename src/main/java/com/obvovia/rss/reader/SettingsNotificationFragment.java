/*
 * Shows the notification settings screen from its XML resource and sets the activity title; on
 * Android 8.0 (API 26) and later it also takes the sound, vibration and LED entries off the
 * screen.
 */
package com.obvovia.rss.reader;

import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.news.mma.R;

public class SettingsNotificationFragment extends SettingsBaseFragment {
	
	/**
	 * Must run after super.onCreate and before any findPreference call, because the lookups in
	 * onCreate only see preferences inflated here.
	 */
	private void setupSimplePreferencesScreen()
	{
		
		//main screen
		addPreferencesFromResource(R.xml.preferences_notification);

		

	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupSimplePreferencesScreen();
		getActivity().setTitle(getString(R.string.preferences_notification));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Sound, vibration and LED settings are not offered on Android 8+

			PreferenceScreen preferenceScreen = getPreferenceScreen();

			// removePreference detaches only direct children of the root screen, so these three
			// keys have to sit at the top level of the XML for the removal to work.
			Preference sound = findPreference(getString(R.string.preference_key_notification_sound));
			preferenceScreen.removePreference(sound);

			Preference vibrate = findPreference(getString(R.string.preference_key_notification_vibrate));
			preferenceScreen.removePreference(vibrate);

			Preference led = findPreference(getString(R.string.preference_key_notification_led));
			preferenceScreen.removePreference(led);
		}
	}
}
