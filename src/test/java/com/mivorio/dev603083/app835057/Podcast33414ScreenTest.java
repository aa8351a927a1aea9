/*
 * Uses the Podcast33414 list screen the way a person would: opening it from home, scrolling, and
 * restarting it. The tests play, pause, stop and move between tracks through rows and buttons, and
 * show a player error. They check auto-play rules on fresh start, restart and notification open,
 * and download, cancel and delete per row. They also cover the share, repeat and current-track
 * menu entries. Tracks come from R.array.Podcast33414_track_files, each registered as 2000 ms
 * long, and open keeps the controller for later lifecycle steps.
 */
package com.mivorio.dev603083.app835057;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/**
 * The Podcast33414 list screen as a person uses it, with the player and the cache run by the
 * host and the sample podcast served on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast33414ScreenTest extends PodcastScreenTest
{
    ActivityController<Podcast33414> controller;
    Podcast33414 screen;
    String[] uris;

    @Before
    public void registerEpisodes()
    {
        uris = app.getResources().getStringArray(R.array.Podcast33414_track_files);
        for (String uri : uris)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    void open(Intent intent) throws Exception
    {
        controller = Robolectric.buildActivity(Podcast33414.class, intent).setup().visible();
        screen = controller.get();
        settle();
    }

    RecyclerView list()
    {
        return list(screen);
    }

    String rowText(int position, int viewId)
    {
        return rowText(screen, position, viewId);
    }

    /**
     * These wrappers bind the shared helpers to the current screen field, which open and recreate
     * replace.
     */
    boolean contextItem(int position, int titleRes) throws Exception
    {
        return contextItem(screen, position, titleRes);
    }

    void click(int id) throws Exception
    {
        click(screen, id);
    }

    /**
     * The 300dp screen height keeps all three rows from fitting, so scrolling to row 2 moves the
     * first fully visible row.
     */
    @Test
    @Config(qualifiers = "h300dp")
    public void theHomeScreenOpensTheListWhichSurvivesARestart() throws Exception
    {
        // Home row 6 is the entry that starts Podcast33414.
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        ((ListView)home.findViewById(R.id.list)).performItemClick(null, 6, 6);
        open(shadowOf(home).getNextStartedActivity());

        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Morning tone", rowText(0, R.id.title_text));
        // Row 2 is read through the adapter because its view may not be laid out on the short
        // screen.
        assertEquals("Evening tone", ((PlaylistAdapter)list().getAdapter()).getItem(2).title);

        list().scrollToPosition(2);
        // Idling the main looper runs the layout pass that applies the scroll.
        shadowOf(Looper.getMainLooper()).idle();
        int firstRow = ((LinearLayoutManager)list().getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        // A first visible row above 0 proves the list really scrolled.
        assertTrue(firstRow > 0);
        controller.pause().stop().destroy();
        // A new screen instance opens at the same first fully visible row, so the scroll position
        // outlives the destroyed instance.
        open(new Intent(app, Podcast33414.class));
        assertEquals(firstRow, ((LinearLayoutManager)list().getLayoutManager()).findFirstCompletelyVisibleItemPosition());

        controller.recreate();
        screen = controller.get();
        settle();
        assertEquals(3, list().getAdapter().getItemCount());
    }

    @Test
    public void rowsAndButtonsPlayPauseStopAndMoveThroughTheTracks() throws Exception
    {
        open(new Intent(app, Podcast33414.class));
        // With no AutoPlayTrack extra nothing plays at first; streaming row 1 starts track 1.
        assertTrue(contextItem(1, R.string.audio_context_menu_stream));
        assertTrue(audio.isPlaying());
        assertEquals(1, audio.currentTrackIndex);

        click(R.id.pause);
        assertTrue(audio.isPaused());
        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(1, audio.currentTrackIndex);
        // Next from track 1 gives 2, and prev returns to 1.
        click(R.id.next);
        assertEquals(2, audio.currentTrackIndex);
        click(R.id.prev);
        assertEquals(1, audio.currentTrackIndex);
        assertTrue(contextItem(1, R.string.audio_context_menu_pause));
        assertTrue(audio.isPaused());
        assertTrue(contextItem(1, R.string.audio_context_menu_stop));
        assertTrue(audio.isStopped());

        assertTrue(contextItem(0, R.string.audio_context_menu_stream));
        click(R.id.stop);
        assertTrue(audio.isStopped());

        // The title line shows the player's errors.
        ShadowMediaPlayer.addException(DataSource.toDataSource(uris[2]), new java.io.IOException("gone"));
        // The IOException registered for the third URI makes preparing it fail, and the title line
        // then shows unable_to_play with that track's title.
        assertTrue(contextItem(2, R.string.audio_context_menu_stream));
        assertEquals(app.getString(R.string.unable_to_play, "Evening tone"), ((TextView)screen.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void aFreshStartAutoPlaysAStoppedPlayerButARestartOrTheNotificationOnlyShowsIt() throws Exception
    {
        // On a fresh start, AutoPlayTrack 2 makes the stopped player play track 2.
        open(new Intent(app, Podcast33414.class).putExtra("AutoPlayTrack", 2));
        assertTrue(audio.isPlaying());
        assertEquals(2, audio.currentTrackIndex);
        click(R.id.stop);
        controller.recreate();
        screen = controller.get();
        settle();
        // After the stop, recreating the screen does not replay the requested track.
        assertTrue(audio.isStopped());
        assertTrue(contextItem(1, R.string.audio_context_menu_stream));
        controller.pause().stop().destroy();

        // The Intent saved in the content PendingIntent of the service's last foreground
        // notification opens the screen as a notification tap would.
        Intent fromNotification = shadowOf(shadowOf(audio).getLastForegroundNotification().contentIntent).getSavedIntent();
        open(fromNotification);
        assertTrue(audio.isPlaying());
        // Track 1 is still the one playing, started through row 1 before the open; the
        // notification open did not switch tracks.
        assertEquals(1, audio.currentTrackIndex);
        controller.pause().stop().destroy();

        // A fresh start leaves a playing player as it is.
        open(new Intent(app, Podcast33414.class));
        assertTrue(audio.isPlaying());
        // A plain start with no extra leaves the already-playing track 1 as it is.
        assertEquals(1, audio.currentTrackIndex);
    }

    @Test
    public void rowsDownloadCancelAndDeleteTheirEpisodes() throws Exception
    {
        byte[] episode = new byte[4000];
        // Episodes 1 and 2 share one 4000-byte body; episode 3 is 6 MiB and held, so its download
        // can be caught in progress.
        server = new TestServer(38413).serve("/Podcast33414/episode1.wav", "audio/wav", episode)
            .serve("/Podcast33414/episode2.wav", "audio/wav", episode)
            .pause("/Podcast33414/episode3.wav", new byte[6 * 1024 * 1024]);
        open(new Intent(app, Podcast33414.class));
        AudioCacheService cache = cache();

        // Download only fetches the file; row 0 ends DOWNLOADED and its file exists without
        // playback.
        assertTrue(contextItem(0, R.string.audio_context_menu_download));
        host.await(() -> cache.getStatus(uris[0]) == CacheItem.CacheState.DOWNLOADED);
        settle();
        assertEquals(CacheItem.CacheState.DOWNLOADED.getLabel(app), rowText(0, R.id.status_text));
        assertTrue(new File(cache.getFilePath(uris[0])).exists());

        // The cache path for track 1 is registered, so download-and-play can prepare the local
        // file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new AudioCacheMap(1, null).createFilePath(uris[1])), new ShadowMediaPlayer.MediaInfo(2000, 0));
        assertTrue(contextItem(1, R.string.audio_context_menu_download_and_play));
        host.await(() -> audio.isPlaying() && audio.currentTrackIndex == 1);
        assertEquals(1, audio.currentTrackIndex);
        assertTrue(audio.isPlayingFromCache());

        assertTrue(contextItem(2, R.string.audio_context_menu_download));
        host.await(() -> cache.getStatus(uris[2]) == CacheItem.CacheState.DOWNLOADING);
        settle();
        // The cancel comes before the release, so episode 3 ends CANCELLED.
        assertTrue(contextItem(2, R.string.audio_context_menu_cancel_download));
        server.release.countDown();
        host.await(() -> cache.getStatus(uris[2]) == CacheItem.CacheState.CANCELLED);
        settle();
        assertEquals(CacheItem.CacheState.CANCELLED.getLabel(app), rowText(2, R.id.status_text));

        assertTrue(contextItem(0, R.string.audio_context_menu_delete));
        host.await(() -> !new File(cache.getFilePath(uris[0])).exists() && ShadowToast.getTextOfLatestToast() != null);
        // The delete is confirmed by the downloaded_file_deleted toast, and row 0 then no longer
        // offers Delete.
        assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
        assertFalse(contextItem(0, R.string.audio_context_menu_delete));
    }

    @Test
    public void theMenuSharesRepeatsStopsAndGoesToTheCurrentTrack() throws Exception
    {
        open(new Intent(app, Podcast33414.class));
        assertTrue(contextItem(1, R.string.audio_context_menu_stream));
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is the listening_to string for the current title, a space, then that
        // track's URI.
        assertEquals(app.getString(R.string.listening_to, "Noon tone") + " " + uris[1], share.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(contextItem(2, R.string.audio_context_menu_share));
        assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains("Evening tone"));

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        Intent episode = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast33414_Episode.class.getName(), episode.getComponent().getClassName());
        // TRACK_INDEX is 1 because track 1 is current after streaming row 1.
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));

        shadowOf(screen).clickMenuItem(R.id.stop);
        // clickMenuItem is called directly here rather than through menu, so settle runs before
        // the player is checked.
        settle();
        assertTrue(audio.isStopped());
    }

    @Test
    public void theRepeatButtonCyclesOffOneEpisodeAllEpisodes() throws Exception
    {
        open(new Intent(app, Podcast33414.class));
        // Starting from off, three taps step repeat through the current song, all songs and back
        // to off, each announced by a toast.
        for (int message : new int[] { R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off })
        {
            click(R.id.indicator_repeat);
            assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast());
        }
    }
}
