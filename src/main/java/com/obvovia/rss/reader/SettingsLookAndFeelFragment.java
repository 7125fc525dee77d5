package com.obvovia.rss.reader;

import android.os.Bundle;

import com.news.mma.R;

public class SettingsLookAndFeelFragment extends SettingsBaseFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupSimplePreferencesScreen();
        this.getActivity().setTitle(getString(R.string.preferences_look_and_feel));
    }

    private void setupSimplePreferencesScreen() {
        // These keys must match the ones PreferenceHandler parses as integers.
        addPreferencesFromResource(R.xml.preferences_look_and_feel);
        // Bind the summaries of the list preferences to their values.
        // When their values change, their summaries are updated to reflect the new value.
        bindPreferenceSummaryToValue(findPreference("default_feed"));
        bindPreferenceSummaryToValue(findPreference("swipe_action"));
    }

}
