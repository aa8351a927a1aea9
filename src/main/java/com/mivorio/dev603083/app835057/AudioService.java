/*
 * Plays a Playlist's tracks with one MediaPlayer at a time. It is driven by start commands and by
 * bound screens calling its public methods. playTrack releases the old player, picks a data source
 * (cached file, asset, raw resource or the uri) and prepares it asynchronously. onPrepared then
 * seeks, starts and goes foreground, and onCompletion asks the playlist for the next track. Every
 * state change passes through setState, which mirrors it into the playlist and broadcasts
 * STATE_CHANGED. A PLAY for a playlist not held waits in pendingPlay until a PLAYLIST_LOADED
 * broadcast arrives and loadedPlaylist has the matching id.
 */
package com.mivorio.dev603083.app835057;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The player: plays the tracks of the playlist a screen hands it, one after another as the
 * repeat mode says, and tells the screens of each change by local broadcast. A downloaded
 * episode is played from its cached file. A PLAY that names a playlist it doesn't hold (a
 * download's autoplay, maybe in a new process) loads that playlist through its manager first.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing lasts from prepareAsync until onPrepared or an error. isPlaying counts only
     * Playing.
     */
    public enum PlaybackState { Playing, Paused, Stopped, Preparing }

    private static final String PREFIX = "com.mivorio.dev603083.app835057.";
    static final String ACTION_START = PREFIX + "audio.action.START";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    /**
     * Milliseconds between position broadcasts.
     */
    private static final int POSITION_INTERVAL = 1000;

    /** The playlist a manager loaded last; a pending PLAY takes it when its id matches. */
    private static volatile Playlist loadedPlaylist;

    /** 2 for the podcast screens. */
    public int playerType;
    /**
     * Starts at -1 before any track. playTrack keeps it in step with the playlist's index, and
     * play compares it with TRACK_INDEX to detect a resume.
     */
    public int currentTrackIndex = -1;
    public PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next release. It guards the player calls that need
     * preparation: position, duration and seek.
     */
    private boolean prepared;
    private boolean active;
    /**
     * Set for each track in playTrack. It separates a remote track read from its downloaded file
     * from one that is streamed.
     */
    private boolean playingFromCache;
    /**
     * Milliseconds to seek to once the player is prepared.
     */
    private int pendingSeek;
    /**
     * Holds only the latest PLAY that waits for its playlist; a second load overwrites it.
     */
    private Intent pendingPlay;
    private BroadcastReceiver playlistLoadedReceiver;
    private AudioCacheService cacheService;
    private LocalBroadcastManager broadcastManager;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * cacheService is null until the bind from onCreate connects and after a disconnect. In those
     * states playTrack treats remote tracks as not cached.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast requires the binder to be a LocalBinder.
            cacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    /**
     * Sends the playing track's position in milliseconds and its uri only while a screen has set
     * active. Otherwise it skips the send but keeps looping.
     */
    private final Runnable positionUpdate = new Runnable() {
        @Override
        public void run() {
            if (active && isPlaying()) {
                Intent intent = broadcast("POSITION_CHANGED");
                intent.putExtra(PREFIX + "extra.SEEK_POSITION", getCurrentPosition());
                intent.putExtra(PREFIX + "extra.FILE", getCurrentItem().uri);
                broadcastManager.sendBroadcast(intent);
            }
            // Reposting every time keeps the one-second tick alive while nothing plays. onDestroy
            // removes it.
            handler.postDelayed(this, POSITION_INTERVAL);
        }
    };

    /** Called by a playlist manager, on its worker thread, when it has loaded a playlist. */
    static void onPlaylistLoaded(Playlist playlist) {
        // Volatile because a manager writes it from its worker thread while the main thread reads
        // it in play and in the receiver.
        loadedPlaylist = playlist;
    }

    /** Called by a playlist manager with the playlist it has expanded, which replaces a loaded copy. */
    static void onPlaylistExpanded(Playlist playlist) {
        Playlist loaded = loadedPlaylist;
        // Only a playlist that isSameAs the loaded one replaces it, so expanding another playlist
        // cannot displace the one a pending PLAY waits for.
        if (loaded != null && loaded.isSameAs(playlist)) {
            loadedPlaylist = playlist;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from API 26, so older versions skip creating one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    "audio_playback", getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // The connection arrives later and asynchronously, so a track played before then is not
        // looked up in the cache.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        handler.postDelayed(positionUpdate, POSITION_INTERVAL);
    }

    @Override
    public void onDestroy() {
        // Without this, the self-reposting tick would keep running on the main looper after the
        // service is gone.
        handler.removeCallbacks(positionUpdate);
        // The receiver exists only after a first loadPlaylist.
        if (playlistLoadedReceiver != null) {
            broadcastManager.unregisterReceiver(playlistLoadedReceiver);
        }
        releasePlayer();
        // Pairs with the bindService call in onCreate.
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder wrapping this service, through which screens call its
        // public methods directly.
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no branch and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action) && playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
            playTrack(playlist.getCurrentIndex(), 0);
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null && playlist.size() > 0) {
            playlist.previous();
            playTrack(playlist.getCurrentIndex(), 0);
        }
        // The system does not recreate the service after killing it; a later start or bind creates
        // it again.
        return START_NOT_STICKY;
    }

    /**
     * PLAY with TRACK_INDEX plays that track of the playlist, from SEEK_TO if given; the current
     * track, when paused, goes on where it was. When PLAYLIST_ID names a playlist the service
     * doesn't hold, PLAYLIST_LOAD_INTENT loads it and the track plays once it is loaded.
     */
    private void play(Intent intent) {
        // Without the extra, the last player type is kept.
        playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
        // A PLAY with no PLAYLIST_ID, or with the held playlist's id, uses the held playlist as it
        // is.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            Playlist loaded = loadedPlaylist;
            PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
            // A matching loadedPlaylist is taken at once. Otherwise, with a load intent, the play
            // is deferred. With neither, the old playlist stays and TRACK_INDEX applies to it.
            if (loaded != null && playlistId.equals(loaded.id)) {
                playlist = loaded;
            } else if (loadIntent != null) {
                loadPlaylist(intent, loadIntent);
                return;
            }
        }
        int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
        int seekTo = intent.getIntExtra(PREFIX + "extra.SEEK_TO", -1);
        // Resume case: TRACK_INDEX 3 while track 3 is paused and no SEEK_TO restarts the existing
        // player without preparing again. Any SEEK_TO, even 0, plays the track again from scratch.
        if (index == currentTrackIndex && state == PlaybackState.Paused && seekTo < 0) {
            player.start();
            setState(PlaybackState.Playing);
        } else if (playlist != null) {
            // A missing SEEK_TO (-1) becomes 0. An index with no item makes playTrack stop.
            playTrack(index, Math.max(seekTo, 0));
        }
    }

    private void loadPlaylist(Intent play, PendingIntent loadIntent) {
        pendingPlay = play;
        // One receiver is reused. On a later load it is unregistered first, because the new filter
        // may name a different manager's prefix.
        if (playlistLoadedReceiver == null) {
            playlistLoadedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Intent waiting = pendingPlay;
                    Playlist loaded = loadedPlaylist;
                    // The playlist comes from loadedPlaylist, not from the broadcast. The id check
                    // makes a load of some other playlist leave the waiting play untouched.
                    if (waiting != null && loaded != null && loaded.id.equals(waiting.getStringExtra(PREFIX + "extra.PLAYLIST_ID"))) {
                        pendingPlay = null;
                        // Calling play again now finds the playlist in loadedPlaylist and reaches
                        // the track. The receiver stays registered for later loads.
                        play(waiting);
                    }
                }
            };
        } else {
            broadcastManager.unregisterReceiver(playlistLoadedReceiver);
        }
        // For a manager prefix P, the action is P followed by "broadcast.PLAYLIST_LOADED".
        IntentFilter filter = new IntentFilter(play.getStringExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX") + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistLoadedReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A canceled load intent drops the waiting play, so no track starts.
            pendingPlay = null;
        }
    }

    private void playTrack(int index, int seekTo) {
        AudioItem item = playlist.getItem(index);
        // With no item at the index, playback stops instead of keeping the old track.
        if (item == null) {
            stop();
            return;
        }
        // Releasing first keeps one MediaPlayer at a time. It also clears prepared, so position
        // and duration read -1 until the new player is ready.
        releasePlayer();
        currentTrackIndex = index;
        playlist.setCurrentIndex(index);
        pendingSeek = seekTo;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            String cachedPath = cacheService != null && item.isRemote() ? cacheService.getFilePath(item.uri) : "";
            // The cached file is used only when the item has keepFile set and the file still
            // exists. For example, a recorded path whose file was deleted falls back to streaming
            // the uri.
            playingFromCache = cachedPath.length() > 0 && cacheService.getItem(item.uri).keepFile && new File(cachedPath).exists();
            if (playingFromCache) {
                player.setDataSource(cachedPath);
            } else if (item.isAsset()) {
                // Asset uris are relative to the playlist's folder in assets. The descriptor is
                // closed right after setDataSource returns, which MediaPlayer permits.
                AssetFileDescriptor descriptor = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            } else if (item.isResource()) {
                player.setDataSource(this, Uri.parse("android.resource://" + getPackageName() + "/raw/" + item.uri));
            } else {
                player.setDataSource(item.uri);
            }
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A failed setup is reported like a playback error, with an ERROR broadcast and then a
            // stop. TRACK_CHANGED is not sent.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return;
        }
        // Screens get the new index and title as soon as preparation begins, before any sound
        // plays.
        Intent changed = broadcast("TRACK_CHANGED");
        changed.putExtra(PREFIX + "extra.TRACK_INDEX", index);
        broadcastManager.sendBroadcast(changed);
        broadcastManager.sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED"));
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // A seek of 0 needs no call. The seek comes before start so playback begins at the saved
        // position.
        if (pendingSeek > 0) {
            mediaPlayer.seekTo(pendingSeek);
        }
        mediaPlayer.start();
        setState(PlaybackState.Playing);
        // The service goes foreground only once a track plays. Each new track reuses the same
        // notification id, which updates the title. Tapping opens the playlist's owner screen with
        // fromNotification set.
        startForeground(R.id.audio_playback_notification, new NotificationCompat.Builder(this, "audio_playback")
                .setContentTitle(getNowPlayingText())
                .setContentText(playlist.title)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent().setClassName(this, playlist.ownerClassName)
                        .putExtra("fromNotification", true), PendingIntent.FLAG_UPDATE_CURRENT))
                .build());
    }

    /** At the end of a track: the next one as the repeat mode says, or stop at the end. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // END_OF_TRACK lets the playlist apply its repeat mode. A false return means there is no
        // next track.
        if (playlist.next(Playlist.AdvanceReason.END_OF_TRACK)) {
            playTrack(playlist.getCurrentIndex(), 0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Intent intent = broadcast("ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.unable_to_play, getNowPlayingText()));
        broadcastManager.sendBroadcast(intent);
        stop();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void pause() {
        // Pausing in any state but Playing does nothing, including while Preparing.
        if (isPlaying()) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // Passing true also removes the playback notification.
        stopForeground(true);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // prepared is cleared even when there was no player.
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        intent.putExtra(PREFIX + "extra.CURRENT_ITEM", getCurrentItem());
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent broadcast(String name) {
        // Every broadcast shares the prefix and the default category, so a receiver's filter must
        // include that category to match.
        return new Intent(PREFIX + "broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Hands the service the playlist to play; the track in play goes on until another is played. */
    public void setPlaylist(Playlist playlist) {
        // currentTrackIndex is not reset, so getCurrentItem reads the new playlist at the old
        // index until the next playTrack.
        this.playlist = playlist;
    }

    /** While active, the position of the track in play is broadcast every second. */
    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    public int getPlayerType() {
        return playerType;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        // A track counts as streaming when a player exists and the track is remote but not read
        // from its cached file.
        return player != null && item != null && item.isRemote() && !playingFromCache;
    }

    public boolean isPlayingFromCache() {
        return player != null && playingFromCache;
    }

    /** The track last played, or null when there is none. */
    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getItem(currentTrackIndex) : null;
    }

    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        return item != null && item.title != null ? item.title : getString(R.string.no_track);
    }

    /** In milliseconds; -1 when unknown. */
    public int getCurrentPosition() {
        // Returns -1 before onPrepared, for example while Preparing.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** In milliseconds; -1 when unknown. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /**
     * Before preparation, the seek is stored and onPrepared applies it. A stored 0 is skipped
     * there.
     */
    public void seekTo(int milliseconds) {
        if (prepared) {
            player.seekTo(milliseconds);
        } else {
            pendingSeek = milliseconds;
        }
    }

    /**
     * Without a playlist the mode is dropped, not kept for a later one.
     */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * These getters expose the command actions so screens can build start intents for this
     * service.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
