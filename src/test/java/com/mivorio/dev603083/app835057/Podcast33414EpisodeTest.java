/*
 * Tests the Podcast33414 episode screen, opened with the same Intent the list starts when a row is
 * tapped. The tests cover the title, track and description views, and play, pause, seek, rewind
 * and stop. They also cover per-episode stored positions, following TRACK_CHANGED broadcasts,
 * downloads under the DOWNLOAD play mode, deletion, sharing and preferences. Track URIs come from
 * R.array.Podcast33414_track_files, so index i of uris matches row i and track index i.
 */
package com.mivorio.dev603083.app835057;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/**
 * The Podcast33414 episode screen, opened from a row of the list as the list opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast33414EpisodeTest extends PodcastScreenTest
{
    Podcast33414_Episode screen;
    String[] uris;

    @Before
    public void registerEpisodes()
    {
        uris = app.getResources().getStringArray(R.array.Podcast33414_track_files);
        // Each track is registered as 4000 ms long, so the 1500 ms seek below stays inside the
        // track.
        for (String uri : uris)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(4000, 0));
    }

    /** Taps a row of the list, then starts the episode screen the ad stand-in launched. */
    void openFromRow(int position) throws Exception
    {
        ActivityController<Podcast33414> list = Robolectric.buildActivity(Podcast33414.class,
            new Intent(app, Podcast33414.class).putExtra("fromNotification", true)).setup().visible();
        settle();
        android.support.v7.widget.RecyclerView rows = (android.support.v7.widget.RecyclerView)list.get().findViewById(R.id.recycler);
        // The list was made visible, so the row has a laid-out view holder to click.
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        // The list is paused and stopped as when the episode screen covers it.
        list.pause().stop();
        screen = Robolectric.buildActivity(Podcast33414_Episode.class, intent).setup().visible().get();
        settle();
    }

    String text(int id)
    {
        return text(screen, id);
    }

    void menu(int id) throws Exception
    {
        menu(screen, id);
    }

    @Test
    public void showsTheEpisodeAndPlaysPausesSeeksRewindsAndStops() throws Exception
    {
        openFromRow(1);
        assertEquals("Noon tone", text(R.id.title_text));
        // Row 1 is shown as "2 of 3": its one-based position among the three tracks.
        assertEquals("2 of 3", text(R.id.track_text));
        assertEquals("One second of a G.", text(R.id.description_text));
        // The date view is hidden for this track.
        assertEquals(View.GONE, screen.findViewById(R.id.date_text).getVisibility());

        screen.findViewById(R.id.play).performClick();
        settle();
        assertTrue(audio.isPlaying());
        assertEquals(1, audio.currentTrackIndex);
        assertEquals(CacheItem.CacheState.PLAYING.getLabel(app), text(R.id.status_text));

        screen.findViewById(R.id.pause).performClick();
        settle();
        assertTrue(audio.isPaused());

        // The position is stored per episode.
        AudioCacheService cache = cache();
        // Giving track 0 its own position first shows that seeking track 1 leaves other episodes'
        // stored positions alone.
        cache.setPosition(uris[0], 2000);
        SeekBar seekBar = (SeekBar)screen.findViewById(R.id.seekbar);
        // The listener is called with fromUser true, as a drag would call it, and 1500 ms goes to
        // both the player and the cache entry of track 1.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        settle();
        assertEquals(1500, audio.getCurrentPosition());
        assertEquals(1500, cache.getPosition(uris[1]));
        assertEquals(2000, cache.getPosition(uris[0]));

        menu(R.id.rewind);
        // Rewind resets both the player and the stored position to 0, and the time label reads
        // 0:00.
        assertEquals(0, audio.getCurrentPosition());
        assertEquals(0, cache.getPosition(uris[1]));
        assertEquals("0:00", text(R.id.time_current));

        screen.findViewById(R.id.play).performClick();
        settle();
        menu(R.id.stop);
        assertTrue(audio.isStopped());

        // A TRACK_CHANGED broadcast moves the screen to the new track.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.mivorio.dev603083.app835057.broadcast.TRACK_CHANGED")
            .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.mivorio.dev603083.app835057.extra.TRACK_INDEX", 2));
        settle();
        // Track index 2 is the evening track, shown as "3 of 3".
        assertEquals("Evening tone", text(R.id.title_text));
        assertEquals("3 of 3", text(R.id.track_text));
    }

    @Test
    public void downloadsWithProgressCancelDeleteAndDownloadFirstPlayMode() throws Exception
    {
        // episode2 is 6 MiB and held, so its download stays in progress while progress and cancel
        // are checked.
        server = new TestServer(38413).serve("/Podcast33414/episode1.wav", "audio/wav", new byte[4000])
            .pause("/Podcast33414/episode2.wav", new byte[6 * 1024 * 1024]);
        // commit writes synchronously, so the play mode is stored before the screen reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        openFromRow(1);
        AudioCacheService cache = cache();

        menu(R.id.download);
        // While the transfer runs, the status text starts with "Downloading " and the progress bar
        // is visible.
        host.await(() -> text(R.id.status_text).startsWith("Downloading "));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.download_progress).getVisibility());
        menu(R.id.cancel_download);
        server.release.countDown();
        host.await(() -> cache.getStatus(uris[1]) == CacheItem.CacheState.CANCELLED);
        settle();
        assertEquals(CacheItem.CacheState.CANCELLED.getLabel(app), text(R.id.status_text));

        // With the download-first play mode, play downloads the episode, then plays the file.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.mivorio.dev603083.app835057.broadcast.TRACK_CHANGED")
            .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.mivorio.dev603083.app835057.extra.TRACK_INDEX", 0));
        // The broadcast moves the screen to track 0, whose file is served at once.
        settle();
        // The cache path for track 0 is registered so the player can prepare the downloaded file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new AudioCacheMap(1, null).createFilePath(uris[0])), new ShadowMediaPlayer.MediaInfo(4000, 0));
        screen.findViewById(R.id.play).performClick();
        // In DOWNLOAD mode play first brings the status to DOWNLOADED, then playback starts from
        // the cached file.
        host.await(() -> cache.getStatus(uris[0]) == CacheItem.CacheState.DOWNLOADED);
        host.await(audio::isPlaying);
        assertTrue(audio.isPlayingFromCache());
        String path = cache.getFilePath(uris[0]);
        assertTrue(new File(path).exists());

        menu(R.id.stop);
        // shown prepares the options menu again, so Delete reflects the stopped player and the
        // downloaded file.
        assertTrue(shown(screen, R.id.delete));
        menu(R.id.delete);
        host.await(() -> !new File(path).exists() && ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.status_deleted), text(R.id.status_text));
    }

    @Test
    public void sharesTheEpisodeAndOpensThePreferences() throws Exception
    {
        // Row 2 is the evening track; its share text carries both the title and the track URI.
        openFromRow(2);
        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Evening tone"));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(uris[2]));

        menu(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
