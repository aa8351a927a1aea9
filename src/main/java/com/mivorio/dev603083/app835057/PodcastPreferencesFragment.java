package com.mivorio.dev603083.app835057;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

/**
 * A Fragment to contain the UI for user preferences
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
    implements SharedPreferences.OnSharedPreferenceChangeListener
    {
    private ListPreference playModePreference;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
        {
        // Instantiate the preferences UI
        addPreferencesFromResource(R.xml.podcast_preferences);

        // Save references to UI in which we want to show the current setting
        playModePreference = (ListPreference)findPreference("DEFAULT_PLAY_MODE");
        }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, String key)
        {
        // If no preference has the changed key, instanceof is false and nothing changes.
        final Preference pref = findPreference(key);

        // Show summary value for ListPreferences
        if (pref instanceof ListPreference)
            {
            ListPreference listPreference = (ListPreference)pref;
            pref.setSummary(listPreference.getEntry());
            }
        }

    @Override
    public void onResume()
        {
        super.onResume();

        // The summary is set here because the change listener is registered only while resumed, so
        // changes made while paused would not show otherwise.
        playModePreference.setSummary(playModePreference.getEntry().toString());

        // Register to receive notification of changed settings
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (prefs != null)
            {
            // This is registered in onResume and removed in onPause, so the listener never stays
            // attached to a paused fragment.
            prefs.registerOnSharedPreferenceChangeListener(this);
            }
        }

    @Override
    public void onPause()
        {
        super.onPause();

        // Unregister the "onSharedPreferencesChanged" listener
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (prefs != null)
            {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
            }
        }
    }
