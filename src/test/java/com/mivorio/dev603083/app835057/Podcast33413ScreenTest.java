/*
 * Drives the Podcast33413 list screen through Robolectric against a TestServer on 127.0.0.1. It
 * checks that the feed is fetched, listed newest first and saved. It checks that rows, buttons and
 * the toolbar menu control the shared AudioService and AudioCacheService. Each test sets up its
 * own server, opens the screen with open or openListed, and then alternates user actions with
 * settle and host.await. Started services and the main looper therefore run before each assertion.
 * The @Before method registers both episode URLs with ShadowMediaPlayer so the player can prepare
 * them.
 */
package com.mivorio.dev603083.app835057;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListView;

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
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The Podcast33413 list screen, whose playlist is the sample feed of the stand-in podcast host.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast33413ScreenTest extends PodcastScreenTest
{
    /**
     * Base URL of the episode files; the port must match the TestServer(38413) built in the tests,
     * since the registered media, cache keys and row URIs are all built from it.
     */
    static final String HOST = "http://127.0.0.1:38413/Podcast33413/";
    ActivityController<Podcast33413> controller;
    Podcast33413 screen;

    @Before
    public void registerEpisodes()
    {
        // Each URL gets a MediaInfo with a 2000 ms duration and no preparation delay, so
        // ShadowMediaPlayer prepares and plays it at once instead of failing on an unknown source.
        for (String episode : new String[] { "episode1.wav", "episode2.wav" })
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(HOST + episode), new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    void open(Intent intent) throws Exception
    {
        // The controller is kept so tests can later pause, destroy or recreate the same activity;
        // settle then runs any service the screen started during setup.
        controller = Robolectric.buildActivity(Podcast33413.class, intent).setup().visible();
        screen = controller.get();
        settle();
    }

    /** Opens the screen and waits for its playlist to be listed. */
    void openListed(Intent intent) throws Exception
    {
        open(intent);
        // The adapter is checked for null first because the list is filled only after the feed or
        // saved playlist has been read, which happens after the screen is shown.
        host.await(() -> list(screen).getAdapter() != null && list(screen).getAdapter().getItemCount() == 2);
        settle();
    }

    MenuItem refreshItem()
    {
        // The test treats this item's expanded action view as the refresh indicator.
        return ((Toolbar)screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    @Test
    public void theFeedIsExpandedWithTheRefreshIndicatorThenSavedAndReadBack() throws Exception
    {
        // The feed file is read relative to the working directory the tests run in.
        byte[] feed = Files.readAllBytes(Paths.get("stubs/podcast-host/Podcast33413/feed.xml"));
        // Pausing the feed route holds its response, so the screen can be observed while its
        // playlist is still expanding.
        server = new TestServer(38413).pause("/Podcast33413/feed.xml", feed);
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        ((ListView)home.findViewById(R.id.list)).performItemClick(null, 5, 5);
        open(shadowOf(home).getNextStartedActivity());
        host.await(() -> Podcast33413_PlaylistManager.isExpanding(screen));
        settle();
        assertTrue(refreshItem().isActionViewExpanded());

        // Counting down release lets the held feed response finish; the list then reaches two rows
        // and the indicator collapses.
        server.release.countDown();
        host.await(() -> list(screen).getAdapter() != null && list(screen).getAdapter().getItemCount() == 2);
        settle();
        assertFalse(refreshItem().isActionViewExpanded());
        // Episode 2 is in row 0 and Episode 1 in row 1, so the listed order is the reverse of the
        // episode numbers.
        assertEquals("Episode 2: A higher tone", rowText(screen, 0, R.id.title_text));
        assertEquals("Episode 1: A first tone", rowText(screen, 1, R.id.title_text));

        controller.pause().stop().destroy();
        // The saved file and the SAVED status appear only after the screen is destroyed, and
        // possibly off the main thread, so they are polled for rather than asserted at once.
        host.await(() -> new File(app.getFilesDir(), "Podcast33413_playlist.json").exists()
            && Podcast33413_PlaylistManager.readStatus(app) == PlaylistStatus.SAVED);
        // With the server stopped, the next start can get its two rows only from the saved
        // playlist file.
        server.stop();

        // A new start reads the saved playlist back, with no server to expand it.
        Podcast33413_PlaylistManager.setLastPlaylist(null);
        openListed(new Intent(app, Podcast33413.class));
        assertEquals("Episode 1: A first tone", rowText(screen, 1, R.id.title_text));

        // A fresh paused server lets the refresh start an expansion that stays in progress until
        // released.
        server = new TestServer(38413).pause("/Podcast33413/feed.xml", feed);
        menu(screen, R.id.refresh);
        host.await(() -> Podcast33413_PlaylistManager.isExpanding(screen));
        // Turned while it refreshes, the screen goes on listing the episodes.
        controller.recreate();
        screen = controller.get();
        settle();
        // While the refresh is held, the recreated screen still lists both saved episodes.
        assertEquals(2, list(screen).getAdapter().getItemCount());
        server.release.countDown();
        host.await(() -> !Podcast33413_PlaylistManager.isExpanding(screen));
        settle();
        // Finishing the refresh from the same feed leaves exactly two rows, so refreshing neither
        // duplicates nor drops episodes.
        assertEquals(2, list(screen).getAdapter().getItemCount());
    }

    @Test
    public void rowsAndButtonsPlayPauseStopAndMoveThroughTheEpisodes() throws Exception
    {
        server = TestServer.podcastHost();
        // The AutoPlayTrack extra of 1 makes the screen start track 1 as soon as it opens.
        openListed(new Intent(app, Podcast33413.class).putExtra("AutoPlayTrack", 1));
        assertTrue(audio.isPlaying());
        assertEquals(1, audio.currentTrackIndex);

        // Streaming row 0 switches the player from track 1 to track 0.
        assertTrue(contextItem(screen, 0, R.string.audio_context_menu_stream));
        assertEquals(0, audio.currentTrackIndex);
        click(screen, R.id.pause);
        assertTrue(audio.isPaused());
        click(screen, R.id.play);
        assertTrue(audio.isPlaying());
        // Next from track 0 gives 1, and prev brings it back to 0.
        click(screen, R.id.next);
        assertEquals(1, audio.currentTrackIndex);
        click(screen, R.id.prev);
        assertEquals(0, audio.currentTrackIndex);
        assertTrue(contextItem(screen, 0, R.string.audio_context_menu_pause));
        assertTrue(audio.isPaused());
        assertTrue(contextItem(screen, 0, R.string.audio_context_menu_stop));
        assertTrue(audio.isStopped());
        // Row 1 is not the current track, so its context menu has no Pause entry and contextItem
        // returns false.
        assertFalse(contextItem(screen, 1, R.string.audio_context_menu_pause));
        click(screen, R.id.play);
        click(screen, R.id.stop);
        assertTrue(audio.isStopped());

        // A restart doesn't play the track the first start asked for again.
        controller.recreate();
        screen = controller.get();
        // After recreate the rows are listed again asynchronously, so the test waits for two items
        // before checking the player.
        host.await(() -> list(screen).getAdapter() != null && list(screen).getAdapter().getItemCount() == 2);
        settle();
        // The player stays stopped, showing that the AutoPlayTrack extra is not acted on again
        // after a restart.
        assertTrue(audio.isStopped());
    }

    @Test
    public void rowsDownloadCancelAndDeleteTheirEpisodes() throws Exception
    {
        byte[] feed = Files.readAllBytes(Paths.get("stubs/podcast-host/Podcast33413/feed.xml"));
        // episode1 answers at once with 4000 bytes; episode2 is 6 MiB and held, so its download
        // stays in progress until release is counted down.
        server = new TestServer(38413).serve("/Podcast33413/feed.xml", "application/rss+xml", feed)
            .serve("/Podcast33413/episode1.wav", "audio/wav", new byte[4000])
            .pause("/Podcast33413/episode2.wav", new byte[6 * 1024 * 1024]);
        openListed(new Intent(app, Podcast33413.class).putExtra("fromNotification", true));
        AudioCacheService cache = cache();
        String episode1 = HOST + "episode1.wav", episode2 = HOST + "episode2.wav";

        // The file path that AudioCacheMap derives for episode1 is registered, so the player can
        // prepare the downloaded copy it plays from.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new AudioCacheMap(1, null).createFilePath(episode1)), new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Row 1 holds episode1, since the feed lists episode 2 first.
        assertTrue(contextItem(screen, 1, R.string.audio_context_menu_download_and_play));
        host.await(() -> audio.isPlaying() && audio.currentTrackIndex == 1);
        assertTrue(audio.isPlayingFromCache());
        settle();
        assertEquals(CacheItem.CacheState.DOWNLOADED.getLabel(app), rowText(screen, 1, R.id.status_text));

        // Row 0 is the held episode2, so its download reaches DOWNLOADING and stays there long
        // enough to be cancelled.
        assertTrue(contextItem(screen, 0, R.string.audio_context_menu_download));
        host.await(() -> cache.getStatus(episode2) == CacheItem.CacheState.DOWNLOADING);
        settle();
        assertTrue(contextItem(screen, 0, R.string.audio_context_menu_cancel_download));
        server.release.countDown();
        // The cancel comes before the release, so the transfer ends as CANCELLED instead of
        // DOWNLOADED.
        host.await(() -> cache.getStatus(episode2) == CacheItem.CacheState.CANCELLED);
        settle();
        assertEquals(CacheItem.CacheState.CANCELLED.getLabel(app), rowText(screen, 0, R.id.status_text));

        click(screen, R.id.stop);
        // The path is read before deleting, because the file has to be checked after the cache
        // entry is gone.
        String path = cache.getFilePath(episode1);
        assertTrue(contextItem(screen, 1, R.string.audio_context_menu_delete));
        // The delete runs asynchronously; both the missing file and a toast are awaited.
        host.await(() -> !new File(path).exists() && ShadowToast.getTextOfLatestToast() != null);
        // Once the file is deleted, row 1's context menu no longer offers Delete.
        assertFalse(contextItem(screen, 1, R.string.audio_context_menu_delete));
    }

    @Test
    public void theMenuSharesRepeatsStopsGoesToTheCurrentTrackAndOpensThePreferences() throws Exception
    {
        server = TestServer.podcastHost();
        openListed(new Intent(app, Podcast33413.class).putExtra("fromNotification", true));
        // Streaming row 0 makes Episode 2 the current track, which the toolbar share names.
        assertTrue(contextItem(screen, 0, R.string.audio_context_menu_stream));

        menu(screen, R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text begins with the listening_to string formatted with the current title.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(app.getString(R.string.listening_to, "Episode 2: A higher tone")));
        // Sharing from a row names that row's episode, not the current one.
        assertTrue(contextItem(screen, 1, R.string.audio_context_menu_share));
        assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains("Episode 1: A first tone"));

        menu(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        // One tap on the repeat indicator moves ALL_TRACKS to OFF.
        click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);

        menu(screen, R.id.goto_current_track);
        Intent episode = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast33413_Episode.class.getName(), episode.getComponent().getClassName());
        // TRACK_INDEX is 0 because row 0 is the track being played.
        assertEquals(0, episode.getIntExtra("TRACK_INDEX", -1));

        menu(screen, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        menu(screen, R.id.stop);
        assertTrue(audio.isStopped());
    }
}
