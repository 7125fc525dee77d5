/*
 * Shows the synchronization settings and binds summaries for three entries. It keeps the frequency
 * list enabled only while the sync list is set to something other than its first entry, which
 * stands for disabled.
 */
package com.obvovia.rss.reader;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import com.news.mma.R;

public class SettingsSyncronizationFragment extends SettingsBaseFragment {
	
	private ListPreference mSyncFrequencyList;
	private ListPreference mSyncList;

	private void setupSimplePreferencesScreen()
	{
		
		//main screen
		addPreferencesFromResource(R.xml.preferences_syncronization);

		bindPreferenceSummaryToValue(findPreference("sync_frequency"));
		bindPreferenceSummaryToValue(findPreference("sync"));
		bindPreferenceSummaryToValue(findPreference("sync_at_start"));
		

		// A preference holds a single change listener, so the one set below replaces any listener
		// attached to the sync entry earlier; that is why it updates the summary itself.
		mSyncList = (ListPreference) findPreference("sync");
		mSyncFrequencyList = (ListPreference) findPreference("sync_frequency");

		mSyncList
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						String stringValue = newValue.toString();

						// findIndexOfValue returns -1 for an unknown value, which clears the
						// summary and enables the frequency list. Index 0 disables it, and index
						// 2, for example, enables it.
						int prefIndex = mSyncList.findIndexOfValue(stringValue);
						mSyncList.setSummary(prefIndex >= 0 ? mSyncList.getEntries()[prefIndex] : null);

						if(prefIndex == 0){
							// disabled
							mSyncFrequencyList.setEnabled(false);
						}else{
							mSyncFrequencyList.setEnabled(true);
						}
						return true;
					}
					
				});
		// Sets the starting state from the stored value, since the listener fires only on later
		// changes; here an unknown value (-1) leaves the frequency list disabled.
		mSyncFrequencyList.setEnabled(mSyncList.findIndexOfValue(mSyncList.getValue()) > 0);

	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupSimplePreferencesScreen();
		getActivity().setTitle(getString(R.string.preferences_syncronization));
	}
}
