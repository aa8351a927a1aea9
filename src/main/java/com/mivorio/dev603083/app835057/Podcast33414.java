/*
 * Shows a podcast's episode list and connects it to a background audio player service and a
 * download-cache service, sending user actions to them as intents. onCreate either builds the
 * playlist directly from resource arrays or asks the playlist manager service to load or expand
 * it. Those results, and the audio and cache services' updates, come back as local broadcasts that
 * inner receivers turn into playlist swaps, service syncs and adapter redraws. onStart binds both
 * services and registers the receivers, and onStop saves state and undoes all of it. Menu,
 * context-menu and permission handlers choose actions from cache and playback state, and the
 * track-info dialogs start a metadata lookup whose callback fills and shows them.
 */
package com.mivorio.dev603083.app835057;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener and its own adapter callback target, so
 * refreshPlaylistView passes this instance to the PlaylistAdapter constructor in three argument
 * positions.
 */
public class Podcast33414 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * One helper is held statically and shared by every instance of this activity;
     * isParentReachable only forwards to it with a fixed key string.
     */
    private static MivorioActivity.MivorioActivityHelper parentChecker = new MivorioActivity.MivorioActivityHelper();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The class names come from a string-array resource, so the list can change without
        // touching this code; the base activity decides how the array is used.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Static, so the value is shared by all instances; populateContextMenu offers the Download and
     * Download-and-play entries only while it is true.
     */
    private static boolean downloadsAllowed = true;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingConfig;
    /**
     * Stays -1 until onCreate resolves it through AppInfo.getId; the share handlers use it to look
     * up the app name when there is no track text to share.
     */
    int appIconRes = -1;
    /**
     * Re-read from PodcastPreferences on each onStart, so a change made on the preferences screen
     * takes effect when the user comes back.
     */
    private PlayMode playerSource = PlayMode.STREAM;
    /**
     * serviceBound turns true in onServiceConnected. serviceStarting turns true as soon as
     * bindService is called. onStart checks both so it never binds twice while a connection is
     * still pending, and onStop checks both to decide whether unbindService is needed.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * These play the same roles for the cache service as serviceBound and serviceStarting do for
     * the audio service, and onStop resets them together.
     */
    private boolean cacheBound, cacheStarted;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private CacheStatusSource cacheSource;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * The playlist shown in the list. It can be replaced by the playlist manager receivers, or by
     * the audio service's own instance in onServiceConnected when both hold the same content.
     */
    private Playlist playlist;
    /**
     * Vertical scroll offset of the track-info dialog's description. It is saved to the bundle
     * only while that dialog is showing, and it is reset to 0 whenever new track info is loaded.
     */
    int trackScrollY;
    /**
     * True while the track-info dialog is meant to be visible. onPrepareDialog fills the dialog
     * only when this is set, and both the OK button and cancelling clear it.
     */
    boolean trackInfoShowing;
    /**
     * Text for the rows of the track-info dialog. It is kept in fields so onSaveInstanceState can
     * carry it across recreation and onPrepareDialog can refill the recreated dialog.
     */
    String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
    /**
     * Last text written by showTrackTitle. It goes into the bundle so onCreate can put the same
     * title back after recreation.
     */
    private String statusText;
    private View trackInfoView;
    private Toast toast = null;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * -1 means no track was requested. It is set from the "AutoPlayTrack" extra on a fresh launch
     * and used once.
     */
    private int autoPlayTrack = -1;
    /**
     * True only on a fresh launch that did not come from a notification. It makes the first track
     * play once both the playlist and the audio service are available, and is consumed on that
     * first attempt.
     */
    private boolean autoPlayPending;
    /**
     * Only shareAllowed starts out enabled. With the ringtone, notification and alarm flags false,
     * their context-menu cases in onContextItemSelected do nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true, onCreateOptionsMenu pins the Share item to the toolbar with an icon; otherwise
     * the item is removed from the menu.
     */
    private boolean shareShown = true;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recycler;
    private int toolbarColor;
    private CacheUpdateTask cacheTask;
    private LocalBroadcastManager broadcastManager;
    /**
     * True when the resource arrays describe a playlist the manager service must expand.
     * onRestart, onStop and the load/expand paths run only for such playlists, and the value goes
     * into the bundle.
     */
    private boolean playlistExpandable;
    /**
     * Refresh menu item, or null while the menu has not been created or when refresh was removed
     * from it. startRefreshing and stopRefreshing drive its action view.
     */
    private MenuItem refreshItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item at all. It is set for expandable
     * playlists and carried across recreation through the bundle.
     */
    private boolean refreshNeeded;
    // Set when refreshing was requested before the refresh menu item existed.
    private boolean refreshStarted;

    private int defaultColor = 0xdfffffff;
    private int defaultTextColor = 0xdfffffff;

    /**
     * Wraps buildPlayIntent in a service PendingIntent. Android matches pending intents without
     * looking at their extras, so the caller passes a fresh request code to keep one
     * download-and-play request from reusing another's PendingIntent.
     */
    static PendingIntent buildPlayPendingIntent(
            Context context,
            Playlist playlist,
            int trackIndex,
            String title,
            int requestCode) {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Builds the PLAY intent for AudioService with the track index, the player type value, the
     * playlist id, the manager's action prefix and an optional title. It also attaches a
     * PendingIntent that asks the playlist manager to load DEFAULT_FILENAME, so whoever fires this
     * intent later also holds a way to start that load.
     */
    static private Intent buildPlayIntent(
            Context context,
            Playlist playlist,
            int trackIndex,
            String title) {
        Intent intent = new Intent(
                "com.mivorio.dev603083.app835057.audio.action.PLAY",
                null,
                context,
                AudioService.class);
        intent.putExtra("com.mivorio.dev603083.app835057.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev603083.app835057.extra.PLAYER_TYPE", 2);
        // A null playlist still produces a usable intent; only the playlist id extra is left out.
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev603083.app835057.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra(
                "com.mivorio.dev603083.app835057.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast33414_PlaylistManager.getActionPrefix());
        // The title extra is added only when there is text. A null or empty title leaves it out
        // instead of sending an empty value.
        if (title != null && !title.isEmpty()) {
            intent.putExtra(
                    "com.mivorio.dev603083.app835057.extra.TITLE",
                    title);
        }
        // The load request gets its own request code from RequestCodes.next(), so it does not
        // collide with the play PendingIntent built by the caller.
        Intent loadIntent = Podcast33414_PlaylistManager.createLoadIntent(context, DEFAULT_FILENAME);
        intent.putExtra(
                "com.mivorio.dev603083.app835057.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // The broadcast manager must exist before onStart, because onStart registers all four
        // receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast33414_activity_title);

        recycler = findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // The icon resource is resolved only once per instance, and only while it still holds its
        // -1 default.
        if (appIconRes == -1) {
            appIconRes = AppInfo.getId(this);
        }
        // Restore player state
        boolean restoredStateContainsTrackItem = false;
        // Restores the track-info dialog and refresh state. A restored pendingItem means a
        // metadata lookup was in progress, which also changes the playlist cache age chosen below.
        if (icicle != null) {
            trackInfoShowing = icicle.getBoolean(BUNDLE_LASTTRACK_INFO_IS_SHOWING);
            lastBadHtml = icicle.getString(BUNDLE_LAST_BAD_HTML);
            pendingItem = icicle.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                restoredStateContainsTrackItem = true;
            }
            trackTitle = icicle.getString(BUNDLE_TRACK_INFO_TITLE);
            trackAlbum = icicle.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackArtist = icicle.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackYear = icicle.getString(BUNDLE_TRACK_INFO_YEAR);
            trackShoutcast = icicle.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackDescription = icicle.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackScrollY = icicle.getInt(BUNDLE_TRACK_INFO_SCROLLY, 0);
            statusText = icicle.getString(BUNDLE_STATUS_TEXT);
            // The restored title text is shown again at once, so the header does not go blank
            // after rotation.
            if (statusText != null) {
                showTrackTitle(statusText);
            }
            refreshStarted = icicle.getBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = icicle.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
            playlistExpandable = icicle.getBoolean(BUNDLE_PLAYLIST_EXPANDABLE);
        }
        Intent intent = getIntent();
        boolean comingFromNotification = false;
        if (intent != null) {
            // On recreation the saved bundle is non-null and autoPlayTrack is forced to -1, so
            // rotating the screen never replays the track the launch intent asked for.
            autoPlayTrack = icicle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            comingFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = icicle == null && !comingFromNotification;
        // Playlist
        if (!Podcast33414_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Podcast33414_track_types,
                    R.array.Podcast33414_track_files);
            // Expandable playlists always show the refresh item. The age limit passed to
            // loadPlaylist is 0 when a track-info dialog or lookup is being restored. Otherwise it
            // is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
            if (playlistExpandable) {
                refreshNeeded = true;
                long expirationDate = 0L;
                if (!trackInfoShowing && !restoredStateContainsTrackItem) {
                    expirationDate = 24L * 60L * 60L * 1000L;
                }
                loadPlaylist(expirationDate);
            } else {
                // The fixed playlist is built from four parallel resource arrays (files, titles,
                // descriptions, types) under a storage key, with manual kind, repeat off, and the
                // episode screen as its detail activity.
                Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
                pb.storageKey = "Podcast33414/podcast_playlist_2";
                pb = pb.addTracks(this,
                        R.array.Podcast33414_track_files,
                        R.array.Podcast33414_track_titles,
                        R.array.Podcast33414_track_descriptions,
                        R.array.Podcast33414_track_types);
                pb.kind = Playlist.PlaylistKind.MANUAL;
                pb.shuffleMode = currentShuffleMode();
                pb.repeatMode = Playlist.RepeatMode.OFF;
                pb.detailActivity = "com.mivorio.dev603083.app835057.Podcast33414_Episode";
                playlist = pb.build();
                // Setting up the adapter here lets the list show at once; auto-play still waits
                // for the audio service inside refreshPlaylistView.
                refreshPlaylistView();
            }
        } else {
            // The manager is busy loading or expanding. On a fresh start the expandable flag is
            // computed here; on recreation the values restored from the bundle are kept.
            if (icicle == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Podcast33414_track_types,
                        R.array.Podcast33414_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Until the manager's result arrives, the list shows the playlist that the manager
            // holds.
            playlist = Podcast33414_PlaylistManager.getCurrentPlaylist();
            refreshPlaylistView();
            // While an expand is running, the refresh spinner is shown. If the menu does not exist
            // yet, the request is remembered until it does.
            if (Podcast33414_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // Makes the hardware volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout banner = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, banner);
        // Get display rotation so we know when it changes.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Yields the lowercase event name "podcast_event".
     */
    private static String analyticsEvent() {
        return "Podcast".toLowerCase() + "_event";
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return  getString(R.string.Podcast33414_activity_title);
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int titleTextColor) {
        // A value of -1 means no toolbar colour was supplied, so the colour from an earlier call
        // is kept.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
        }
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    public void onStart() {
        // Binds the audio service, starts and binds the cache service, and registers the four
        // broadcast receivers. Each step is guarded so that a second onStart without an onStop in
        // between does not bind or register twice.
        super.onStart();
        playerSource = PodcastPreferences.getDefaultPlayMode(this);
        // serviceStarting is set before bindService returns, so a repeated onStart before
        // onServiceConnected arrives does not issue a second bind.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev603083.app835057.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev603083.app835057.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        // The cache service is both started and bound. As a started service it keeps running after
        // onStop unbinds, and BIND_IMPORTANT raises its priority while this screen is bound to it.
        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            Intent cacheIntent = new Intent(
                    "com.mivorio.dev603083.app835057.AudioCache.action.START",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null){
            cacheService.setCurrentCache(GLOBAL_CACHE_FILENAME);
            cacheService.loadAndMerge(CACHE_FILENAME);
        }
        // Each receiver field is null only before the first onStart or after onStop has
        // unregistered it. Registration therefore happens once per start/stop cycle, and only with
        // the local broadcast manager.
        if (cacheReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev603083.app835057.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev603083.app835057.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev603083.app835057.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev603083.app835057.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev603083.app835057.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev603083.app835057.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev603083.app835057.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }
        if (audioReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev603083.app835057.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev603083.app835057.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev603083.app835057.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev603083.app835057.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev603083.app835057.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev603083.app835057.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev603083.app835057.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev603083.app835057.Podcast33414.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev603083.app835057.Podcast33414.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev603083.app835057.Podcast33414.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev603083.app835057.Podcast33414.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev603083.app835057.Podcast33414.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists react on restart. The manager's saved status decides the step:
        // EXPANDED starts a new expand, SAVED reloads the file with a one-day age limit of
        // 86,400,000 ms, and any other status does nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resetDelay();
            PlaylistStatus playlistStatus = Podcast33414_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60L * 60L * 1000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    public void onPause() {
        // Saves the list scroll position and playback state each time the screen loses focus, so
        // restoreListScroll has a recent value if the activity is recreated.
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout banner = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, banner);
    }

    @Override
    public void onStop() {
        // Tears down in a fixed order. The playlist is saved, the cache sync is cancelled, the
        // audio service is unbound, the adapter is detached from the cache service, a cache save
        // is requested while the service reference is still set, the cache service is unbound, and
        // the receivers are unregistered.
        super.onStop();
        if (playlistExpandable) {
            // No save is requested while the manager is already saving or expanding;
            // expandPlaylist asks the manager to save after expanding anyway.
            if (!Podcast33414_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbind from the audio service
        if (serviceBound || serviceStarting) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        // The adapter stops reading cache state before cacheService is cleared below, so it never
        // holds a service this activity has released.
        PlaylistAdapter pa = (PlaylistAdapter) recycler.getAdapter();
        if (pa != null) {
            pa.setCacheStatusSource((CacheStatusSource) null);
        }
        AudioCacheService.requestSave(this, cacheService);
        // Unbind from the cache service
        if (cacheBound || cacheStarted) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            cacheService = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // These references are dropped so that showTrackTitle and similar code look the views up
        // again after the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshing();
    }
    @Override
    public void onDestroy() {
        // Cancels any track-metadata lookup still running, so its callback cannot post dialog work
        // for a destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the track-info dialog state and the refresh flags under the BUNDLE_ keys that
        // onCreate reads back. The scroll offset is read from the live dialog's scroll view only
        // while the dialog is showing.
        super.onSaveInstanceState(savedInstanceState);
        // pendingItem is written only when a lookup is in flight. onCreate treats its presence as
        // a restored lookup.
        if (pendingItem != null) {
            savedInstanceState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingItem);
        }
        savedInstanceState.putString(BUNDLE_LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(BUNDLE_LASTTRACK_INFO_IS_SHOWING, trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(BUNDLE_TRACK_INFO_SCROLLY, trackScrollY);
            }
        }
        savedInstanceState.putString(BUNDLE_TRACK_INFO_TITLE, trackTitle);
        savedInstanceState.putString(BUNDLE_TRACK_INFO_ALBUM, trackAlbum);
        savedInstanceState.putString(BUNDLE_TRACK_INFO_ARTIST, trackArtist);
        savedInstanceState.putString(BUNDLE_TRACK_INFO_YEAR, trackYear);
        savedInstanceState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackShoutcast);
        savedInstanceState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackDescription);
        savedInstanceState.putBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY, refreshStarted);
        savedInstanceState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, refreshNeeded);
        savedInstanceState.putBoolean(BUNDLE_PLAYLIST_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(BUNDLE_STATUS_TEXT, statusText);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate. The two methods must use the same
     * constant for each value.
     */
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_LAST_BAD_HTML = "LastBad7Html";
    private static final String BUNDLE_LASTTRACK_INFO_IS_SHOWING = "ShowingTrackInfo";
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM ="TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String BUNDLE_START_PROGRESS_WHEN_ACTION_READY =
            "StartProgressWhenActionReady";
    private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";
    /**
     * Asks the playlist manager to expand the playlist from resources. First it installs an empty
     * playlist with the same settings as the fixed one as the manager's current playlist. The
     * intent passes the four array resource ids, the target file and a request to save after
     * expanding; the outcome arrives through PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev603083.app835057.Podcast33414.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast33414_PlaylistManager.class);
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
        pb.storageKey = "Podcast33414/podcast_playlist_2";
        pb.kind = Playlist.PlaylistKind.MANUAL;
        pb.shuffleMode = currentShuffleMode();
        pb.repeatMode = Playlist.RepeatMode.OFF;
        pb.detailActivity = "com.mivorio.dev603083.app835057.Podcast33414_Episode";
        Podcast33414_PlaylistManager.setCurrentPlaylist(pb.build());
        intent.putExtra(
                "com.mivorio.dev603083.app835057.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast33414_track_files);
        intent.putExtra(
                "com.mivorio.dev603083.app835057.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast33414_track_titles);
        intent.putExtra(
                "com.mivorio.dev603083.app835057.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast33414_track_descriptions);
        intent.putExtra(
                "com.mivorio.dev603083.app835057.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast33414_track_types);
        intent.putExtra(
                "com.mivorio.dev603083.app835057.PlaylistManager.extra.FILENAME",
                DEFAULT_FILENAME);
        intent.putExtra(
                "com.mivorio.dev603083.app835057.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // The spinner stays on until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
        // PlaylistManagerReceiver, which calls stopRefreshing.
        startRefreshing();
    }

    /**
     * Creates the adapter the first time; later calls give the existing adapter the current
     * playlist and, once bound, the cache service. It then restores the scroll position. If the
     * audio service is already bound, it runs any pending auto-play.
     */
    private void refreshPlaylistView() {
        if (recycler == null) {
            return;
        }
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            cacheService,
                            R.layout.podcast_list_row_podcast33414));
        } else {
            PlaylistAdapter pa = (PlaylistAdapter) recycler.getAdapter();
            if (pa != null) {
                pa.setPlaylist(playlist);
                if (cacheService != null) {
                    pa.setCacheStatusSource(cacheService);
                }
            }
        }
        restoreListScroll();
        // Without a playlist or a bound audio service, the auto-play flags are left alone so that
        // onServiceConnected can act on them later.
        if (playlist == null || audioService == null) {
            return;
        }
        // A requested track plays only when the service is stopped, or paused on a different
        // playlist. Example: with autoPlayTrack = 3 and the service stopped, track 3 plays. With
        // the service paused on this same playlist, nothing plays. In both cases the value returns
        // to -1.
        if (autoPlayTrack >= 0) {
            boolean audioIsPlaying = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !audioIsPlaying)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            boolean audioIsPlaying = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !audioIsPlaying)) {
                playTrack(0);
            }
        } else {
            return;
        }
        autoPlayPending = false;
    }

    @Override
    public final void onEpisodeClick(int position) {
        if (position < 0) return;
        Intent intent = new Intent(this, Podcast33414_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast33414_PlaylistManager.setCurrentPlaylist(playlist);
        AdHelper.launchWithInterstitial(this, new DeferredIntentLaunch(this, intent));
    }

    /**
     * Starts playback of one track through the audio service. The current index is set first, even
     * if the adapter or service turns out to be missing. The service then receives the playlist
     * and a PLAY intent, plus any resume position stored in the cache service.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recycler.getAdapter();
        if (playlistAdapter != null) {
            item = playlistAdapter.getItem(position);
        }
        // The lookup goes through the adapter, so a position the adapter cannot resolve returns
        // quietly, as does the case with no bound service.
        if (item == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setActive(true);
        Intent audioIntent = new Intent(
                audioService.getPlayAction(),
                null,
                this,
                audioService.getClass());
        audioIntent.putExtra(
                "com.mivorio.dev603083.app835057.extra.TRACK_INDEX",
                position);
        // See if there is a seek pos in the cache service
        if (cacheService != null) {
            // A stored position of 0 or more is sent as SEEK_TO, and a negative value sends no
            // seek at all. Example: after a rewind on a track that is not playing, the stored
            // position is 0, so playback starts at the beginning.
            int seekTo = cacheService.getPosition(item.uri);
            if (seekTo >= 0) {
                audioIntent.putExtra("com.mivorio.dev603083.app835057.extra.SEEK_TO", seekTo);
            }
        }
        startService(audioIntent);
        // Cleared so that showTrackTitle looks the view up again for the new track.
        trackTitleView = null;
        // If the binding was lost, binding again with the same intent reconnects, so
        // onServiceConnected can refresh the activity's service reference.
        if (!serviceBound) {
            serviceStarting = true;
            bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
        }
    }

    /**
     * Applies the repeat mode to the service and to the playlist, stores its enum name in shared
     * preferences with a synchronous commit, and optionally shows a toast. Menu items pass null
     * text, so they show no toast; the repeat indicator passes text.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // Save it as a default
        SharedPreferences pref = getSharedPreferences(
                PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor sedit = pref.edit();
            if (sedit != null) {
                sedit.putString(PREFERENCE_REPEAT_MODE, mode.name());
                sedit.commit();
            }
        }
        // Show a Toast
        if (toastText != null && toastText.length() > 0) {
            if (toastText != null && toastText.length() > 0) {
                // A single Toast instance is reused, so pressing the button quickly replaces the
                // text instead of queueing one toast per press.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }

    /**
     * The preferences file name is a fixed string, and the repeat mode is stored in it under this
     * key. Any other screen that uses the same file name reads the same stored value.
     */
    private static final String PREFERENCE_REPEAT_MODE =
            "REPEAT_MODE";
    private static final String PREFERENCES_FILE =
            "com.mivorio.dev603083.app835057.SoundBoardActivity";
    /**
     * The per-podcast cache file is merged into the global cache file when the cache service
     * connects or on a later start. The cache receiver reacts to LOADED broadcasts only for these
     * two names.
     */
    private static final String CACHE_FILENAME = "Podcast33414_cache.dat";
    private static final String GLOBAL_CACHE_FILENAME = "audio_cache.dat";
    /**
     * Supplies the shuffle mode given to the playlists this activity builds or adopts, starting
     * from SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    /**
     * Reads the saved first-visible row from the activity's private preferences, defaulting to 0
     * (the top), and scrolls the list there.
     */
    private void restoreListScroll() {
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            int scrollIndex = pref.getInt(PREFERENCE_LISTINDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }
    }
    /**
     * Saves the first fully visible row, plus the playlist's state name and current index when a
     * playlist exists. RecyclerView.NO_POSITION, returned when no row is fully visible, is stored
     * as 0.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int mostVisiblePosition =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (mostVisiblePosition == RecyclerView.NO_POSITION) {
                mostVisiblePosition = 0;
            }
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor sedit = pref.edit();
                if (sedit != null) {
                    sedit.putInt(PREFERENCE_LISTINDEX, mostVisiblePosition);
                    if (playlist != null) {
                        sedit.putString(
                                PREFERENCE_CURRENT_STATE,
                                playlist.state.name());
                        sedit.putInt(
                                PREFERENCE_CURRENT_TRACK,
                                playlist.getCurrentIndex());
                    }
                    sedit.commit();
                }
            }
        }
    }
    private static final String PREFERENCE_LISTINDEX = "listIndex";
    private static final String PREFERENCE_CURRENT_STATE = "playerState";
    private static final String PREFERENCE_CURRENT_TRACK = "currentTrack";

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareShown) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            // A refresh requested before the menu existed starts now.
            if (refreshStarted) {
                startRefreshing();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class finishes the menu through its three-argument overload, with this
        // activity's inflater.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shows "go to current track" only when the audio service holds this same playlist and the
        // playlist has a current index other than -1.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean audioIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();

                if (audioIsPlaying && currentTrack != -1) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Opens the episode screen for the track being played, without an interstitial. It
            // needs the service to be on this playlist with a current index; otherwise a long
            // toast is shown.
            case R.id.goto_current_track: {
                int position = -1;
                boolean audioIsPlaying = false;
                if (playlist != null && audioService != null) {
                    audioIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                    position = playlist.getCurrentIndex();
                }
                if (audioIsPlaying && position != -1) {
                    Intent intent = new Intent(this, Podcast33414_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", position);
                    Podcast33414_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                } else {
                    Toast.makeText(
                            this,
                            R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            case R.id.preferences: {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            }
            // The scroll position is saved before the expand starts, so that when the expanded
            // playlist arrives, refreshPlaylistView's restoreListScroll returns to the same row.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                analyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // The shuffle items keep handled false, so they are passed on to the base class.
            case R.id.shuffle_mode_off:
                break;
            case R.id.shuffle_mode_on:
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Builds share text. While the service is active it uses the now-playing text (skipped
            // when it equals the "no track" string) followed by the current item's URI. Otherwise
            // it describes the playlist's current item, and with no text at all it falls back to
            // the app's name.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.isActive()) {
                    String status = audioService.getNowPlayingText();
                    if (status != null
                            && status.length() > 0
                            && !status.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, status);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item2.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        shareText = describeTrack(playlist.getCurrentItem());
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(
                            R.string.listening_to,
                            AppInfo.getName(this, appIconRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
        }
        if (handled) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * True only when a service is bound and it holds a playlist with the same content as this one.
     * AudioServiceReceiver and the prev/next buttons use it to decide whether to act through the
     * service.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));
    }
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (cacheService != null) {
                boolean audioIsPlaying;
                // Remote items that are not local and not kept in the cache get download and
                // stream entries. Local items and kept downloads get play-style entries in the
                // else branch.
                if (item != null && item.isRemote()
                        && !item.isLocalFile()
                        && !cacheService.getItem(item.uri).keepFile) {
                    if (downloadsAllowed) {
                        String fromUri = item.uri;
                        boolean canDownload = false;
                        if (cacheService != null) {
                            CacheItem.CacheState state = cacheService.getStatus(fromUri);
                            // Download is offered unless the item is queued, downloading,
                            // downloaded or playing. Example: NONE shows Download and
                            // Download-and-play, while STREAMING shows only Download, because of
                            // the check just below.
                            canDownload = state != CacheItem.CacheState.QUEUED
                                    && state != CacheItem.CacheState.DOWNLOADING
                                    && state != CacheItem.CacheState.DOWNLOADED
                                    && state != CacheItem.CacheState.PLAYING;
                        }
                        if (canDownload) {
                            if (cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(
                                        CMENU_GROUP_DOWNLOAD_AND_PLAY,
                                        position,
                                        0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(
                                    CMENU_GROUP_DOWNLOAD,
                                    position,
                                    0,
                                    R.string.audio_context_menu_download);
                        }
                    }
                    String fromUri = item.uri;
                    boolean isDownloading =
                            (cacheService != null
                                    && cacheService.getStatus(fromUri) == CacheItem.CacheState.DOWNLOADING);
                    if (isDownloading) {
                        menu.add(
                                CMENU_GROUP_CANCEL_DOWNLOAD,
                                position,
                                0,
                                R.string.audio_context_menu_cancel_download);
                    }
                    String fromUri2 = item.uri;
                    boolean canStream = false;
                    if (cacheService != null) {
                        CacheItem.CacheState state = cacheService.getStatus(fromUri2);
                        // Stream is offered unless the item is already streaming, downloading,
                        // downloaded or playing, so a QUEUED item can still be streamed.
                        canStream = state != CacheItem.CacheState.STREAMING
                                && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED
                                && state != CacheItem.CacheState.PLAYING;
                    }
                    if (canStream) {
                        menu.add(
                                CMENU_GROUP_STREAM,
                                position,
                                0,
                                R.string.audio_context_menu_stream);
                    }
                    audioIsPlaying = audioService != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    if (audioIsPlaying && audioService.isPlaying()) {
                        menu.add(
                                CMENU_GROUP_PAUSE,
                                position,
                                0,
                                R.string.audio_context_menu_pause);
                    }
                    // Rewind is offered for the current track once its live position is past 0.
                    // For other tracks it is offered when the cache holds a resume position above
                    // 0.
                    if (audioIsPlaying && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(
                                CMENU_GROUP_STOP,
                                position,
                                0,
                                R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(
                                    CMENU_GROUP_REWIND,
                                    position,
                                    0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getPosition(item.uri) > 0) {
                        menu.add(
                                CMENU_GROUP_REWIND,
                                position,
                                0,
                                R.string.audio_context_menu_rewind);
                    }
                } else {
                    audioIsPlaying = audioService != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position);
                    // For playable items the playlist's own playback state decides the choices.
                    // Play is hidden only while this row is current and playing; Pause shows while
                    // playing or preparing; Stop shows unless stopped.
                    AudioService.PlaybackState pct = playlist.state;
                    if (!audioIsPlaying || pct != AudioService.PlaybackState.Playing) {
                        menu.add(
                                CMENU_GROUP_PLAY,
                                position,
                                0,
                                R.string.audio_context_menu_play);
                    }
                    if (audioIsPlaying) {
                        if (pct == AudioService.PlaybackState.Playing
                                || pct == AudioService.PlaybackState.Preparing) {
                            menu.add(
                                    CMENU_GROUP_PAUSE,
                                    position,
                                    0,
                                    R.string.audio_context_menu_pause);
                        }
                        if (pct != AudioService.PlaybackState.Stopped) {
                            menu.add(
                                    CMENU_GROUP_STOP,
                                    position,
                                    0,
                                    R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(
                                    CMENU_GROUP_REWIND,
                                    position,
                                    0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getPosition(item.uri) > 0) {
                        menu.add(
                                CMENU_GROUP_REWIND,
                                position,
                                0,
                                R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only for files the cache marks as kept.
                    if (item != null && cacheService.getItem(item.uri).keepFile) {
                        menu.add(
                                CMENU_GROUP_DELETE_FROM_CACHE,
                                position,
                                0,
                                R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareAllowed) {
                menu.add(CMENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    /**
     * Context-menu group ids. The ring, notification and alarm ids also serve as permission
     * request codes, because requestStoragePermission passes the group as the request code. Groups
     * 11 to 19 are package-visible rather than private.
     */
    private static final int CMENU_GROUP_RING = 1;
    private static final int CMENU_GROUP_NOTIFICATION = 2;
    private static final int CMENU_GROUP_ALARM = 3;
    private static final int CMENU_GROUP_SHARE = 4;
    private static final int CMENU_GROUP_DETAILS = 6;
    static final int CMENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    static final int CMENU_GROUP_DOWNLOAD = 12;
    static final int CMENU_GROUP_CANCEL_DOWNLOAD = 13;
    static final int CMENU_GROUP_STREAM = 14;
    static final int CMENU_GROUP_PLAY = 15;
    static final int CMENU_GROUP_PAUSE = 16;
    static final int CMENU_GROUP_STOP = 17;
    static final int CMENU_GROUP_REWIND = 18;
    static final int CMENU_GROUP_DELETE_FROM_CACHE = 19;
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case CMENU_GROUP_RING:
                    // Ringtone-type actions first need the system WRITE_SETTINGS permission and
                    // then storage permission. When settings can already be written, the first
                    // step is skipped.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(CMENU_GROUP_RING, position);
                        } else {
                            requestWriteSettings(CMENU_GROUP_RING, position);
                        }
                    }
                    break;
                case CMENU_GROUP_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(CMENU_GROUP_NOTIFICATION, position);
                        } else {
                            requestWriteSettings(CMENU_GROUP_NOTIFICATION, position);
                        }
                    }
                    break;
                case CMENU_GROUP_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(CMENU_GROUP_ALARM, position);
                        } else {
                            requestWriteSettings(CMENU_GROUP_ALARM, position);
                        }
                    }
                    break;
                // Builds share text for the long-pressed row, not the current track. If the
                // playlist or the item is missing, a toast explains why nothing is shared.
                case CMENU_GROUP_SHARE:
                    if (shareAllowed) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem ac = playlist.getItem(position);
                            if (ac != null) {
                                String shareText = describeTrack(ac);
                                if (shareText.length() == 0) {
                                    shareText = getString(
                                            R.string.listening_to,
                                            AppInfo.getName(this, appIconRes));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case CMENU_GROUP_DETAILS:
                    if (playlist != null) {
                        AudioItem audioItem =
                                playlist.getItem(position);
                        if (audioItem != null) {
                            // Only the item is recorded here. showDialog on the loading dialog
                            // runs onPrepareDialog, which starts the actual metadata lookup.
                            pendingItem = audioItem;
                            showDialog(DIALOG_LOADING_TRACKINFO);
                        }
                    }
                    break;
                // Only remote, non-live items can be downloaded. Download-and-play gives the cache
                // service a PendingIntent that later plays this position. When the cache service
                // is not bound, a DOWNLOAD intent starts it with the same autoplay extras.
                case CMENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem ac = playlist.getItem(position);
                        if (ac != null
                                && ac.isRemote()
                                && !ac.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            PendingIntent playIntent = buildPlayPendingIntent(
                                    this,
                                    playlist,
                                    position,
                                    ac.title,
                                    requestCode);
                            if (playIntent != null) {
                                if (cacheService != null) {
                                    cacheService.downloadFileWithOptions(
                                            ac.uri, false, true, playIntent);
                                } else {
                                    Intent initIntent = new Intent(
                                            "com.mivorio.dev603083.app835057.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    initIntent.putExtra(
                                            "com.mivorio.dev603083.app835057.extra.FROM_URI", ac.uri);
                                    initIntent.putExtra(
                                            "com.mivorio.dev603083.app835057.extra.AUTOPLAY", true);
                                    initIntent.putExtra(
                                            "com.mivorio.dev603083.app835057.extra.AUTOPLAY_INTENT",
                                            playIntent);
                                    startService(initIntent);
                                }
                                analyticsEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Plain download follows the same bound or unbound paths with autoplay false and
                // no play intent.
                case CMENU_GROUP_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem ac = playlist.getItem(position);
                        if (ac != null
                                && ac.isRemote()
                                && !ac.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(ac.uri, false);
                            } else {
                                Intent initIntent = new Intent(
                                        "com.mivorio.dev603083.app835057.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                initIntent.putExtra(
                                        "com.mivorio.dev603083.app835057.extra.FROM_URI", ac.uri);
                                initIntent.putExtra(
                                        "com.mivorio.dev603083.app835057.extra.AUTOPLAY", false);
                                startService(initIntent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling reaches only a bound cache service; when it is unbound, the choice
                // does nothing.
                case CMENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        AudioItem ac = playlist.getItem(position);
                        if (ac != null) {
                            cacheService.cancelDownload(ac.uri);
                        }
                    }
                    break;
                // Stream and Play both go through playTrack, which streams or plays depending on
                // what the cache and service hold for that URI.
                case CMENU_GROUP_STREAM: {
                        playTrack(position);
                        analyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case CMENU_GROUP_PLAY:
                    playTrack(position);
                    analyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and Stop act only when the service holds this playlist and the chosen row
                // is its current track; otherwise nothing is sent.
                case CMENU_GROUP_PAUSE:
                    if (audioService != null) {
                        boolean audioIsPlaying = (playlist != null
                                    && playlist.isSameAs(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(position));
                        if (audioIsPlaying) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent intent = new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case CMENU_GROUP_STOP:
                    if (audioService != null) {
                        boolean audioIsPlaying = (playlist != null
                                    && playlist.isSameAs(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(position));
                        if (audioIsPlaying) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            Intent intent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // For the current track, the player seeks to 0 and the cached resume position is
                // cleared. For any other track, only the cached position is cleared, so the next
                // playTrack sends SEEK_TO 0. The list is redrawn so rewind markers update.
                case CMENU_GROUP_REWIND: {
                    if (audioService != null && playlist != null) {
                        boolean updateTheView = false;
                        boolean audioIsPlaying = playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        if (audioIsPlaying) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            // Start playback from the beginning.
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPosition(playlist.getUri(position), 0);
                            }
                            updateTheView = true;
                        } else if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(position), 0);
                            updateTheView = true;
                        }
                        if (updateTheView) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
                // Deletes the cached file directly through the bound service; otherwise a DELETE
                // intent starts the cache service with the item's URI.
                case CMENU_GROUP_DELETE_FROM_CACHE:
                    if (playlist != null) {
                        AudioItem ac = playlist.getItem(position);
                        if (ac != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(ac.uri);
                            } else {
                                Intent initIntent = new Intent(
                                        "com.mivorio.dev603083.app835057.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                initIntent.putExtra(
                                        "com.mivorio.dev603083.app835057.extra.FROM_URI", ac.uri);
                                startService(initIntent);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }
    /**
     * Playlist file name that the manager loads, saves and expands into. buildPlayIntent also
     * passes it so the play path can request the same load.
     */
    static final String DEFAULT_FILENAME = "Podcast33414_playlist.json";

    // Brings the given playlist in line with the one the audio service holds.
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (servicePlaylist != playlist) {
                    // A service playing a playlist with different content is left alone; the new
                    // playlist is not handed over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied even when the instances are the same, so the new
                // playlist reports what the service is doing.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Asks the cache service for the on-disk path of the given name and checks that the file
     * exists there. A missing service, or a null or empty name, gives false.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED install the manager's current playlist
     * with repeat off and the current shuffle mode, sync it with the service, redraw and update
     * the menu. NOT_LOADED starts an expand instead. ERROR stops the spinner only for expand
     * failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev603083.app835057.Podcast33414.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Whether the service should adopt the new playlist is decided against the old
                // playlist, before it is replaced. The service adopts it only when it has no
                // playlist or holds the same content.
                boolean adoptPlaylist = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    adoptPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loaded = Podcast33414_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    // A freshly loaded playlist is written back through the manager. The expanded
                    // case skips this because expandPlaylist already asked for a save after
                    // expanding.
                    savePlaylistToFile();
                    if (adoptPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev603083.app835057.Podcast33414.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev603083.app835057.Podcast33414.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean adoptPlaylist = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    adoptPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist expanded = Podcast33414_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    if (adoptPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshing();
            } else if ("com.mivorio.dev603083.app835057.Podcast33414.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev603083.app835057.Podcast33414.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status extra must be the name of a PlaylistStatus constant, because valueOf
                // throws IllegalArgumentException for any other string. A missing extra skips the
                // switch.
                String status = intent.getStringExtra("com.mivorio.dev603083.app835057.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Handles cache service broadcasts. Status changes redraw the list. A deletion shows a toast
     * only when the URI belongs to this playlist. LOADED starts a sync only for the two cache
     * files this screen uses, and errors show the supplied message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(
                Context context,
                Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev603083.app835057.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev603083.app835057.AudioCache.broadcast.DOWNLOADED".equals(action)||
                    "com.mivorio.dev603083.app835057.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "com.mivorio.dev603083.app835057.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            } else if ("com.mivorio.dev603083.app835057.AudioCache.broadcast.DELETED".equals(action)) {
                // Tell the user when a deleted file belongs to this playlist.
                String fromUri = intent.getStringExtra(
                        "com.mivorio.dev603083.app835057.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null)
                    {
                        int itemIndex = playlist.indexOfUri(fromUri);
                        if (itemIndex != -1) {
                            Toast.makeText(
                                    Podcast33414.this,
                                    R.string.downloaded_file_deleted,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
            } else if ("com.mivorio.dev603083.app835057.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev603083.app835057.extra.FILENAME");
                if (filename != null)
                {
                    if (filename.equals(GLOBAL_CACHE_FILENAME) ||
                            filename.equals(CACHE_FILENAME)) {
                        // Creating the task cancels the one stored before, because the constructor
                        // does that, and storing it here lets onStop cancel it.
                        cacheTask = new CacheUpdateTask();
                        if (cacheTask != null) {
                            cacheTask.execute();
                        }
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.mivorio.dev603083.app835057.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev603083.app835057.AudioCache.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra(
                        "com.mivorio.dev603083.app835057.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0) {
                    Toast.makeText(
                            Podcast33414.this,
                            error,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }
        }
    }

    /**
     * Handles audio service broadcasts, but only while the service plays this playlist. State
     * changes redraw the list, position updates move the seek bar and time label, and errors
     * appear in the title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(
                Context context,
                Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                // The audio service is playing another playlist. Ignore messages.
                return;
            }
            if ("com.mivorio.dev603083.app835057.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev603083.app835057.extra.STATE");
                intent.getIntExtra("com.mivorio.dev603083.app835057.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev603083.app835057.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is used only when a seek bar is attached. The time label is looked
                // up lazily and formatted from the millisecond position.
                if (seekBar != null) {
                    int position =
                            intent.getIntExtra("com.mivorio.dev603083.app835057.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatMillis(position));
                    }
                }
            } else if ("com.mivorio.dev603083.app835057.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev603083.app835057.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev603083.app835057.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "com.mivorio.dev603083.app835057.extra.ERROR_MESSAGE"
                );
                if (errorMessage != null) {
                    showTrackTitle(errorMessage);
                }
            }
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(
                Context context,
                Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev603083.app835057.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev603083.app835057.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    /**
     * Background pass that reconciles each playlist item's cache record with storage and with the
     * audio service. Runs are serialized because each new task cancels the previous one, and the
     * list is redrawn only when something changed.
     */
    final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean> {

        CacheUpdateTask() {
            // A new sync replaces the one before it, so that onStop cancels every sync that runs.
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
        }

        @Override
        protected Boolean doInBackground(Void... unused) {
            boolean changed = false;
            // Read once: onStop clears the field while this may still be running.
            final AudioCacheService cacheService = Podcast33414.this.cacheService;

            // Synchronize the cache with the files on storage.
            if (playlist != null && cacheService != null) {
                // Storage and Wi-Fi availability are sampled once per run and reused for every
                // item.
                boolean isExternalStorageMounted = ConnectivityUtils.isExternalStorageAvailable();
                boolean isWifiOrEthernetAvailable = ConnectivityUtils.isWifiConnected();

                if (audioService != null) {
                    boolean audioIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                    // When the service is not on this playlist, an empty item stands in as the
                    // current track; the audioIsPlaying checks below already exclude every row in
                    // that case.
                    AudioItem currentTrack = audioIsPlaying
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();
                    final int numItems = playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String fromUri = item.uri;
                        boolean isThisTheCurrentTrack = item.isSameAs(currentTrack);
                        if (cacheService.isDownloaded(fromUri)) {
                            CacheItem cacheItem;
                            cacheItem = cacheService.getItem(fromUri);
                            // A kept file that is gone from storage, or unreadable because storage
                            // is unmounted, loses its keep flag. A DOWNLOADED record that is not
                            // yet kept becomes kept when its file exists, and is reset to NONE
                            // when it does not.
                            if (cacheItem.keepFile) {
                                boolean exists = isExternalStorageMounted
                                        && cachedFileExists(fromUri);
                                if (!exists)
                                {
                                    cacheService.setKeepFile(fromUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = isExternalStorageMounted
                                        && cachedFileExists(fromUri);
                                if (exists)
                                {
                                    cacheService.setKeepFile(fromUri, true);
                                }
                                else
                                {
                                    cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state =
                                    cacheItem.state;
                            // On Wi-Fi, a queued remote, non-live item starts downloading. A
                            // record still marked PLAYING or STREAMING for a track that is not the
                            // service's current track is set to STOPPED.
                            if (isWifiOrEthernetAvailable
                                    && state == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote()
                                        && !item.type.isLiveStream()) {
                                    cacheService.downloadFile(item.uri, false);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING) {
                                if (!audioIsPlaying || !isThisTheCurrentTrack) {
                                    cacheService.setStatus(
                                            fromUri,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        if (!audioIsPlaying || !isThisTheCurrentTrack) {
                            // Only the track held by the audio service gets its state updated here.
                            continue;
                        }
                        // The service's current track gets STREAMING or PLAYING while it plays,
                        // and PAUSED while paused. In any other state the record is left as it is
                        // and changed is not set.
                        if (audioService.isPlaying()) {
                            if (audioService.isStreaming()) {
                                cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                            } else {
                                cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                            }
                        } else if (audioService.isPaused()) {
                            cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                        } else {
                            continue;
                        }
                        changed = true;
                    }
                } else {
                    // Without a bound audio service, only the storage checks run; playback-related
                    // states are not touched.
                    final int numItems = playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String fromUri = item.uri;
                        if (cacheService.isDownloaded(fromUri)) {
                            CacheItem cacheItem;
                            cacheItem = cacheService.getItem(fromUri);
                            if (cacheItem.keepFile) {
                                boolean exists = isExternalStorageMounted
                                        && cachedFileExists(fromUri);
                                if (!exists) {
                                    cacheService.setKeepFile(fromUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = isExternalStorageMounted
                                        && cachedFileExists(fromUri);
                                if (exists) {
                                    cacheService.setKeepFile(fromUri, true);
                                } else {
                                    cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Skips the redraw after cancellation, or when recycler has not been set.
            if (!isCancelled() && changed && recycler != null) {
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    // Audio Service
    private ServiceConnection audioConnection =
            new ServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
                    serviceBound = true;
                    if (playlist != null && audioService != null) {
                        Playlist pm = audioService.getPlaylist();
                        if (pm != null && pm.size() != 0) {
                            if (playlist.isSameAs(pm)) {
                                playlist = pm;
                                audioService.playerType = 2;
                                audioService.setActive(true);

                                PlaylistAdapter pa =
                                        (PlaylistAdapter) recycler.getAdapter();
                                if (pa != null) {
                                    pa.setPlaylist(pm);
                                }
                            }
                        } else {
                            // Send our playlist to the audio service
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                            audioService.setActive(true);
                        }

                        cacheTask = new CacheUpdateTask();
                        if (cacheTask != null) {
                            cacheTask.execute();
                        }

                        // As in refreshPlaylistView, a track starts only when the service is
                        // stopped, or paused on another playlist. This path runs only when the
                        // playlist existed before the bind completed.
                        boolean startable = audioService.isStopped()
                                || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                        if (autoPlayTrack >= 0) {
                            if (startable) playTrack(autoPlayTrack);
                            autoPlayTrack = -1;
                            autoPlayPending = false;
                        } else if (autoPlayPending) {
                            if (startable) playTrack(0);
                            autoPlayPending = false;
                        }
                    }

                    // The menu is rebuilt so "go to current track" reflects the newly bound
                    // service.
                    supportInvalidateOptionsMenu();

                }
                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // Only the flag is cleared; audioService keeps its last reference.
                    serviceBound = false;
                }
            };
    // Audio Cache Service
    private ServiceConnection cacheConnection =
            new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    cacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
                    cacheBound = true;
                    cacheService.setCurrentCache(GLOBAL_CACHE_FILENAME);
                    cacheService.loadAndMerge(CACHE_FILENAME);
                    if (audioService != null) {
                        if (playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                            audioService.setActive(true);
                        }
                    }
                    PlaylistAdapter pa =
                            (PlaylistAdapter) recycler.getAdapter();
                    if (pa != null) {
                        pa.setCacheStatusSource(cacheService);
                    }
                    // Now update the cache status
                    cacheTask = new CacheUpdateTask();
                    if (cacheTask != null) {
                        cacheTask.execute();
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    cacheBound = false;
                    // cacheService itself keeps its reference; only the adapter is detached from
                    // it.
                    cacheSource = null;
                    PlaylistAdapter pa =
                            (PlaylistAdapter) recycler.getAdapter();
                    if (pa != null) {
                        pa.setCacheStatusSource((CacheStatusSource) null);
                    }
                }
            };

    /**
     * Updates the seek bar and time label from the service's position. A position of -1 shows
     * "0:00". While the service plays, it posts itself again on the seek bar every 1000 ms, so the
     * updates stop by themselves once playback stops or pauses.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.formatMillis(position));
                        }
                    } else {
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Flipped each time the Blinker runs its runnable, alternating the time label between visible
     * and invisible.
     */
    private boolean blinkOn = false;
    private Blinker blinker = new Blinker(
            new Runnable(){
                @Override
                public void run() {
                    if (currentTimeView != null)
                    {
                        if (blinkOn) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkOn = !blinkOn;
                    }
                }
            }
    );
    /**
     * Created with the activity, so the dialog work posted from metadata callbacks runs on the
     * thread that created the activity.
     */
    private final Handler handler = new Handler();
    /**
     * Static bridges that take the activity explicitly, so other classes in the package can reach
     * its private metadata and dialog state.
     */
    static void loadTrackMetadata(Podcast33414 activity, AudioItem item, DownloadResult downloadResult) {
        activity.loadTrackMetadata(item, downloadResult);
    }

    /** Forgets the lookup in flight, as loadTrackMetadata does first. */
    static void clearPreviousTrack(Podcast33414 activity) {
        activity.metadataTask = null;
        activity.pendingItem = null;
    }

    /** The track info dialog shows a new track from its top. */
    static void refreshTrackViews(Podcast33414 activity) {
        activity.trackScrollY = 0;
    }

    /** Takes the "getting track info" dialog away. */
    static void hideTrackInfoLayout(Podcast33414 activity) {
        activity.removeDialog(DIALOG_LOADING_TRACKINFO);
    }

    /**
     * Ends a metadata lookup. Task and pending item are cleared at once, then a posted runnable
     * closes the loading dialog, composes the track-info text and shows the info dialog. A null
     * result, or the DownloadResult.none() instance (compared by identity), shows only the item's
     * title.
     */
    private void loadTrackMetadata(
            final AudioItem item,
            final DownloadResult downloadResult) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_LOADING_TRACKINFO);
                    if (downloadResult == null || downloadResult == DownloadResult.none()) {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    } else {
                        // With a song title, the result is the item title, a blank line, then the
                        // song title. The shoutcast block stacks five lines: online or offline
                        // status, current and unique listeners, peak, maximum and bitrate, joined
                        // with the platform line separator.
                        String lineEnd = System.getProperty("line.separator");
                        if (downloadResult.getSongTitle().length() > 0) {
                            trackTitle = item.title
                                    + lineEnd + lineEnd
                                    + downloadResult.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        trackShoutcast = getString(
                                downloadResult.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline
                        ) + lineEnd + getString(
                                R.string.metadata_current_listeners,
                                downloadResult.currentListeners,
                                downloadResult.uniqueListeners
                        ) + lineEnd + getString(
                                R.string.metadata_peak_listeners,
                                downloadResult.peakListeners
                        ) + lineEnd
                                + getString(
                                R.string.metadata_max_listeners,
                                downloadResult.maxListeners
                        ) + lineEnd
                                + getString(
                                R.string.metadata_bitrate,
                                downloadResult.bitrate
                        );
                    }
                    // Artist, album and year are cleared, so onPrepareDialog hides their rows; the
                    // scroll offset resets so a new track starts at the top.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACKINFO);
                    isNewStatus(item.uri);
                }});
        }
    }
    /**
     * Item whose metadata is being fetched. It goes into the bundle, so a recreated loading dialog
     * can restart the lookup from onPrepareDialog.
     */
    private AudioItem pendingItem;
    /**
     * False for a null URI, or for the URI whose last live-stream lookup returned nothing, so that
     * stream's details are shown without asking the network again.
     */
    private boolean isNewStatus(String uri) {
        if (uri == null) {
            return false;
        }
        if (uri.equals(lastBadHtml)) {
            return false;
        }
        return true;
    }
    private MetadataTask metadataTask;
    /**
     * Volatile, so a write from a metadata callback on any thread is seen by main-thread reads in
     * isNewStatus and onSaveInstanceState.
     */
    volatile String lastBadHtml;
    /**
     * Dialog ids for the legacy showDialog mechanism; the loading id is also what the removeDialog
     * calls close.
     */
    static final int DIALOG_TRACKINFO = 2;
    static final int DIALOG_LOADING_TRACKINFO = 3;
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {
            case DIALOG_TRACKINFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int whichButton) {
                                        trackInfoShowing = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_LOADING_TRACKINFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running lookup and clears its state; if
                // no task exists, it does nothing more.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                if (metadataTask != null) {
                                    metadataTask.cancel(true);
                                    metadataTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_LOADING_TRACKINFO);
                                }
                            }
                        });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACKINFO) {
            if (!trackInfoShowing || trackInfoView == null) {
                return;
            }
            TextView textView = trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // An empty or null title still shows a row, with the "no title" string.
                if (trackTitle != null && trackTitle.length() > 0) {
                    textView.setText(trackTitle);
                } else {
                    textView.setText(getString(R.string.track_has_no_title));
                }
            }

            View headingView = trackInfoView.findViewById(R.id.artist_heading);
            View textLine = trackInfoView.findViewById(R.id.artist_line);
            textView = trackInfoView.findViewById(R.id.artist_text);
            if (trackArtist != null && trackArtist.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (textLine != null) {
                    textLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (textLine != null) {
                    textLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.album_heading);
            textLine = trackInfoView.findViewById(R.id.album_line);
            textView = trackInfoView.findViewById(R.id.album_text);
            if (trackAlbum != null && trackAlbum.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (textLine != null) {
                    textLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (textLine != null) {
                    textLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.year_heading);
            textLine = trackInfoView.findViewById(R.id.year_line);
            textView = trackInfoView.findViewById(R.id.year_text);
            if (trackYear != null && trackYear.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (textLine != null) {
                    textLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (textLine != null) {
                    textLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            textLine = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackShoutcast != null && trackShoutcast.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (textLine != null) {
                    textLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (textLine != null) {
                    textLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.description_heading);
            textLine = trackInfoView.findViewById(R.id.description_line);
            textView = trackInfoView.findViewById(R.id.description_text);
            if (trackDescription != null && trackDescription.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (textLine != null) {
                    textLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackDescription);
                    textView.setVisibility(View.VISIBLE);
                    // Restore the saved scroll position.
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after layout, when the scroll view has
                        // measured the new description and can reach the saved offset.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0,  trackScrollY);
                            }
                        });
                    }
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (textLine != null) {
                    textLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_LOADING_TRACKINFO) {
            final AudioItem item = pendingItem;
            // With nothing pending, the loading dialog is closed from a posted runnable, after the
            // current show has finished.
            if (item == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_LOADING_TRACKINFO);
                        }
                    });
                }
                return;
            }
            // Live streams query the remote server unless the last lookup for the same URI failed.
            // A failed or empty result records that URI before the dialog is filled.
            if (item.type.isLiveStream()) {
                if (isNewStatus(item.uri)) {
                    pendingItem = item;
                    OnMetadataListener onFinish = new OnMetadataListener() {
                        @Override
                        public void onMetadata(DownloadResult result) {
                            if (result == null || result == DownloadResult.none()) {
                                lastBadHtml = item.uri;
                            }
                            loadTrackMetadata(item, result);
                        }
                    };
                    RemoteMetadataTask remoteTask = new RemoteMetadataTask(onFinish);
                    metadataTask = remoteTask;
                    remoteTask.execute(item.uri);
                } else {
                    // We can show the last known track details
                    loadTrackMetadata(item, DownloadResult.none());
                }
            } else {
                pendingItem = item;
                final AudioItem audioItem = item;
                OnMetadataListener onFinish = new OnMetadataListener() {
                    @Override
                    public void onMetadata(DownloadResult result) {
                        loadTrackMetadata(audioItem, result);
                    }
                };
                // Asset items are opened from the APK's assets, prefixed with the playlist folder
                // when it is set. Example: folder "audio" and URI "ep1.mp3" open "audio/ep1.mp3".
                // An IOException clears the lookup and closes the loading dialog.
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(onFinish);
                    metadataTask = assetTask;
                    try {
                        String fromUri = item.uri;
                        String relativePath =
                                playlist.folder;
                        if (relativePath != null && !"".equals(relativePath)) {
                            fromUri = relativePath + "/" + fromUri;
                        }
                        assetTask.execute(getAssets().openFd(fromUri));
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_LOADING_TRACKINFO);
                                }
                            });
                        }
                    }
                } else {
                    // Any other item is read as a stream from its URI.
                    StreamMetadataTask streamTask = new StreamMetadataTask(onFinish);
                    metadataTask = streamTask;
                    streamTask.execute(item.uri);
                }
            }
        }
    }

    /**
     * Request code used for the system write-settings screen and checked in onActivityResult.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * Remember the pending ringtone action (group) and row position (code) across dialogs and the
     * system's permission or settings round trip; -1 means nothing is pending.
     */
    private int permissionGroup = -1;
    private int permissionCode = -1;
    /**
     * Second step of the ringtone flow. If storage permission is already granted it acts at once;
     * otherwise it requests the permission, first showing a rationale dialog when the platform
     * asks for one. The group doubles as the request code, so onRequestPermissionsResult can map
     * it back to a ringtone type.
     */
    private void requestStoragePermission(int group, int code) {
        permissionGroup = group;
        permissionCode = code;
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why we need to WRITE_EXTERNAL_STORAGE
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Podcast33414.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionGroup);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or dismissing the rationale forgets the
                                        // pending action, so a later permission result cannot
                                        // apply it.
                                        permissionGroup = -1;
                                        permissionCode = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionGroup = -1;
                                permissionCode = -1;
                            }
                        }
                );
            } else {
                // The permissions callback will handle things.
                ActivityCompat.requestPermissions(
                    this,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    group);
            }
        } else {
            // Permission has already been granted.
            switch (group) {
                case CMENU_GROUP_RING:
                    setAsRingtone(code, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CMENU_GROUP_NOTIFICATION:
                    setAsRingtone(code, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CMENU_GROUP_ALARM:
                    setAsRingtone(code, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionGroup = -1;
            permissionCode = -1;
        }
    }
    /**
     * Both buttons share one listener that switches on the button id; dismissing with Back or by
     * tapping outside goes to the cancel listener instead.
     */
    private void showPermissionDialog(
            String message,
            final DialogInterface.OnClickListener onClickListener,
            final DialogInterface.OnCancelListener onCancelListener
            ) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case CMENU_GROUP_RING:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(permissionCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CMENU_GROUP_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(permissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CMENU_GROUP_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(permissionCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(
                        requestCode,
                        permissions,
                        grantResults);
                break;
        }
        permissionGroup = -1;
        permissionCode = -1;
    }
    /**
     * First step when settings cannot be written. After the user agrees, the system screen for
     * managing this package's write-settings permission opens, and its return is handled in
     * onActivityResult.
     */
    private void requestWriteSettings(int type, int position) {
        permissionGroup = type;
        permissionCode = position;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.mivorio.dev603083.app835057"));
                                startActivityForResult(settingsIntent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionGroup = -1;
                                permissionCode = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionGroup = -1;
                        permissionCode = -1;
                    }
                }
        );
    }
    /**
     * Before API 23 (Marshmallow) this permission is granted at install, so the check returns
     * true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    @Override
    public void onActivityResult(
            int requestCode,
            int resultCode,
            Intent intent) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (permissionGroup != -1
                        && permissionCode != -1) {
                    requestStoragePermission(
                            permissionGroup,
                            permissionCode
                    );
                }
            } else {
                permissionGroup = -1;
                permissionCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * A device without a TelephonyManager counts as a phone; otherwise any phone type other than
     * PHONE_TYPE_NONE does.
     */
    private boolean isCellularPhone() {
        TelephonyManager pm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (pm == null) {
            return true;
        }
        return (pm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    /**
     * Checks in order: external storage is mounted, a playlist exists, the position is valid, the
     * item exists, it is not a live stream, and the device is a phone when a ringtone is asked
     * for. Only then does it start SetRingtoneService with the item, the playlist folder and the
     * sound type.
     */
    private void setAsRingtone(int position, int type) {
        if (isStorageMounted()) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // A live stream can't be set as a ringtone, alarm or notification.
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        ringtoneTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_ringtone_on_wifi),
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(
                                "com.mivorio.dev603083.app835057.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        intent.putExtra(
                                "com.mivorio.dev603083.app835057.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra(
                                "com.mivorio.dev603083.app835057.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            // No external storage available.
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            ringtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Accepts only the three RingtoneManager types that setAsRingtone is called with; any other
     * value throws IllegalArgumentException.
     */
    private String ringtoneTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }
    /**
     * Builds "Title (Album, Artist, Date) URI" inside the listening_to string, leaving out missing
     * parts. Example: title "Ep 1", no album, artist "Host" and a parseable date give "Ep 1 (Host,
     * <abbreviated date>) <uri>". With no title, only the URI is used, or nothing when it is empty
     * too.
     */
    private String describeTrack(AudioItem item) {
        String trackInfo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.date;
                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                // A date counts only if DateParser can parse it, and it is shown as an abbreviated
                // date in the device's locale.
                if (year != null && DateParser.parse(year) != null) {
                    hasYear = true;
                }
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasYear) {
                        title += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }
                if (title.length() > 0) {
                    title += " ";
                }
                trackInfo = title + item.uri;
            } else {
                String fromUri = item.uri;
                if (fromUri != null && fromUri.length() > 0) {
                    trackInfo = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackInfo);
    }
    // Buttons
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        Intent intent;
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra(
                        "com.mivorio.dev603083.app835057.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra(
                        "com.mivorio.dev603083.app835057.extra.PLAYER_TYPE",
                        2);
                startService(intent);
                analyticsEvent();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            boolean audioIsPlaying = isPlayingPlaylist();
            if (audioIsPlaying) {
                intent = new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            boolean audioIsPlaying = isPlayingPlaylist();
            if (audioIsPlaying) {
                intent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                getString(R.string.audio_shuffle_is_on);
            } else {
                getString(R.string.audio_shuffle_is_off);
            }
        }
        else if (id == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
            // toast for each step; with no playlist, the cycle starts from OFF.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch(mode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString (R.string.repeating_current_song));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString (R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString (R.string.repeating_all_songs));
                    break;
                default:
                    break;
            }
        }
    }
    // Refresh indicator
    private void startRefreshing() {
        // Expands the refresh item's action view to show progress. When the item does not exist
        // yet, it only sets the flag.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshStarted = false;
        } else {
            refreshStarted = true;
        }
    }
    /**
     * The flag is cleared even when there is no menu item, so a later onCreateOptionsMenu does not
     * start a spinner for a finished refresh.
     */
    private void stopRefreshing() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshStarted = false;
    }
    /**
     * Asks the manager to load the playlist file, giving the oldest acceptable age in
     * milliseconds; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.mivorio.dev603083.app835057.Podcast33414.PlaylistManager.action.LOAD",
                null,
                this,
                Podcast33414_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev603083.app835057.PlaylistManager.extra.FILENAME", DEFAULT_FILENAME);
        intent.putExtra("com.mivorio.dev603083.app835057.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
    /**
     * The SAVE intent names only the file, so the playlist to write is handed to the manager
     * through setCurrentPlaylist before the service starts.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent(
                "com.mivorio.dev603083.app835057.Podcast33414.PlaylistManager.action.SAVE",
                null,
                this,
                Podcast33414_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev603083.app835057.PlaylistManager.extra.FILENAME", DEFAULT_FILENAME);
        Podcast33414_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /**
     * Stores the text for the bundle, then shows it in the title view, looking the view up again
     * after onStop or playTrack cleared it.
     */
    private void showTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
    /**
     * Stays -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;
}
