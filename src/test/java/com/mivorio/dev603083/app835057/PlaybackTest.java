/*
 * Drives the two playlist managers and the audio service through started-service intents under
 * Robolectric, and checks them through the local broadcasts they send. A receiver registered
 * before each test records the managers' and the player's broadcasts in received. last and states
 * read that record, load clears it first, and expand and load both wait on it through
 * ServiceHost.await. The tests cover feed expansion, saving and loading playlist files with a
 * freshness limit, cancelling, transport commands, end-of-track repeat handling, and playing from
 * the download cache. A TestServer serves the feeds and episode files when a test needs them and
 * is stopped after it.
 */
package com.mivorio.dev603083.app835057;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The playlists, their managers and the player, as the podcast screens use them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
    /**
     * This is the package prefix for the player's own broadcast actions and extras, as in P +
     * "broadcast.STATE_CHANGED".
     */
    static final String P = "com.mivorio.dev603083.app835057.";
    /**
     * These are the action prefixes of the two playlist managers. Each manager's commands are the
     * prefix plus "action." and a name, and its results are the prefix plus "broadcast." and a
     * name.
     */
    static final String M13 = Podcast33413_PlaylistManager.getActionPrefix();
    static final String M14 = Podcast33414_PlaylistManager.getActionPrefix();
    /**
     * Both managers use these extra keys, so the same key names go into M13 and M14 intents.
     */
    static final String EXTRA = P + "PlaylistManager.extra.";

    Application app;
    /**
     * Runs and binds the services under test, and waits on asynchronous conditions through await.
     */
    ServiceHost host;
    /**
     * Stays null unless a test starts a server, which is why stop checks it first.
     */
    TestServer server;
    /**
     * Holds every broadcast the receiver has caught, in arrival order. Tests read it from the
     * newest end through last.
     */
    final List<Intent> received = new ArrayList<>();

    @Before
    public void start()
    {
        app = RuntimeEnvironment.getApplication();
        host = new ServiceHost();
        IntentFilter filter = new IntentFilter();
        // Adds the same five result broadcasts for each of the two manager prefixes, ten actions
        // in all.
        for (String prefix : new String[] { M13, M14 })
            for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
                filter.addAction(prefix + "broadcast." + name);
        // The player's four broadcasts use the bare package prefix rather than a manager prefix.
        for (String name : new String[] { "STATE_CHANGED", "TRACK_CHANGED", "POSITION_CHANGED", "ERROR" })
            filter.addAction(P + "broadcast." + name);
        // An intent that carries a category matches only a filter that lists that category, so
        // this lets broadcasts tagged CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager.sendBroadcast delivers through a main-thread handler, so an entry
        // appears here only after the main looper has run.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void stop()
    {
        if (server != null)
            server.stop();
    }

    /**
     * Scans from the newest entry backwards, so a repeated action yields its latest broadcast. It
     * returns null while none has arrived, and the await conditions rely on that null to keep
     * waiting.
     */
    Intent last(String action)
    {
        for (int i = received.size() - 1; i >= 0; i--)
            if (received.get(i).getAction().equals(action))
                return received.get(i);
        return null;
    }

    /**
     * Collects the STATE extra of each STATE_CHANGED broadcast in arrival order, for example
     * [Preparing, Playing] after a first play.
     */
    List<String> states()
    {
        List<String> states = new ArrayList<>();
        for (Intent intent : received)
            if (intent.getAction().equals(P + "broadcast.STATE_CHANGED"))
                states.add(intent.getStringExtra(P + "extra.STATE"));
        return states;
    }

    /**
     * Builds the three-track Podcast33414 playlist from four parallel resource arrays. The storage
     * key becomes the playlist id, which the load test reads back as PLAYLIST_ID.
     */
    static Playlist fixedPlaylist(Context context)
    {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.storageKey = "Podcast33414/podcast_playlist_2";
        return builder.addTracks(context, R.array.Podcast33414_track_files, R.array.Podcast33414_track_titles,
            R.array.Podcast33414_track_descriptions, R.array.Podcast33414_track_types).build();
    }

    /** EXPAND of the Podcast33413 feed, as the list screen asks for it. */
    Intent expandIntent()
    {
        // Seeds the manager's last playlist with an empty one that carries the storage key. The
        // expansion test later finds this key as the expanded playlist's id.
        Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(app);
        seed.storageKey = "Podcast33413/podcast_playlist_1";
        Podcast33413_PlaylistManager.setLastPlaylist(seed.build());
        // Names only the resource arrays. Callers that want the result saved add FILENAME and
        // SAVE_AFTER_EXPANDING, as expand does.
        return new Intent(M13 + "action.EXPAND", null, app, Podcast33413_PlaylistManager.class)
            .putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast33413_track_files)
            .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast33413_track_titles)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast33413_track_descriptions)
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast33413_track_types);
    }

    void expand() throws Exception
    {
        app.startService(expandIntent().putExtra(EXTRA + "FILENAME", "Podcast33413_playlist.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        // Ending on ERROR as well keeps a failed fetch from holding the wait until it times out.
        // received is not cleared here, so a second expand in one test must clear it first, as the
        // error test does, or the earlier result would end the wait at once.
        host.await(() -> last(M13 + "broadcast.PLAYLIST_SAVED") != null || last(M13 + "broadcast.ERROR") != null);
    }

    void load(String prefix, Class<?> manager, String filename, long maxAge) throws Exception
    {
        // Clearing first makes sure the result waited on, and read afterwards through last,
        // belongs to this load and not to an earlier one.
        received.clear();
        // maxAge is in milliseconds: a saved file older than this comes back as
        // PLAYLIST_NOT_LOADED with STATUS STALE.
        app.startService(new Intent(prefix + "action.LOAD", null, app, manager)
            .putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
        host.await(() -> last(prefix + "broadcast.PLAYLIST_LOADED") != null || last(prefix + "broadcast.PLAYLIST_NOT_LOADED") != null);
    }

    @Test
    public void expandingTheFeedListsItsEpisodesAndSavesThem() throws Exception
    {
        server = TestServer.podcastHost();
        expand();

        assertNotNull(last(M13 + "broadcast.PLAYLIST_EXPANDED"));
        Playlist playlist = Podcast33413_PlaylistManager.getLastPlaylist();
        // The seed's storage key survives the expansion as the playlist id.
        assertEquals("Podcast33413/podcast_playlist_1", playlist.id);
        assertEquals(2, playlist.size());
        AudioItem episode = playlist.getItem(0);
        assertEquals("http://127.0.0.1:38413/Podcast33413/episode2.wav", episode.uri);
        assertEquals("Episode 2: A higher tone", episode.title);
        assertEquals("One second of a C.", episode.description);
        assertEquals("Tue, 15 Dec 2026 09:00:00 +0000", episode.date);
        // The feed gives this episode a duration of 0:01, which is read as 1, so durations are
        // held in whole seconds.
        assertEquals(1, episode.duration);
        assertEquals("Mivorio", playlist.author);
        assertEquals("http://127.0.0.1:38413/Podcast33413/cover.png", playlist.imageUrl);
        assertEquals("http://127.0.0.1:38413/Podcast33413/", playlist.link);
        assertEquals("Podcast33413", playlist.ownerName);
        // SAVED shows that the SAVE_AFTER_EXPANDING flag sent by expand took effect.
        assertEquals(PlaylistStatus.SAVED, Podcast33413_PlaylistManager.readStatus(app));

        // Reloading the file that the expansion wrote, within a one-minute age limit, must give
        // back the same two items in the same order.
        load(M13, Podcast33413_PlaylistManager.class, "Podcast33413_playlist.json", 60000);
        assertEquals(2, Podcast33413_PlaylistManager.getLastPlaylist().size());
        assertEquals(episode.uri, Podcast33413_PlaylistManager.getLastPlaylist().getItem(0).uri);
    }

    @Test
    public void anEpisodeWithAnEmptyDurationIsListedWithDurationZero() throws Exception
    {
        // The stub feed is read from a path relative to the working directory.
        String feed = new String(Files.readAllBytes(Paths.get("stubs/podcast-host/Podcast33413/feed.xml")), StandardCharsets.UTF_8);
        // String.replace swaps every exact "0:01" tag, yet item 1 still has duration 1 afterwards,
        // so only item 0's tag is written that way.
        server = new TestServer(38413).serve("/Podcast33413/feed.xml", "application/rss+xml",
            feed.replace("<itunes:duration>0:01</itunes:duration>", "<itunes:duration/>").getBytes(StandardCharsets.UTF_8));
        expand();

        Playlist playlist = Podcast33413_PlaylistManager.getLastPlaylist();
        assertEquals(2, playlist.size());
        // An empty duration tag gives 0 rather than an error, and the playlist is still saved.
        assertEquals(0, playlist.getItem(0).duration);
        assertEquals(1, playlist.getItem(1).duration);
        assertEquals(PlaylistStatus.SAVED, Podcast33413_PlaylistManager.readStatus(app));
    }

    @Test
    public void aFeedThatCantBeFetchedOrReadIsAnExpandError() throws Exception
    {
        // No server is running yet, so the fetch cannot connect.
        expand();
        assertEquals("ERROR_EXPANDING", last(M13 + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));

        received.clear();
        // An HTML page served in place of the feed must also end in ERROR_EXPANDING, not in an
        // empty playlist.
        server = new TestServer(38413).serve("/Podcast33413/feed.xml", "text/html", "<html><body>Not found</body></html>".getBytes());
        expand();
        assertEquals("ERROR_EXPANDING", last(M13 + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsAnExpansion() throws Exception
    {
        // pause holds the response until release is counted down, which keeps the expansion in
        // flight.
        server = new TestServer(38413).pause("/Podcast33413/feed.xml", "<rss><channel><title>T</title></channel></rss>".getBytes());
        app.startService(expandIntent());
        host.await(() -> Podcast33413_PlaylistManager.isExpanding(app));
        // Gives the fetch time to reach the held response before the cancel is sent.
        Thread.sleep(300);
        app.startService(new Intent(M13 + "action.CANCEL", null, app, Podcast33413_PlaylistManager.class));
        // Runs the queued CANCEL start so it reaches the manager while the fetch is still held.
        host.runStartedServices();
        // The response is released only after the cancel, so the finished fetch must be discarded:
        // the test expects an ERROR with CANCELLED_EXPANDING and no EXPANDED broadcast.
        server.release.countDown();

        host.await(() -> last(M13 + "broadcast.ERROR") != null);
        assertEquals("CANCELLED_EXPANDING", last(M13 + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(null, last(M13 + "broadcast.PLAYLIST_EXPANDED"));
    }

    @Test
    public void aPlayAfterAnExpansionPlaysTheExpandedPlaylist() throws Exception
    {
        server = TestServer.podcastHost();
        // Saves and loads an empty playlist under the same key, so the manager already holds it
        // when the expansion replaces it.
        Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(app);
        seed.storageKey = "Podcast33413/podcast_playlist_1";
        new Playlist.PlaylistLoader(seed.build()).save(app, "Podcast33413_playlist.json");
        load(M13, Podcast33413_PlaylistManager.class, "Podcast33413_playlist.json", 60000);
        app.startService(expandIntent());
        host.await(() -> last(M13 + "broadcast.PLAYLIST_EXPANDED") != null);
        Playlist expanded = Podcast33413_PlaylistManager.getLastPlaylist();
        AudioService audio = player(null);
        // Robolectric's MediaPlayer prepares only data sources registered through addMediaInfo.
        // Here the duration is 2000 ms and the preparation delay is 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(expanded.getItem(1).uri), new ShadowMediaPlayer.MediaInfo(2000, 0));

        // Sends the pending intent the list builds to download item 1. The player must end up on
        // that item of the expanded playlist.
        Podcast33413.createDownloadIntent(app, expanded, 1, null, RequestCodes.next()).send();
        host.await(audio::isPlaying);
        assertEquals(expanded.getItem(1).uri, audio.getCurrentItem().uri);
    }

    @Test
    public void aSavedPlaylistIsLoadedWhileFreshAndNotWhenStaleOrMissing() throws Exception
    {
        // Saves through the manager, then clears its current playlist, so the load that follows
        // can only succeed from the file.
        Podcast33414_PlaylistManager.setCurrentPlaylist(fixedPlaylist(app));
        app.startService(new Intent(M14 + "action.SAVE", null, app, Podcast33414_PlaylistManager.class).putExtra(EXTRA + "FILENAME", "Podcast33414_playlist.json"));
        host.await(() -> last(M14 + "broadcast.PLAYLIST_SAVED") != null);
        Podcast33414_PlaylistManager.setCurrentPlaylist(null);

        load(M14, Podcast33414_PlaylistManager.class, "Podcast33414_playlist.json", 60000);
        assertEquals("Podcast33414/podcast_playlist_2", last(M14 + "broadcast.PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("Noon tone", Podcast33414_PlaylistManager.getCurrentPlaylist().getItem(1).title);

        // Sleeping 20 ms makes the file older than the 10 ms limit passed next, so that load
        // reports STALE.
        Thread.sleep(20);
        load(M14, Podcast33414_PlaylistManager.class, "Podcast33414_playlist.json", 10);
        assertEquals("STALE", last(M14 + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // A file that was never saved gives NOT_FOUND rather than STALE.
        load(M14, Podcast33414_PlaylistManager.class, "missing.json", 60000);
        assertEquals("NOT_FOUND", last(M14 + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void theFixedPlaylistIsBuiltFromTheArrays()
    {
        // The Podcast33414 arrays describe fixed tracks and are not expandable, while the
        // Podcast33413 arrays are.
        assertFalse(Playlist.isExpandable(app, R.array.Podcast33414_track_types, R.array.Podcast33414_track_files));
        assertTrue(Playlist.isExpandable(app, R.array.Podcast33413_track_types, R.array.Podcast33413_track_files));
        Playlist playlist = fixedPlaylist(app);
        assertEquals(3, playlist.size());
        assertEquals("http://127.0.0.1:38413/Podcast33414/episode3.wav", playlist.getItem(2).uri);
        assertEquals("Evening tone", playlist.getItem(2).title);
        assertTrue(playlist.getItem(2).isRemote());
        // A freshly built playlist has no current track yet, which shows as index -1.
        assertEquals(-1, playlist.getCurrentIndex());
    }

    /**
     * Binds the player and cache services, then runs pending main-looper work. It registers each
     * track URI with the shadow player at 2000 ms, hands over the playlist and marks the service
     * active. With a null playlist no media is registered, so the caller must register its own.
     */
    AudioService player(Playlist playlist)
    {
        AudioService audio = host.bindPlayerAndCache();
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; playlist != null && i < playlist.size(); i++)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playlist.getItem(i).uri), new ShadowMediaPlayer.MediaInfo(2000, 0));
        audio.setPlaylist(playlist);
        audio.setActive(true);
        return audio;
    }

    /**
     * Sends a player command as a started-service intent with player type 2. A negative trackIndex
     * or seekTo leaves that extra out, so send(pause, -1, -1) carries neither. It then runs the
     * started service and idles the main looper, so any resulting broadcasts land in received.
     */
    void send(String action, int trackIndex, int seekTo) throws Exception
    {
        Intent intent = new Intent(action, null, app, AudioService.class).putExtra(P + "extra.PLAYER_TYPE", 2);
        if (trackIndex >= 0)
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        if (seekTo >= 0)
            intent.putExtra(P + "extra.SEEK_TO", seekTo);
        app.startService(intent);
        host.runStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playPauseResumeNextPreviousSeekAndStop() throws Exception
    {
        AudioService audio = player(fixedPlaylist(app));
        send(audio.getPlayAction(), 0, -1);
        assertTrue(audio.isPlaying());
        assertEquals(0, last(P + "broadcast.TRACK_CHANGED").getIntExtra(P + "extra.TRACK_INDEX", -1));
        Intent playing = last(P + "broadcast.STATE_CHANGED");
        assertEquals(2, playing.getIntExtra(P + "extra.PLAYER_TYPE", 0));
        assertEquals("Morning tone", ((AudioItem)playing.getParcelableExtra(P + "extra.CURRENT_ITEM")).title);
        // received has not been cleared since start, so states shows the full history: Preparing,
        // then Playing.
        assertEquals(List.of("Preparing", "Playing"), states());
        // The foreground notification's content intent must reopen the Podcast33414 screen with
        // fromNotification set.
        Intent owner = shadowOf(shadowOf(audio).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(P + "Podcast33414", owner.getComponent().getClassName());
        assertTrue(owner.getBooleanExtra("fromNotification", false));

        // Advancing the looper by 1.2 s lets the position updates run, so a POSITION_CHANGED with
        // a position above 0 has arrived.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertTrue(last(P + "broadcast.POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1) > 0);
        assertEquals(audio.getCurrentItem().uri, last(P + "broadcast.POSITION_CHANGED").getStringExtra(P + "extra.FILE"));
        send(audio.getPauseAction(), -1, -1);
        assertTrue(audio.isPaused());
        int position = audio.getCurrentPosition();
        // A PLAY for the same track after a pause must resume at the paused position rather than
        // restart.
        send(audio.getPlayAction(), 0, -1);
        assertTrue(audio.isPlaying());
        assertEquals(position, audio.getCurrentPosition());

        send(audio.getNextAction(), -1, -1);
        assertEquals(1, audio.currentTrackIndex);
        // Starting from track 1, two PREVIOUS steps go 1 to 0 to 2, so PREVIOUS wraps from the
        // first of three tracks to the last.
        send(audio.getPreviousAction(), -1, -1);
        send(audio.getPreviousAction(), -1, -1);
        assertEquals(2, audio.currentTrackIndex);
        assertEquals("Evening tone", audio.getNowPlayingText());

        // A PLAY for track 1 with a seek of 1500 starts that track at 1500 ms.
        send(audio.getPlayAction(), 1, 1500);
        assertEquals(1500, audio.getCurrentPosition());
        send(audio.getStopAction(), -1, -1);
        assertTrue(audio.isStopped());
        assertEquals("Stopped", last(P + "broadcast.STATE_CHANGED").getStringExtra(P + "extra.STATE"));
    }

    @Test
    public void theEndOfATrackAdvancesAsTheRepeatModeSays() throws Exception
    {
        Playlist playlist = fixedPlaylist(app);
        AudioService audio = player(playlist);

        send(audio.getPlayAction(), 1, -1);
        // Each track lasts 2000 ms, so 2100 ms of looper time ends track 1 and moves on to track
        // 2. Another 2100 ms ends the last track and, with the repeat mode unchanged, stops
        // playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(2, audio.currentTrackIndex);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertTrue(audio.isStopped());

        // With ALL_TRACKS, the end of track 2, the last one, wraps to track 0 and keeps playing.
        audio.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(audio.getPlayAction(), 2, -1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(0, audio.currentTrackIndex);
        assertTrue(audio.isPlaying());

        audio.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Clearing first makes sure the TRACK_CHANGED checked below comes from the ONE_TRACK
        // replay of track 0.
        received.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(0, audio.currentTrackIndex);
        assertEquals(0, last(P + "broadcast.TRACK_CHANGED").getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertTrue(audio.isPlaying());
    }

    @Test
    public void aDownloadedEpisodePlaysFromItsFile() throws Exception
    {
        server = TestServer.podcastHost();
        Playlist playlist = fixedPlaylist(app);
        AudioCacheService cache = host.bind(AudioCacheService.class);
        cache.setCurrentCache("audio_cache.dat");
        String uri = playlist.getItem(0).uri;
        // Downloads episode 1 into the cache named by setCurrentCache, then waits for it to reach
        // DOWNLOADED.
        cache.downloadFile(uri, false);
        host.await(() -> cache.getStatus(uri) == CacheItem.CacheState.DOWNLOADED);

        AudioService audio = player(null);
        audio.setPlaylist(playlist);
        // Only the local file path is registered, not the remote URI, so playback succeeds only if
        // the player opens the cached file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getFilePath(uri)), new ShadowMediaPlayer.MediaInfo(2000, 0));
        send(audio.getPlayAction(), 0, -1);
        assertTrue(audio.isPlaying());
        assertTrue(audio.isPlayingFromCache());
        assertFalse(audio.isStreaming());
        assertTrue(new File(cache.getFilePath(uri)).exists());
    }

    @Test
    public void anEpisodeStillDownloadingIsStreamedNotPlayedFromItsPartFile() throws Exception
    {
        // A 6 MiB body held by pause keeps the download in DOWNLOADING with a partly written file.
        server = new TestServer(38413).pause("/Podcast33414/episode1.wav", new byte[6 * 1024 * 1024]);
        Playlist playlist = fixedPlaylist(app);
        String uri = playlist.getItem(0).uri;
        AudioCacheService cache = host.bind(AudioCacheService.class);
        cache.setCurrentCache("audio_cache.dat");
        cache.downloadFile(uri, false);
        // Waits until some bytes are on disk, so a part file exists that the player must not use.
        host.await(() -> cache.getStatus(uri) == CacheItem.CacheState.DOWNLOADING && new File(cache.getFilePath(uri)).length() > 0);

        // player registers only the remote URI, so playback here can only work by streaming.
        AudioService audio = player(playlist);
        send(audio.getPlayAction(), 0, -1);
        assertTrue(audio.isPlaying());
        assertFalse(audio.isPlayingFromCache());
    }

    @Test
    public void aPlayForAPlaylistNotInMemoryLoadsItThroughItsManager() throws Exception
    {
        Playlist saved = fixedPlaylist(app);
        // The playlist exists only in the saved file, and the player is given none in memory, so
        // the PLAY must make the manager load it.
        new Playlist.PlaylistLoader(saved).save(app, "Podcast33414_playlist.json");
        AudioService audio = player(null);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(saved.getItem(1).uri), new ShadowMediaPlayer.MediaInfo(2000, 0));

        // The PLAY that a download-and-play leaves for when the download ends, as the list builds it.
        Podcast33414.buildPlayPendingIntent(app, saved, 1, "Noon tone", RequestCodes.next()).send();
        host.await(audio::isPlaying);

        assertEquals(saved.id, audio.getPlaylist().id);
        assertEquals(1, audio.currentTrackIndex);
        assertEquals("Noon tone", audio.getCurrentItem().title);
    }
}
