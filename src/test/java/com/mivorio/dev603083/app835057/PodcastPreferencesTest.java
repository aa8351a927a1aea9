/*
 * Opens PodcastPreferences from the Podcast33414 list's menu and checks that its action bar shows
 * the preferences title with Up enabled. It checks that the DEFAULT_PLAY_MODE summary follows the
 * chosen value and that getDefaultPlayMode reads the same stored value. Finally it checks that Up
 * finishes the screen. This class does not extend PodcastScreenTest, so it binds its own
 * ServiceHost before opening the list.
 */
package com.mivorio.dev603083.app835057;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest
{
    @Test
    public void thePlayModeShowsItsSummaryAndAChangeIsSavedThenUpCloses() throws Exception
    {
        ServiceHost host = new ServiceHost();
        host.bindPlayerAndCache();
        // The list is opened with fromNotification set, and its preferences menu entry supplies
        // the Intent used to build the preferences screen.
        Podcast33414 list = Robolectric.buildActivity(Podcast33414.class,
            new Intent(RuntimeEnvironment.getApplication(), Podcast33414.class).putExtra("fromNotification", true)).setup().get();
        shadowOf(list).clickMenuItem(R.id.preferences);
        Intent intent = shadowOf(list).getNextStartedActivity();

        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class, intent).setup().get();
        ActionBar bar = screen.getSupportActionBar();
        assertEquals(screen.getString(R.string.options_menu_preferences), bar.getTitle());
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)screen.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference)fragment.findPreference("DEFAULT_PLAY_MODE");
        // With nothing stored yet, the play mode summary reads Stream and getDefaultPlayMode
        // returns STREAM.
        assertEquals("Stream", playMode.getSummary().toString());
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(screen));

        // ListPreference.setValue persists the value, so getDefaultPlayMode sees DOWNLOAD at once.
        playMode.setValue("DOWNLOAD");
        assertEquals("Download, then play", playMode.getSummary().toString());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen));

        // Selecting android.R.id.home is the Up press, which finishes the preferences screen.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(screen.isFinishing());
    }
}
