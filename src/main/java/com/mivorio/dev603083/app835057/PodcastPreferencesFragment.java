package com.mivorio.dev603083.app835057;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * A Fragment to contain the UI for user preferences
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
    implements SharedPreferences.OnSharedPreferenceChangeListener
    {
    private ListPreference playModePreference;

    @Override
    public final void a()
        {
        // Instantiate the preferences UI
        if (this.a_4 == null)
            {
            throw new RuntimeException("This should be called after super.onCreate.");
            }
        final PreferenceScreen screen = this.a_4.a(d_3, b());
        PreferenceManager manager = this.a_4;
        boolean result = false;
        if (screen != manager.c)
            {
            if (manager.c != null)
                {
                manager.c.l();
                }
            manager.c = screen;
            result = true;
            }
        if (result && screen != null)
            {
            b = true;
            // Message 1 is posted only if none is queued, so repeated calls collapse into one
            // message.
            if (c && !e.hasMessages(1))
                {
                e.obtainMessage(1).sendToTarget();
                }
            }

        // Save references to UI in which we want to show the current setting
        playModePreference = (ListPreference)b().c("DEFAULT_PLAY_MODE");
        }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, String s)
        {
        // s is the changed key. If no preference has that key, instanceof is false and nothing
        // changes.
        final Preference pref = a(s);

        // Show summary value for ListPreferences
        if (pref instanceof ListPreference)
            {
            ListPreference listPreference = (ListPreference)pref;
            pref.a(listPreference.f());
            }
        }

    @Override
    public void onResume()
        {
        super.onResume();

        // The summary is set here because the change listener is registered only while resumed, so
        // changes made while paused would not show otherwise.
        playModePreference.a((CharSequence)playModePreference.f().toString());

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
