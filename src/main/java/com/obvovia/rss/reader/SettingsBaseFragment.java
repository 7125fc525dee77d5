/*
 * Gives settings screens a shared helper that keeps a preference's summary in step with its saved
 * value. One static listener writes the summary whenever a value changes, and binding also calls
 * it once with the currently stored string so the summary is right as soon as the screen opens.
 */
package com.obvovia.rss.reader;

import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

public class SettingsBaseFragment extends PreferenceFragment {

    static void bindPreferenceSummaryToValue(Preference preference) {
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        // Reads the stored value with getString, so only string-valued preferences can be bound; a
        // missing key gives "".
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
    }

    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            CharSequence summary;
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                int prefIndex = listPreference.findIndexOfValue(stringValue);
                // A value with no matching entry, such as "" before anything is chosen, clears the
                // summary.
                if (prefIndex >= 0) {
                    summary = listPreference.getEntries()[prefIndex];
                } else {
                    summary = null;
                }
            } else {
                summary = stringValue;
            }

            preference.setSummary(summary);

            // Returning true accepts the change so it is saved.
            return true;
        }
    };
}
