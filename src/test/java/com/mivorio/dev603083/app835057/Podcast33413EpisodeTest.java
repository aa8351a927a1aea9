/*
 * Exercises the Podcast33413 episode screen as it is reached from the feed list. openFromRow
 * builds the list, waits for both rows, taps one, stops the list and starts the episode screen
 * with the intent the tap produced. The helpers settle, click, menu and text drive the screen and
 * read it back. trackChanged sends a TRACK_CHANGED broadcast, as the player would, to move the
 * screen to another episode. The tests cover what is shown, the transport controls, seeking and
 * rewinding with positions kept per URI in the cache, sharing, downloading with progress,
 * cancelling and deleting, and the download-first play mode.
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
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The Podcast33413 episode screen, opened from a row of the list as the list opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast33413EpisodeTest extends PodcastScreenTest
{
    static final String HOST = "http://127.0.0.1:38413/Podcast33413/";
    Podcast33413_Episode screen;

    @Before
    public void registerEpisodes()
    {
        // These are registered before each test because Robolectric resets the shadow player's
        // media info between tests. Each has a 4000 ms duration and no preparation delay.
        for (String episode : new String[] { "episode1.wav", "episode2.wav" })
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(HOST + episode), new ShadowMediaPlayer.MediaInfo(4000, 0));
    }

    /** Lists the feed, taps a row, then starts the episode screen the ad stand-in launched. */
    void openFromRow(int position) throws Exception
    {
        ActivityController<Podcast33413> list = Robolectric.buildActivity(Podcast33413.class,
            new Intent(app, Podcast33413.class).putExtra("fromNotification", true)).setup().visible();
        // Taps only once the RecyclerView adapter holds both feed items, since an earlier tap
        // would find no view holder.
        host.await(() -> list(list.get()).getAdapter() != null && list(list.get()).getAdapter().getItemCount() == 2);
        settle();
        list(list.get()).findViewHolderForAdapterPosition(position).itemView.performClick();
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        // The list leaves the foreground before the episode screen starts, as it would on a real
        // device.
        list.pause().stop();
        settle();
        screen = Robolectric.buildActivity(Podcast33413_Episode.class, intent).setup().visible().get();
        settle();
    }

    void trackChanged(int index) throws Exception
    {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.mivorio.dev603083.app835057.broadcast.TRACK_CHANGED")
            .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.mivorio.dev603083.app835057.extra.TRACK_INDEX", index));
        settle();
    }

    @Test
    public void showsTheEpisodeAndPlaysPausesSeeksRewindsStopsAndShares() throws Exception
    {
        server = TestServer.podcastHost();
        openFromRow(0);
        // Row 0 shows episode 2, and its one-second duration is shown as 0:01.
        assertEquals("Episode 2: A higher tone", text(screen, R.id.title_text));
        assertEquals("1 of 2", text(screen, R.id.track_text));
        assertEquals("One second of a C.", text(screen, R.id.description_text));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.date_text).getVisibility());
        assertEquals("0:01", text(screen, R.id.time_total));

        click(screen, R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(0, audio.currentTrackIndex);
        click(screen, R.id.pause);
        assertTrue(audio.isPaused());

        AudioCacheService cache = cache();
        SeekBar seekBar = (SeekBar)screen.findViewById(R.id.seekbar);
        // Calls the listener directly, as a user drag to 700 would. The position is stored per
        // URI, so episode 1 stays at 0.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 700, true);
        settle();
        assertEquals(700, audio.getCurrentPosition());
        assertEquals(700, cache.getPosition(HOST + "episode2.wav"));
        assertEquals(0, cache.getPosition(HOST + "episode1.wav"));

        // Rewind returns both the player and the stored position to 0.
        menu(screen, R.id.rewind);
        assertEquals(0, audio.getCurrentPosition());
        assertEquals(0, cache.getPosition(HOST + "episode2.wav"));
        click(screen, R.id.play);
        menu(screen, R.id.stop);
        assertTrue(audio.isStopped());

        menu(screen, R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Episode 2: A higher tone"));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(HOST + "episode2.wav"));

        // Index 1 moves the screen to episode 1 and the counter to 2 of 2.
        trackChanged(1);
        assertEquals("Episode 1: A first tone", text(screen, R.id.title_text));
        assertEquals("2 of 2", text(screen, R.id.track_text));
    }

    @Test
    public void downloadsWithProgressCancelsAndDeletes() throws Exception
    {
        byte[] feed = Files.readAllBytes(Paths.get("stubs/podcast-host/Podcast33413/feed.xml"));
        // Episode 1 is a small 4000-byte file that completes. Episode 2 is held so the download
        // stays in progress while the progress bar and the cancel option are checked.
        server = new TestServer(38413).serve("/Podcast33413/feed.xml", "application/rss+xml", feed)
            .serve("/Podcast33413/episode1.wav", "audio/wav", new byte[4000])
            .pause("/Podcast33413/episode2.wav", new byte[6 * 1024 * 1024]);
        openFromRow(0);
        AudioCacheService cache = cache();

        menu(screen, R.id.download);
        host.await(() -> text(screen, R.id.status_text).startsWith("Downloading "));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.download_progress).getVisibility());
        menu(screen, R.id.cancel_download);
        // Releasing the held body after the cancel lets the download end as CANCELLED.
        server.release.countDown();
        host.await(() -> cache.getStatus(HOST + "episode2.wav") == CacheItem.CacheState.CANCELLED);
        settle();
        assertEquals(CacheItem.CacheState.CANCELLED.getLabel(app), text(screen, R.id.status_text));

        trackChanged(1);
        menu(screen, R.id.download);
        host.await(() -> cache.getStatus(HOST + "episode1.wav") == CacheItem.CacheState.DOWNLOADED);
        settle();
        assertEquals(CacheItem.CacheState.DOWNLOADED.getLabel(app), text(screen, R.id.status_text));
        assertTrue(shown(screen, R.id.delete));
        String path = cache.getFilePath(HOST + "episode1.wav");
        menu(screen, R.id.delete);
        // Waits for the file to be gone and for a toast before the status text is checked.
        host.await(() -> !new File(path).exists() && ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.status_deleted), text(screen, R.id.status_text));
    }

    @Test
    public void theDownloadFirstPlayModeDownloadsThenPlaysTheFile() throws Exception
    {
        server = TestServer.podcastHost();
        // commit writes synchronously, so the screen sees DOWNLOAD as its default play mode.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        String uri = HOST + "episode2.wav";
        // Only the cache file path that AudioCacheMap builds for episode 2 is registered alongside
        // the URIs, and the test requires playback from the cache, so it must come from the
        // downloaded file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new AudioCacheMap(1, null).createFilePath(uri)), new ShadowMediaPlayer.MediaInfo(4000, 0));
        openFromRow(0);

        click(screen, R.id.play);
        host.await(audio::isPlaying);
        assertTrue(audio.isPlayingFromCache());
        assertTrue(new File(cache().getFilePath(uri)).exists());
    }
}
