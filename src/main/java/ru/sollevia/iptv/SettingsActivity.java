/*
 * Shows the settings as a list of headers loaded from XML, each opening one of two preference
 * fragments that fill themselves from their own XML resources. The About fragment also writes
 * AppDelegate.Version into its "version" entry.
 */
package ru.sollevia.iptv;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import java.util.List;

/**
 * The settings: the decoder switches and the app's version, kept in the default shared
 * preferences.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    public void onBuildHeaders(List<Header> target) {
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // PreferenceActivity checks any fragment named in a launching intent here, so only these
        // two class names can be shown.
        return DecoderPreferenceFragment.class.getName().equals(fragmentName)
                || AboutPreferenceFragment.class.getName().equals(fragmentName);
    }

    public static class DecoderPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_decoder);
        }
    }

    public static class AboutPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_about);
            // The version entry's summary comes from AppDelegate.Version, not from the XML.
            findPreference("version").setSummary(AppDelegate.Version);
        }
    }
}
