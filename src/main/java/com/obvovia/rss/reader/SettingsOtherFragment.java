/*
 * Builds the "other" settings screen and wires click handlers that hand work to other apps through
 * intents. They open the privacy policy URL, compose a feedback mail, compose a share-the-app
 * mail, open this app's store page and open the paid edition's page. Each handler returns true to
 * mark the click as handled. The paid-edition entry stays only for unpaid builds that report one
 * of two app kinds; otherwise it is removed from the screen.
 */
package com.obvovia.rss.reader;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.news.mma.R;

public class SettingsOtherFragment extends SettingsBaseFragment {
	
	private void setupSimplePreferencesScreen()
	{

		addPreferencesFromResource(R.xml.preferences_other);

	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupSimplePreferencesScreen();
		getActivity().setTitle(getString(R.string.preferences_other));

		// The URL comes from a string resource, and startActivity hands it to whatever app handles
		// ACTION_VIEW for that URI.
		findPreference(getActivity().getString(R.string.preference_key_privacy_policy)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(getString(R.string.privacy_policy_url)));
				startActivity(intent);
				return true;
			}
		});

		findPreference(getActivity().getString(R.string.preference_key_feedback_mail)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// ACTION_SENDTO with a mailto URI limits the choice to mail apps; the address goes
				// in the scheme-specific part and the subject as an extra.
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getActivity().getString(R.string.feedback_mail_address), null));
				intent.putExtra(Intent.EXTRA_SUBJECT, getActivity().getString(R.string.feedback_subject));
				startActivity(intent);
				return true;
			}
		});

		findPreference(getActivity().getString(R.string.preference_key_share_app)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// An empty recipient leaves the address field for the user to fill in, while
				// subject and body are prefilled.
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
				intent.putExtra(Intent.EXTRA_SUBJECT, getActivity().getString(R.string.shareapp_subject));
				// The body is the resource text with the running package's name appended directly,
				// with no separator added here.
				intent.putExtra(Intent.EXTRA_TEXT, getActivity().getString(R.string.shareapp_text) + getActivity().getApplicationInfo().packageName);
				startActivity(intent);
				return true;
			}
		});

		findPreference(getActivity().getString(R.string.preference_key_rate_app)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The link is plain concatenation of app_url and the package name, so app_url must
				// already end with whatever prefix precedes an app id.
				intent.setData(Uri.parse(getString(R.string.app_url) + getActivity().getApplicationInfo().packageName));
				startActivity(intent);
				return true;
			}
		});

		Preference paidVersion = findPreference(getActivity().getString(R.string.preference_key_pro_version));
		// The entry is kept and made clickable only when the build is not paid and reports either
		// app kind; in every other case it is removed, so no handler is set on a removed entry.
		if(!((RssReaderApplication) getActivity().getApplication()).isPaidVersion() && (((RssReaderApplication) getActivity().getApplication()).isMmaApp() || ((RssReaderApplication) getActivity().getApplication()).isRssApp())) {
			paidVersion.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					String paidAppId = null;
					// The MMA check comes first, so if both kinds report true, the MMA paid
					// package is the one opened.
					if(((RssReaderApplication) getActivity().getApplication()).isMmaApp()) {
						paidAppId = getString(R.string.package_name_mma_paid);
					}else if(((RssReaderApplication) getActivity().getApplication()).isRssApp()) {
						paidAppId = getString(R.string.package_name_literss_paid);
					}
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(getString(R.string.app_url) + paidAppId));
					startActivity(intent);
					return true;
				}
			});
		}else {
			// Removal works here only if the entry is a direct child of the root screen.
			PreferenceScreen screen = getPreferenceScreen();
			screen.removePreference(paidVersion);
		}

	}
}
