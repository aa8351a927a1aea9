package com.mivorio.dev603083.app835057;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * This activity contains the user preferences UI
 */
public class PodcastPreferences extends AppCompatActivity
    {
    protected Toolbar toolbar;

    @Override
    public void onCreate(Bundle bundle)
        {
        super.onCreate(bundle);

        // Load the content
        setContentView(R.layout.podcast_preferences_layout);
        // replace removes any fragment restored into the container after recreation, so only one
        // preferences fragment is shown.
        getSupportFragmentManager().beginTransaction()
            .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
            .commit();

        // Set up the toolbar
        toolbar = (Toolbar)findViewById(R.id.toolbar);

        if (toolbar != null)
            {
            setSupportActionBar(toolbar);
            }

        final ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
            {
            actionBar.show();
            actionBar.setDisplayShowCustomEnabled(false);

            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            actionBar.setTitle(R.string.options_menu_preferences);
            }
        }

    /**
     * Retrieves the user's default preferred method of playing tracks in the playlist.
     *
     * @param context the context of the calling Activity, Fragment, Service, etc
     * @return the tracks are streamed if the value of the result cannot be read from preferences
     */
    public static PlayMode getDefaultPlayMode(final Context context)
        {
        PlayMode mode = PlayMode.STREAM;
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        if (prefs != null)
            {
            final String playMode = prefs.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name());
            mode = PlayMode.valueOf(playMode);
            }

        return mode;
        }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
        {
        // Simple navigation "home" button
        if (item.getItemId() == android.R.id.home)
            {
            // finish closes this screen, but the item is still passed to super.
            finish();
            }

        return super.onOptionsItemSelected(item);
        }

    @Override
    public void onStart()
        {
        super.onStart();
        }

    @Override
    public void onStop()
        {
        super.onStop();
        AdHelper.onActivityStopped(this);
        }

    @Override
    public void onResume()
        {
        super.onResume();
        }
    }
