package com.obvovia.rss.reader;

import android.os.Bundle;

import com.news.mma.R;

public class SettingsCleanupFragment extends SettingsBaseFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupSimplePreferencesScreen();
        this.getActivity().setTitle(getString(R.string.preferences_cleanup));
    }

    private void setupSimplePreferencesScreen() {
        // The key must match SHARED_PREF_CLEANUP in PreferenceHandler, which reads the same stored
        // string.
        addPreferencesFromResource(R.xml.preferences_cleanup);
        // Bind the summary of the preference to its value.
        // When the value changes, the summary is updated to reflect the new value.
        bindPreferenceSummaryToValue(findPreference("cleanup"));
    }

}
