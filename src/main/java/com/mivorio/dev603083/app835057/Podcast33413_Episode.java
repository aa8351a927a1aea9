/*
 * Runs a podcast episode screen that shows one item of a Playlist, with its title, its place in
 * the list, a relative date and a description. The screen mirrors playback and download state and
 * lets the user play, pause, stop, rewind, seek, stream, download, cancel, delete or share the
 * episode. onStart binds an AudioService and an AudioCacheService and registers three local
 * broadcast receivers; onStop saves the cache, unbinds both services and unregisters all three
 * receivers. Commands go out as direct service calls, or as startService intents when the service
 * is unbound. State comes back through the receivers, which act only when a broadcast's URI equals
 * getCurrentUri(). The fields playlist and trackIndex are the shared state: showTrack sets
 * trackIndex and redraws the screen, and seek bar values are milliseconds throughout.
 */
package com.mivorio.dev603083.app835057;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast33413_Episode extends MivorioActivity {

    /**
     * Receives playback broadcasts from AudioService and mirrors them in the buttons, seek bar,
     * blinking elapsed time and status line. It is registered with the local broadcast manager in
     * onStart and unregistered in onStop, so it runs only between those two calls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When Playing state changes
            if ("com.mivorio.dev603083.app835057.broadcast.STATE_CHANGED".equals(action)) {
                // The state arrives as the name of a PlaybackState constant and is parsed with
                // valueOf below, which throws if the extra is missing or names no constant.
                String stateStr = intent.getStringExtra("com.mivorio.dev603083.app835057.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev603083.app835057.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev603083.app835057.extra.CURRENT_ITEM");
                // Acts only for player type 2 (the type this screen puts in its own service
                // intents), when the playlist's current index equals the shown track and the
                // broadcast item is that current item. For example, a broadcast about track 4
                // while track 2 is shown falls to the else branch and resets the controls.
                if (playerType == 2 && playlist != null
                        && item != null && playlist.getCurrentIndex() == trackIndex
                        && item.isSameAs(playlist.getCurrentItem())) {
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                    // The pause button shows only while Playing; every other state shows the play
                    // button.
                    updateButtons(state == AudioService.PlaybackState.Playing);
                    if (state == AudioService.PlaybackState.Playing) {
                        updateProgressUI();
                        stopBlinking();
                        // The cache status wins when it is not NONE, so a downloaded episode still
                        // reads as downloaded while playing; PLAYING is only the fallback.
                        setStatus(getStatusOr(getCurrentUri(), CacheItem.CacheState.PLAYING));
                    } else if (state == AudioService.PlaybackState.Paused) {
                        // A paused track blinks its elapsed time until playback resumes or stops.
                        startBlinking();
                        setStatus(CacheItem.CacheState.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        // Stopped playback returns the bar and the elapsed time to zero.
                        resetSeekBar();
                        stopBlinking();
                        setStatus(getStatusOr(getCurrentUri(), CacheItem.CacheState.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        // Preparing clears any pause blink. For a remote item with no kept local
                        // file it also shows a buffering message, since the audio must load over
                        // the network before sound starts.
                        stopBlinking();

                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(trackIndex);
                            if (currentItem != null) {
                                if (currentItem.isRemote()) {
                                    // keepFile on the cache entry marks a file held locally; only
                                    // when it is false does the buffering text appear.
                                    boolean cached = audioCacheService != null && audioCacheService.getItem(currentItem.uri).keepFile;
                                    if (!cached) {
                                        setStatusText(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }
                    // Playing also re-evaluates the go-to-current-track menu item, because the
                    // track the service plays may have just changed.
                    if (AudioService.PlaybackState.valueOf(stateStr) == AudioService.PlaybackState.Playing) {
                        updateGotoMenu();
                    }
                } else {
                    // A broadcast about another player, playlist or track means this screen's
                    // episode is not the one playing, so its controls go back to idle.
                    resetSeekBar();
                    updateButtons(false);
                    stopBlinking();
                }
            } else if ("com.mivorio.dev603083.app835057.broadcast.POSITION_CHANGED".equals(action)) {
                // POSITION_CHANGED carries the item URI and a position in milliseconds;
                // isCurrentItem drops positions that belong to other episodes.
                String uri = intent.getStringExtra("com.mivorio.dev603083.app835057.extra.FILE");
                if (isCurrentItem(uri)) {
                    int position = intent.getIntExtra("com.mivorio.dev603083.app835057.extra.SEEK_POSITION", 0);
                    // getSeekBar finds the bar again on first use, since onStop clears the cached
                    // reference.
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    }
                    if (audioCacheService != null) {
                        // Each position update is also written to the cache, so the episode shows
                        // that position the next time it is opened.
                        audioCacheService.setPosition(uri, position);
                    }
                }
            } else if ("com.mivorio.dev603083.app835057.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // now-playing text is not shown on this screen
            } else if ("com.mivorio.dev603083.app835057.broadcast.TRACK_CHANGED".equals(action)) {
                // This local variable shadows the field, and the qualified
                // Podcast33413_Episode.this.trackIndex is the shown track, so showTrack runs only
                // when the track really changes.
                int trackIndex = intent.getIntExtra("com.mivorio.dev603083.app835057.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast33413_Episode.this.trackIndex) {
                    showTrack(trackIndex);
                }
            } else if ("com.mivorio.dev603083.app835057.broadcast.ERROR".equals(action)) {
                // The error status is shown only while the audio service is bound.
                if (audioService != null) {
                    setStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Receives progress, cancel and error broadcasts from the file downloader and updates the
     * status line, the download progress bar and the download menu items. It acts only on
     * broadcasts whose FROM_URI is the shown episode's URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev603083.app835057.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev603083.app835057.extra.FROM_URI");
                // The length check keeps an empty URI from matching getCurrentUri(), which returns
                // an empty string when no item is shown.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev603083.app835057.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev603083.app835057.extra.TOTAL_BYTES", 0);
                    // A known total gives an "x of y" text and a progress bar; a total of zero or
                    // less gives only the byte count received so far.
                    if (totalBytes > 0) {
                        String progressStr = TimeFormatter.formatBytesOf(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusText(progressStr);
                        // Both byte counts pass through TimeFormatter.toProgressValue before
                        // reaching the bar, so max and progress share one scale.
                        int progressKB = TimeFormatter.toProgressValue(progressBytes);
                        int totalKB = TimeFormatter.toProgressValue(totalBytes);
                        if (downloadProgressBar == null)
                            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
                        if (downloadProgressBar != null) {
                            downloadProgressBar.setMax(totalKB);
                            downloadProgressBar.setProgress(progressKB);
                            // The bar stays visible while progress is below the total and hides
                            // once the two are equal; for example 500 of 1000 shows it and 1000 of
                            // 1000 hides it.
                            downloadProgressBar.setVisibility(progressKB < totalKB ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        String progressStr = TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
                        setStatusText(progressStr);
                    }
                    // The menu is refreshed on each progress step because the cache status changes
                    // while a download runs.
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev603083.app835057.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev603083.app835057.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    // A cancelled download hides the bar and refreshes the menu from the cache
                    // status.
                    setStatus(CacheItem.CacheState.CANCELLED);
                    hideProgress();
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev603083.app835057.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev603083.app835057.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev603083.app835057.extra.ERROR_MESSAGE");
                    // A message from the downloader is shown in the error_message format; without
                    // one the generic ERROR label is used.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatus(CacheItem.CacheState.ERROR);
                    }
                    hideProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Receives AudioCacheService broadcasts about cache loading, downloads, deletions and status
     * changes. It keeps the status line, progress bar, menu items and stored position in step with
     * the cache, acting only on broadcasts for the shown episode or for this screen's cache files.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev603083.app835057.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev603083.app835057.extra.FILENAME");
                if (fileName != null) {
                    // These are the two cache files this screen selects and merges, both on
                    // connect and in onStart, so loading either one can change what the menu
                    // should show.
                    if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast33413_cache.dat")) {
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev603083.app835057.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev603083.app835057.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev603083.app835057.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev603083.app835057.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev603083.app835057.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        hideProgress();
                        updateMenuItems();
                        setStatus(CacheItem.CacheState.DOWNLOADED);

                        // The playback position is saved together with the DOWNLOADED status so
                        // the cache entry keeps the listener's place. Without a bound audio
                        // service the position stays -1 and only the status is saved.
                        if (audioCacheService != null && playlist != null) {
                            int position = -1;
                            if (audioService != null) {
                                position = audioService.getCurrentPosition();
                            }
                            if (position != -1) {
                                audioCacheService.setPositionAndStatus(fromUri, position, CacheItem.CacheState.DOWNLOADED);
                            } else {
                                audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev603083.app835057.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev603083.app835057.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        // DELETED first shows a deleted notice. After 4500 ms the notice is
                        // replaced by the real state: PLAYING or PAUSED from the audio service,
                        // otherwise the cache status.
                        setStatusText(context.getString(R.string.status_deleted));
                        // handler is a final field created with the activity, so the delayed task
                        // runs on the thread that built this screen.
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatus(CacheItem.CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatus(CacheItem.CacheState.PAUSED);
                                        } else if (audioCacheService != null) {
                                            setStatus(audioCacheService.getStatus(getCurrentUri()));
                                        }
                                    } else if (audioCacheService != null) {
                                        setStatus(audioCacheService.getStatus(getCurrentUri()));
                                    }
                                    // The menu is refreshed after the delay as well, so it matches
                                    // the cache once the deletion has taken effect.
                                    updateMenuItems();
                                }
                            }, 4500);
                        }
                        Toast.makeText(Podcast33413_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.mivorio.dev603083.app835057.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev603083.app835057.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        setStatus(CacheItem.CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev603083.app835057.AudioCache.broadcast.ERROR".equals(action)) {
                // This branch reads the FILE extra, where the other cache branches read FROM_URI.
                String fromUri = intent.getStringExtra("com.mivorio.dev603083.app835057.extra.FILE");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        String errorMessage = intent.getStringExtra("com.mivorio.dev603083.app835057.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatus(CacheItem.CacheState.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.mivorio.dev603083.app835057.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev603083.app835057.extra.FILE");
                if (fileName != null && fileName.length() > 0) {
                    if (fileName.equals(getCurrentUri())) {
                        String status = intent.getStringExtra("com.mivorio.dev603083.app835057.extra.STATUS");
                        if (status != null) {
                            // The status arrives as a CacheState constant name; valueOf throws on
                            // a name it does not know.
                            CacheItem.CacheState state = CacheItem.CacheState.valueOf(status);
                            setStatus(state);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Used by the play button and, while nothing plays, by the buttons area. It starts playback in
     * the play mode that onStart reads from preferences.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            play(playMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Used by the pause button and, while playing, by the buttons area. pausePlayback acts only
     * when the shown track is the one the service is on.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * This field is static, so the switch is shared by every instance of this screen. When false,
     * onPrepareOptionsMenu hides the download, cancel and delete items and the context menu leaves
     * out its two download entries.
     */
    private static boolean downloadEnabled = true;

    /**
     * One helper instance is shared by all instances of this screen through the static field.
     */
    private static MivorioActivity.MivorioActivityHelper helper = new MivorioActivity.MivorioActivityHelper();

    @Override
    protected boolean isParentReachable() {
        return helper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Uses the same title resource that onCreate sets as the toolbar title.
        return getString(R.string.Podcast33413_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Bound AudioService: set in onServiceConnected and cleared in onServiceDisconnected and
     * onStop, so it is null whenever the screen is not bound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    private FileDownloaderReceiver fileDownloaderReceiver;

    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * serviceStarted marks that a bind was requested and serviceBound that the connection arrived.
     * onStart binds only when both are false, so a second onStart does not bind twice, and onStop
     * unbinds if either is set.
     */
    private boolean serviceStarted;
    private boolean serviceBound;

    /**
     * The same pair of flags, used for the cache service connection.
     */
    private boolean cacheStarted;
    private boolean cacheBound;

    /**
     * Flipped on each blink tick: the blinker shows the elapsed time when this is true and hides
     * it when it is false.
     */
    private boolean blinkVisible;
    /**
     * Last toolbar swatch color, applied to the controls and header backgrounds.
     */
    private int toolbarColor;
    /**
     * Playlist shown by this screen. On connect it can be replaced by the service's own playlist
     * when the two match, so later isSameAs checks compare against what the service plays.
     */
    private Playlist playlist;

    /**
     * Section id, looked up once in onCreate; -1 means it has not been looked up yet.
     */
    int podcastId = -1;
    /**
     * Index of the shown episode in playlist, or -1 before any track is shown. Outside showTrack
     * it is set only when onCreate restores saved state.
     */
    private int trackIndex = -1;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Options menu items are kept after inflation so their visibility can change without
     * rebuilding the menu.
     */
    private MenuItem gotoCurrentTrackItem;

    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Looked up lazily on first use.
     */
    private ProgressBar downloadProgressBar;

    /**
     * View references are found lazily. onStop clears statusText and seekBar so they are looked up
     * again when the screen returns.
     */
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private SeekBar seekBar;
    private TextView statusText;
    /**
     * When true, the share item is always shown as an action with a share icon; when false, it is
     * removed from the menu.
     */
    private boolean showShare = true;
    /**
     * STREAM until onStart reads the default play mode from preferences.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Created with the activity and used for the delayed status restore after a deletion.
     */
    private final Handler handler = new Handler();

    /**
     * There is a single instance of each listener, so updateButtons can switch the buttons area
     * between them without allocating.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // The layout's music_controls stub is filled with the episode controls in onCreate.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This manager is used both by the register calls in onStart and by the unregister calls
        // in onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast33413_activity_title);

        // inflate controls layout
        ViewStub audioControlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (audioControlsViewStub != null) {
            // The stub is filled with the episode controls layout. NO_ID leaves the inflated root
            // with the id from its own layout rather than overriding it.
            audioControlsViewStub.setLayoutResource(R.layout.episode_controls);
            audioControlsViewStub.setInflatedId(View.NO_ID);
            View inflatedView = audioControlsViewStub.inflate();
            if (inflatedView == null) {
                audioControlsViewStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons and the buttons area get click listeners and are registered
        // for the context menu, so a long press opens the menu built in onCreateContextMenu.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // The section id is resolved from the fixed section class name, once per instance.
        if (podcastId == -1) {
            podcastId = AppInfo.getSectionId(this, "com.mivorio.dev603083.app835057.Podcast33413");
        }

        // After recreation the saved track index is restored; onStart then shows that track once
        // the playlist is loaded.
        if (savedInstanceState != null) {
            // getInt returns 0 when the key is absent, but onSaveInstanceState always writes it.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast33413_PlaylistManager.getLastPlaylist();
                showTrack(trackIndex);
            }
        }
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Passing -1 asks applyColors to take the color from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Highlight color for the controls. It keeps this initial value until applyColors finds a
     * toolbar theme or is given a color.
     */
    private int themeColor = 0xDFFFFFFF;

    /**
     * Tints the play and pause icons and colors the time, status, track and date texts with one
     * highlight color. A knownHighlightColor of -1 takes the toolbar theme's primary text color;
     * if that theme attribute does not resolve (id 0), the previous themeColor stays. Any other
     * value is used as given.
     */
    private void applyColors(int knownHighlightColor) {
        if (knownHighlightColor == -1) {
            int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                themeColor = ThemeUtils.primaryTextColor(ThemeUtils.themedContext(this, themeId));
            }
        } else {
            themeColor = knownHighlightColor;
        }

        // highlights
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps the icon's shape and alpha and replaces its color with themeColor.
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int fallbackColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            // background of inflated main controls
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }

            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(fallbackColor);
    }

    /**
     * Connection to AudioService. On connect it reconciles this screen's playlist with the
     * service's, then refreshes the seek bar, the menu and the pause blink.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder's reference can yield null. The connection is then ignored and
            // serviceBound stays false; onStop still unbinds it, as serviceStarted is set.
            audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
            if (audioService == null) {
                return;
            }
            serviceBound = true;
            // The seek bar is synced before any playlist swap. updateProgressUI checks isSameAs
            // itself, so it shows the cached position while the service holds another playlist.
            updateProgressUI();
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this screen's playlist
                // directly.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    if (playlist.isSameAs(servicePlaylist)) { //use existing playlist if it is still in effect
                        playlist = servicePlaylist;
                    } else {
                        //if the info is different, but it is for the current item, then just display it, else load new playlist
                        if (servicePlaylist.state != AudioService.PlaybackState.Preparing &&
                                servicePlaylist.state != AudioService.PlaybackState.Playing &&
                                servicePlaylist.state != AudioService.PlaybackState.Paused) {
                            // The service takes this screen's playlist only when it is not
                            // Preparing, Playing or Paused. While it is busy, it keeps its own
                            // playlist and this screen only shows its episode.
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }
                // The options menu depends on which playlist the service holds, so it is rebuilt
                // after the reconciliation.
                supportInvalidateOptionsMenu();

                // When the service is paused on this same item, the elapsed time starts blinking
                // so the paused look comes back when the screen is reconnected.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    if (audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null && item.isSameAs(audioService.getCurrentItem())) {
                            startBlinking();
                        }
                    }
                }
            } else {
                // A screen without its own playlist adopts the service's playlist when it belongs
                // to player type 2 and its owner names this class, either as the exact class name
                // or as a part of it. It then shows the service's current track.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String className = Podcast33413_Episode.this.getClass().getName();
                    if (className.equals(servicePlaylist.ownerClassName) ||
                            className.contains(servicePlaylist.ownerName)) {
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        // Clears the reference, so the null checks elsewhere skip service calls until a new
        // connection arrives.
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it selects and merges the cache files, then
     * refreshes the status, stored position and menu for the shown track.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();

            // Unlike the audio connection, cacheBound is set even when the reference is null;
            // onStop unbinds in either case because cacheStarted is also set.
            cacheBound = true;
            if (audioCacheService != null) {
                // setCurrentCache runs before loadAndMerge; the LOADED branch of
                // AudioCacheServiceReceiver watches for these same two file names.
                audioCacheService.setCurrentCache("audio_cache.dat");
                audioCacheService.loadAndMerge("Podcast33413_cache.dat");
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatus(item.uri);
                        // populated is true when the service is already on this playlist and
                        // track. The live position set by updateProgressUI is then kept; only
                        // otherwise is the stored position read from the cache.
                        boolean populated = false;
                        if (audioService != null) {
                            populated = playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
                        }
                        if (!populated) {
                            updateProgressFromCache(item.uri);
                        }
                    }
                    // Menu visibility depends on cache entries, which become readable only once
                    // this connection exists.
                    updateMenuItems();
                }
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Blinker runs this task to flash the elapsed time while paused. Each run flips the view
     * between visible and invisible using blinkVisible.
     */
    private final Blinker blinker = new Blinker(new Runnable() {
        public void run() {
            if (timeCurrentText != null) {
                if (blinkVisible) {
                    timeCurrentText.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Each blink run does nothing until setCurrentTime has found timeCurrentText.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stopping also forces the elapsed time visible, so a blink cannot leave it hidden. Nothing
     * happens before timeCurrentText has been found.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentText != null) {
            blinker.stop();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reloads the playlist if needed, shows the track, binds both services and registers the three
     * receivers. Each step is guarded, so a second onStart without an onStop adds no duplicate
     * binding or receiver.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            // When the screen has no playlist, for example on first start, the last playlist is
            // taken from Podcast33413_PlaylistManager.
            playlist = Podcast33413_PlaylistManager.getLastPlaylist();
        }
        if (playlist != null) {
            // A known trackIndex, from saved state or an earlier showTrack, wins over the intent's
            // TRACK_INDEX.
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }
        // The default play mode is read on every start, so a change made in the preferences screen
        // applies when the user returns.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here, not started; startAndBind starts it when playback
        // begins.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            // PLAYER_TYPE 2 is the player type this screen checks in STATE_CHANGED broadcasts and
            // on connect.
            Intent serviceIntent = new Intent("com.mivorio.dev603083.app835057.audio.action.START", null, getApplicationContext(), AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev603083.app835057.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            Intent serviceIntent = new Intent("com.mivorio.dev603083.app835057.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it.
            startService(serviceIntent);

            int bindFlags = BIND_AUTO_CREATE;
            // BIND_IMPORTANT raises the bound service's importance to match this client while the
            // screen is in front.
            bindFlags |= BIND_IMPORTANT;
            bindService(serviceIntent, audioCacheServiceConnection, bindFlags);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Podcast33413_cache.dat");
        }

        // The filter lists every playback action the receiver checks; NOW_PLAYING_TEXT_CHANGED is
        // received but ignored.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev603083.app835057.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev603083.app835057.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev603083.app835057.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev603083.app835057.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev603083.app835057.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev603083.app835057.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev603083.app835057.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev603083.app835057.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev603083.app835057.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }
        // LOADED and DOWNLOADING only refresh the menu; the other actions also change the status
        // line.
        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev603083.app835057.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev603083.app835057.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.mivorio.dev603083.app835057.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.mivorio.dev603083.app835057.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.mivorio.dev603083.app835057.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev603083.app835057.AudioCache.broadcast.ERROR");
            intentFilter.addAction("com.mivorio.dev603083.app835057.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev603083.app835057.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
            }
        }
        // Syncs the seek bar if the service is already bound. Before the connection arrives,
        // audioService is null and only the bar reference is refreshed.
        updateProgressUI();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * A new launch of the running screen takes the latest playlist from the manager, keeping the
     * current one when the manager has none, and switches to the intent's TRACK_INDEX if given.
     * setIntent lets later getIntent calls, such as the one in onStart, see the new extras.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent == null) return;

        setIntent(intent);
        Playlist newPlaylist = Podcast33413_PlaylistManager.getLastPlaylist();
        if (newPlaylist != null) {
            playlist = newPlaylist;
        }
        int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
        if (trackIndex != -1) {
            showTrack(trackIndex);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Saves the cache, unbinds both services and unregisters all receivers. References and flags
     * are cleared so onStart binds and registers again from scratch.
     */
    @Override
    public void onStop() {
        super.onStop();
        // requestSave runs before the unbind below, while audioCacheService still holds the bound
        // reference.
        AudioCacheService.requestSave(this, audioCacheService);
        if (serviceBound || serviceStarted) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarted = false;
            audioService = null;
        }
        if (cacheBound || cacheStarted) {
            unbindService(audioCacheServiceConnection);
            cacheBound = false;
            cacheStarted = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Cleared so the next lookups find fresh views; getSeekBar, setStatus and setStatusText
        // search again when these fields are null.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only the track index is saved; onStart reloads the playlist from the manager.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Inflates the options menu and keeps the go-to, download, cancel and delete items in fields,
     * so onPrepareOptionsMenu, updateGotoMenu and updateMenuItems can change their visibility.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShare) {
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

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Runs on each menu rebuild, including those requested through supportInvalidateOptionsMenu,
     * and recomputes each dynamic item from the current services and cache.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean playlistActive = playlist.isSameAs(audioService.getPlaylist());
                int currentTrackId = playlist.getCurrentIndex();
                // Go-to is shown when the service holds this playlist and the current track is
                // another one. For example, with current index 5 it is visible while track 2 is
                // shown and hidden while track 5 is shown.
                gotoCurrentTrackItem.setVisible(playlistActive && currentTrackId != -1 && currentTrackId != trackIndex);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }

        // download menu
        if (downloadEnabled && audioCacheService != null) {
            if (playlist != null) {
                String fromUri = getCurrentUri();

                AudioItem currentItem = playlist.getItem(trackIndex);
                // Download options apply only to remote items that have no kept local file.
                boolean showDownload = (currentItem != null && currentItem.isRemote()
                        && !audioCacheService.getItem(fromUri).keepFile);

                if (downloadItem != null) {
                    // Download needs a status other than queued, downloading, downloaded or
                    // playing; cancel needs queued or downloading.
                    downloadItem.setVisible(showDownload && canDownload(fromUri));
                }
                if (cancelDownloadItem != null) {
                    cancelDownloadItem.setVisible(showDownload && isQueuedOrDownloading(fromUri));
                }
                if (deleteItem != null) {
                    // Delete depends only on keepFile, independent of showDownload.
                    deleteItem.setVisible(audioCacheService.getItem(getCurrentUri()).keepFile);
                }
            } else {
                if (downloadItem != null) {
                    downloadItem.setVisible(false);
                }
                if (cancelDownloadItem != null) {
                    cancelDownloadItem.setVisible(false);
                }
                if (deleteItem != null) {
                    deleteItem.setVisible(false);
                }
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles options menu choices. Download and delete go to the bound cache service, or, when it
     * is unbound, are sent as DOWNLOAD or DELETE intents with the URI in FROM_URI. Cancel has no
     * intent path and does nothing while unbound.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUri());
                } else {
                    Intent serviceIntent = new Intent("com.mivorio.dev603083.app835057.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev603083.app835057.extra.FROM_URI", getCurrentUri());
                    startService(serviceIntent);
                }
                return true;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentUri(), false);
                } else {
                    Intent serviceIntent = new Intent("com.mivorio.dev603083.app835057.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev603083.app835057.extra.FROM_URI", getCurrentUri());
                    serviceIntent.putExtra("com.mivorio.dev603083.app835057.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
                return true;
            case R.id.goto_current_track:
                if (playlist != null) {
                    // This local variable shadows the field, and showTrack stores it. A value of
                    // -1 means the playlist has no current track, which is reported with a toast.
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            case R.id.rewind:
                // Rewind acts only when the service holds this playlist. The stored position is
                // reset to 0 for the playlist's current item, and the bar and time are reset only
                // when the shown track is the one playing.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setPosition(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.share: {
                // Builds the shared text from the title, then an optional list in parentheses of
                // artist, album and formatted date joined by ", ", then a space and the item URI.
                // For example, title "Ep 5" with album "Show" and no artist or date gives "Ep 5
                // (Show) " followed by the URI. With a playlist but no item at trackIndex the text
                // is empty; without a playlist the activity title is used.
                String title = "";
                String extra = "";
                String baseTitle = getTitle().toString();
                if (playlist != null) {
                    AudioItem episode = playlist.getItem(trackIndex);
                    if (episode != null) {
                        extra = episode.title;

                        boolean hasArtist = episode.artist != null && episode.artist.length() > 0;
                        boolean hasAlbum = episode.album != null && episode.album.length() > 0;
                        boolean hasDate = episode.date != null && episode.date.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            extra += " (";
                            if (hasArtist) {
                                extra += episode.artist;
                                if (hasAlbum) {
                                    extra += ", " + episode.album;
                                }
                                if (hasDate) {
                                    // A date that DateParser cannot parse is left out, while the
                                    // artist and album stay.
                                    Date artistDate = DateParser.parse(episode.date);
                                    if (artistDate != null) {
                                        // FORMAT_SHOW_DATE with FORMAT_ABBREV_ALL gives a short
                                        // date with an abbreviated month.
                                        extra += ", " +
                                                DateUtils.formatDateTime(
                                                        this,
                                                        artistDate.getTime(),
                                                        DateUtils.FORMAT_SHOW_DATE |
                                                                DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                extra += episode.album;
                                if (hasDate) {
                                    Date artistDate = DateParser.parse(episode.date);
                                    if (artistDate != null) {
                                        extra += ", " +
                                                DateUtils.formatDateTime(
                                                        this,
                                                        artistDate.getTime(),
                                                        DateUtils.FORMAT_SHOW_DATE |
                                                                DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date artistDate = DateParser.parse(episode.date);
                                if (artistDate != null) {
                                    extra += DateUtils.formatDateTime(
                                            this,
                                            artistDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                                    DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            extra += ")";
                        }

                        extra += " ";
                        extra += episode.uri;
                    }
                    title = extra;
                } else {
                    title = baseTitle;
                }

                // ACTION_SEND with text/plain lets the user pick any app that accepts shared text;
                // the body is the listening_to string with the title filled in.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                String body = getString(R.string.listening_to, title);
                intent.putExtra(Intent.EXTRA_TEXT, body);
                startActivity(intent);
                return true;
            }
            case R.id.stop:
                if (isPlaylistActive()) {
                    // Stop is sent as a STOP intent to the service, and only when the service
                    // holds this playlist.
                    startService(new Intent("com.mivorio.dev603083.app835057.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Adds an item in group 0 with order 0 unless an item with that id is already present, so
     * repeated calls do not duplicate an entry.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleResource) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, titleResource);
        }
    }

    /**
     * Builds the long-press menu for the play, pause and buttons views, and adds nothing until
     * both the cache service and the playlist are available. Remote items without a kept file get
     * download, cancel, stream, pause and stop entries; other items get play, pause and stop.
     * Rewind and delete are added in both cases when they apply.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean supportsDownload = (currentItem != null && currentItem.isRemote()
                    && !audioCacheService.getItem(getCurrentUri()).keepFile);
            if (supportsDownload) { //add download options
                if (downloadEnabled && canDownload(getCurrentUri())) {
                    addMenuItem(menu, Podcast33413.DOWNLOAD_AND_PLAY_MENU_GROUP, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, Podcast33413.DOWNLOAD_MENU_GROUP, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItem(menu, Podcast33413.CANCEL_DOWNLOAD_MENU_GROUP, R.string.audio_context_menu_cancel_download);
                }
                String filename = getCurrentUri();
                boolean supportsStream = false;
                if (audioCacheService != null) {
                    CacheItem.CacheState status = audioCacheService.getStatus(filename);
                    // Stream is offered only when the item is not already streaming, downloading,
                    // downloaded, playing or paused.
                    supportsStream = status != CacheItem.CacheState.STREAMING &&
                            status != CacheItem.CacheState.DOWNLOADING &&
                            status != CacheItem.CacheState.DOWNLOADED &&
                            status != CacheItem.CacheState.PLAYING &&
                            status != CacheItem.CacheState.PAUSED;
                }

                if (supportsStream) {
                    addMenuItem(menu, Podcast33413.STREAM_MENU_GROUP, R.string.audio_context_menu_stream);
                }

                // Pause needs the service to be on this exact track and playing; stop also accepts
                // a paused service.
                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, Podcast33413.PAUSE_MENU_GROUP, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, Podcast33413.STOP_MENU_GROUP, R.string.audio_context_menu_stop);
                }
            } else {
                if (audioService != null) {
                    // Play is offered unless this track is the one playing right now.
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, Podcast33413.PLAY_MENU_GROUP, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, Podcast33413.PAUSE_MENU_GROUP, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, Podcast33413.STOP_MENU_GROUP, R.string.audio_context_menu_stop);
                    }
                } else {
                    // With no bound service, isCurrentTrackPlaying is false, so play is always
                    // offered here and the audioService call is never reached.
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, Podcast33413.PLAY_MENU_GROUP, R.string.audio_context_menu_play);
                    }
                }
            }
            if (seekBar != null) {
                int progress = seekBar.getProgress();
                // Rewind is offered once the bar has moved past 0.
                if (progress > 0) {
                    addMenuItem(menu, Podcast33413.RESTART_MENU_GROUP, R.string.audio_context_menu_rewind);
                }
            }
            if (audioCacheService.getItem(getCurrentUri()).keepFile) {
                addMenuItem(menu, Podcast33413.DELETE_MENU_GROUP, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Carries out context menu choices by item id; ids not handled here go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case Podcast33413.DOWNLOAD_AND_PLAY_MENU_GROUP:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        // A new request code from RequestCodes.next() goes into the PendingIntent
                        // that Podcast33413.createDownloadIntent builds for this playlist and
                        // track. That PendingIntent is passed with the download, directly or as
                        // AUTOPLAY_INTENT.
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent = Podcast33413.createDownloadIntent(this, playlist, trackIndex, currentItem.title, requestCode);

                        if (audioCacheService != null) {
                            audioCacheService.downloadFileWithOptions(getCurrentUri(), false, true, pendingIntent);
                        } else {
                            Intent serviceIntent = new Intent("com.mivorio.dev603083.app835057.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev603083.app835057.extra.FROM_URI", getCurrentUri());
                            serviceIntent.putExtra("com.mivorio.dev603083.app835057.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.mivorio.dev603083.app835057.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(serviceIntent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case Podcast33413.DOWNLOAD_MENU_GROUP:
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(getCurrentUri(), false);
                } else {
                    Intent serviceIntent = new Intent("com.mivorio.dev603083.app835057.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev603083.app835057.extra.FROM_URI", getCurrentUri());
                    serviceIntent.putExtra("com.mivorio.dev603083.app835057.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
                return true;
            case Podcast33413.CANCEL_DOWNLOAD_MENU_GROUP:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case Podcast33413.STREAM_MENU_GROUP:
                // Stream ignores the preferred play mode and always passes STREAM.
                play(PlayMode.STREAM);
                getActivityTitleForAnalytics();
                return true;
            case Podcast33413.PLAY_MENU_GROUP:
                play(playMode);
                getActivityTitleForAnalytics();
                return true;
            case Podcast33413.PAUSE_MENU_GROUP:
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }
                return true;
            case Podcast33413.STOP_MENU_GROUP:
                if (isPlaylistActive()) {
                    startService(new Intent("com.mivorio.dev603083.app835057.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                return true;
            case Podcast33413.RESTART_MENU_GROUP:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setPosition(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case Podcast33413.DELETE_MENU_GROUP:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUri());
                } else {
                    Intent serviceIntent = new Intent("com.mivorio.dev603083.app835057.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev603083.app835057.extra.FROM_URI", getCurrentUri());
                    startService(serviceIntent);
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Finds the seek bar on first use and caches it; it returns null when the layout has none, and
     * callers check for that.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * True when the bound service holds this screen's playlist, as judged by isSameAs; the track
     * does not matter here.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Compares only the playlist's own current index with the shown track, without asking the
     * service.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * True when the service holds this playlist and its current track index is the shown track.
     * The playback state is not checked here; callers test isPlaying or isPaused themselves where
     * they need it.
     */
    private boolean isCurrentTrackPlaying() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
    }

    /**
     * False while the cache is unbound. Otherwise it is true for any status except QUEUED,
     * DOWNLOADING, DOWNLOADED and PLAYING, so NONE, CANCELLED, ERROR and PAUSED allow a new
     * download.
     */
    private boolean canDownload(String trackUri) {
        if (audioCacheService == null) return false;

        CacheItem.CacheState status = audioCacheService.getStatus(trackUri);
        return status != CacheItem.CacheState.QUEUED &&
                status != CacheItem.CacheState.DOWNLOADING &&
                status != CacheItem.CacheState.DOWNLOADED &&
                status != CacheItem.CacheState.PLAYING;
    }

    /**
     * True only for DOWNLOADING; queued items count as false here, unlike in
     * isQueuedOrDownloading.
     */
    private boolean isDownloading(String trackUri) {
        if (audioCacheService == null) return false;

        CacheItem.CacheState status = audioCacheService.getStatus(trackUri);
        return status == CacheItem.CacheState.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(String trackUri) {
        if (audioCacheService == null) return false;

        CacheItem.CacheState status = audioCacheService.getStatus(trackUri);
        return status == CacheItem.CacheState.QUEUED ||
                status == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Pauses only when the service holds this playlist and is on the shown track. The cache entry
     * is marked PAUSED before the PAUSE intent is started.
     */
    private void pausePlayback() {
        if (audioService == null || playlist == null) return;

        boolean playlistUsed = playlist.isSameAs(audioService.getPlaylist());
        if (playlistUsed && audioService.currentTrackIndex == trackIndex) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
            }
            startService(new Intent("com.mivorio.dev603083.app835057.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }

    /**
     * Returns the current bar position in milliseconds, or 0 when no bar exists; play() sends it
     * as SEEK_TO so playback starts where the bar shows.
     */
    private int getSeekProgress() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * Starts the shown track according to its source and the given mode, and does nothing for an
     * invalid index. The bound service first gets this playlist, player type 2 and active state. A
     * local file or resource, or a remote item with a kept file, is played from the bar position.
     * A remote item without a kept file is streamed in STREAM mode and otherwise downloaded with
     * an autoplay intent.
     */
    private void play(PlayMode playMode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null) {
                if (currentItem.isLocalFile() || currentItem.isResource()) {
                    Intent serviceIntent = new Intent("com.mivorio.dev603083.app835057.audio.action.PLAY",
                            null, getApplicationContext(), AudioService.class);
                    serviceIntent.putExtra("com.mivorio.dev603083.app835057.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.mivorio.dev603083.app835057.extra.PLAYER_TYPE", 2);
                    int seekTo = getSeekProgress();
                    serviceIntent.putExtra("com.mivorio.dev603083.app835057.extra.SEEK_TO", seekTo);

                    if (audioCacheService != null) {
                        // The start position is also written to the cache, so the cache matches
                        // what the service is told.
                        audioCacheService.setPosition(currentItem.uri, seekTo);
                    }
                    setStatus(CacheItem.CacheState.PLAYING);
                    startAndBind(serviceIntent);
                } else if (!currentItem.isLiveStream() && currentItem.isRemote()) {
                    if (audioCacheService != null) {
                        if (audioCacheService.getItem(currentItem.uri).keepFile) {
                            Intent serviceIntent = new Intent("com.mivorio.dev603083.app835057.audio.action.PLAY",
                                    null, getApplicationContext(), AudioService.class);
                            serviceIntent.putExtra("com.mivorio.dev603083.app835057.extra.TRACK_INDEX", trackIndex);
                            serviceIntent.putExtra("com.mivorio.dev603083.app835057.extra.PLAYER_TYPE", 2);
                            int seekTo = getSeekProgress();
                            serviceIntent.putExtra("com.mivorio.dev603083.app835057.extra.SEEK_TO", seekTo);

                            audioCacheService.setPosition(currentItem.uri, seekTo);
                            // The status reads STREAMING if the service is already streaming this
                            // item, and PLAYING otherwise.
                            if (audioService != null && audioService.getCurrentItem() != null && isCurrentItem(audioService.getCurrentItem().uri)
                                    && audioService.isStreaming()) {
                                setStatus(CacheItem.CacheState.STREAMING);
                            } else {
                                setStatus(CacheItem.CacheState.PLAYING);
                            }
                            startAndBind(serviceIntent);
                        } else {
                            if (playMode == PlayMode.STREAM) {
                                Intent serviceIntent = new Intent("com.mivorio.dev603083.app835057.audio.action.PLAY",
                                        null, getApplicationContext(), AudioService.class);
                                serviceIntent.putExtra("com.mivorio.dev603083.app835057.extra.TRACK_INDEX", trackIndex);
                                serviceIntent.putExtra("com.mivorio.dev603083.app835057.extra.PLAYER_TYPE", 2);
                                int seekTo = getSeekProgress();
                                serviceIntent.putExtra("com.mivorio.dev603083.app835057.extra.SEEK_TO", seekTo);

                                audioCacheService.setPosition(currentItem.uri, seekTo);
                                // The status reads PLAYING if the service already plays this item
                                // from the cache, and STREAMING otherwise.
                                if (audioService != null && audioService.getCurrentItem() != null && isCurrentItem(audioService.getCurrentItem().uri)
                                        && audioService.isPlayingFromCache()) {
                                    setStatus(CacheItem.CacheState.PLAYING);
                                } else {
                                    setStatus(CacheItem.CacheState.STREAMING);
                                }
                                startAndBind(serviceIntent);
                            } else {
                                // In the other mode nothing starts when canDownload rejects the
                                // status, for example while the item is already DOWNLOADING.
                                if (canDownload(currentItem.uri)) {
                                    String fromUri = currentItem.uri;
                                    if (fromUri != null && fromUri.length() > 0) {
                                        // The download needs external storage; missing storage, or
                                        // a download that fails to start, is reported with a
                                        // toast.
                                        if (ConnectivityUtils.isExternalStorageAvailable()) {
                                            audioCacheService.setPosition(currentItem.uri, getSeekProgress());
                                            PendingIntent playIntent = Podcast33413.createDownloadIntent(this, playlist, trackIndex, currentItem.title, RequestCodes.next());
                                            if (!audioCacheService.downloadFileWithOptions(fromUri, false, true, playIntent)) {
                                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Remote playback needs the cache service to choose between the kept file,
                        // a stream and a download, so it stops here with a toast while the service
                        // is unbound.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Returns the shown item's URI, or an empty string when there is no playlist or no item at
     * trackIndex. Callers reject empty broadcast URIs before comparing against it.
     */
    private String getCurrentUri() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            }
        }

        return "";
    }

    /**
     * True only for a non-empty uri equal to the shown item's URI; null, empty or another
     * episode's URI give false.
     */
    private boolean isCurrentItem(String uri) {
        if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
            return true;
        }

        return false;
    }

    /**
     * Shows the state's label in the status line, and clears the line for STOPPED and READY. It
     * finds the view on first use, since onStop clears the reference.
     */
    private void setStatus(CacheItem.CacheState status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (status == CacheItem.CacheState.STOPPED || status == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Returns NONE while the cache service is unbound.
     */
    private CacheItem.CacheState getCacheStatus(String songUri) {
        if (audioCacheService != null) {
            return audioCacheService.getStatus(songUri);
        } else {
            return CacheItem.CacheState.NONE;
        }
    }

    /**
     * Writes free text, such as progress or error messages, to the same line setStatus writes to;
     * whichever runs last wins.
     */
    private void setStatusText(String statusMessage) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(statusMessage);
        }
    }

    /**
     * Hides the download bar; FileDownloaderReceiver shows it again on the next PROGRESS with a
     * known total.
     */
    private void hideProgress() {
        if (downloadProgressBar == null) {
            downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgressBar != null) {
            downloadProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Makes the given index the shown track and redraws the screen for it, then syncs with the
     * service: title, "x of y" position, relative date, description, status, stored position,
     * total time and menus. A null playlist, or an index with no item, changes nothing, trackIndex
     * included.
     */
    private void showTrack(int trackIndex) {
        if (playlist == null) {
            return;
        }
        AudioItem currentItem = playlist.getItem(trackIndex);
        if (currentItem == null) return;

        this.trackIndex = trackIndex;
        String title = currentItem.title;
        String description = currentItem.description;

        String dateDisplay = "";

        if (currentItem.date != null && currentItem.date.length() > 0) {
            // convert date string to date
            Date date = DateParser.parse(currentItem.date);
            Date today = new Date();
            if (date != null) {
                // The date is shown as a relative time against now, with minute resolution and an
                // abbreviated month. A date string that does not parse is shown as it is.
                dateDisplay = DateUtils.getRelativeTimeSpanString(
                        date.getTime(),
                        today.getTime(),
                        DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                dateDisplay = currentItem.date;
            }
        }

        TextView textView = (TextView) findViewById(R.id.title_text);
        if (textView != null) {
            textView.setText(title);
        }

        textView = (TextView) findViewById(R.id.track_text);
        if (this.trackIndex != -1 && playlist != null) {
            // The position is shown 1-based: index 2 in a playlist of 10 passes 3 and 10 to
            // x_of_y.
            String filterCategoryText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
            if (textView != null) {
                textView.setText(filterCategoryText);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        textView = (TextView) findViewById(R.id.date_text);
        if (dateDisplay != null && dateDisplay.length() > 0) {
            if (textView != null) {
                textView.setText(dateDisplay);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }

        textView = (TextView) findViewById(R.id.description_text);
        if (textView != null) {
            if (description != null) {
                textView.setText(description);
            } else {
                // A null description shows the no_description string instead.
                textView.setText(getString(R.string.no_description));
            }
        }

        TextView artistHeadingTextView = (TextView) findViewById(R.id.artist_heading);
        View artistLineView = findViewById(R.id.artist_line);
        TextView artistTextView = (TextView) findViewById(R.id.artist_text);
        String artistText = "";
        if (artistText.length() > 0) {
            if (artistHeadingTextView != null) {
                artistHeadingTextView.setVisibility(View.VISIBLE);
            }
            if (artistLineView != null) {
                artistLineView.setVisibility(View.VISIBLE);
            }
            if (artistTextView != null) {
                artistTextView.setText(artistText);
                artistTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeadingTextView != null) {
                artistHeadingTextView.setVisibility(View.GONE);
            }
            if (artistLineView != null) {
                artistLineView.setVisibility(View.GONE);
            }
            if (artistTextView != null) {
                artistTextView.setVisibility(View.GONE);
            }
        }

        updateStatus(currentItem.uri);
        // The download progress bar stays up only while the cache reports DOWNLOADING.
        if (getCacheStatus(currentItem.uri) != CacheItem.CacheState.DOWNLOADING) {
            hideProgress();
        }

        // The stored cache position is applied first; syncWithService below can replace it with
        // the live position when this track is playing.
        updateProgressFromCache(currentItem.uri);

        // duration is in seconds here: the text uses formatSeconds and the bar max is scaled to
        // milliseconds, so 1800 s gives a max of 1,800,000. A zero duration leaves the previous
        // total and max.
        if (currentItem.duration > 0) {
            setTotalTime(TimeFormatter.formatSeconds(currentItem.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(currentItem.duration * 1000);
            }
        }
        updateGotoMenu();
        updateMenuItems();

        // Service state is applied last, so it wins over the cache-based status and position set
        // above.
        syncWithService();

        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(AppInfo.getSectionName(this, podcastId)).append(")");
    }

    /**
     * Shows the go-to item when a track is shown, the service holds this playlist and the
     * playlist's current index is another track. The menu is invalidated only when the visibility
     * actually changes.
     */
    private void updateGotoMenu() {
        if (gotoCurrentTrackItem != null) {
            boolean currentVisible = this.gotoCurrentTrackItem.isVisible();
            boolean willBeVisible = (audioService != null && trackIndex != -1)
                    && isPlaylistActive() && !isCurrentTrack();

            if (currentVisible != willBeVisible) {
                gotoCurrentTrackItem.setVisible(willBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Recomputes download, cancel and delete visibility from the shown item's cache entry and
     * invalidates the options menu only if at least one item changed, so repeated progress
     * broadcasts do not rebuild it each time. Without a cache service or a playlist, any visible
     * item is hidden.
     */
    private void updateMenuItems() {
        boolean needsInvalidation = false;
        if (audioCacheService != null && playlist != null) {
            String fromUri = getCurrentUri();

            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean showDownload = (currentItem != null && currentItem.isRemote()
                    && !audioCacheService.getItem(fromUri).keepFile);

            if (downloadItem != null) {
                boolean willBeVisible = showDownload && canDownload(fromUri);
                boolean currentlyVisible = downloadItem.isVisible();
                if (currentlyVisible != willBeVisible) {
                    downloadItem.setVisible(willBeVisible);
                    needsInvalidation = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean willBeVisible = showDownload && isDownloading(fromUri);
                boolean currentlyVisible = cancelDownloadItem.isVisible();
                if (currentlyVisible != willBeVisible) {
                    cancelDownloadItem.setVisible(willBeVisible);
                    needsInvalidation = true;
                }
            }
            if (deleteItem != null) {
                boolean willBeVisible = showDownload && audioCacheService.getItem(getCurrentUri()).keepFile;
                boolean currentlyVisible = deleteItem.isVisible();
                if (currentlyVisible != willBeVisible) {
                    deleteItem.setVisible(willBeVisible);
                    needsInvalidation = true;
                }
            }
        } else {
            boolean currentVisible;
            if (downloadItem != null) {
                currentVisible = downloadItem.isVisible();
                if (currentVisible) {
                    downloadItem.setVisible(false);
                    needsInvalidation = true;
                }
            }
            if (cancelDownloadItem != null) {
                currentVisible = cancelDownloadItem.isVisible();
                if (currentVisible) {
                    cancelDownloadItem.setVisible(false);
                    needsInvalidation = true;
                }
            }
            if (deleteItem != null) {
                currentVisible = deleteItem.isVisible();
                if (currentVisible) {
                    deleteItem.setVisible(false);
                    needsInvalidation = true;
                }
            }
        }

        if (needsInvalidation) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Returns the cache status of currentUri, unless that status is NONE or the cache is unbound,
     * in which case it returns defaultState. For example, DOWNLOADED stays DOWNLOADED, while NONE
     * with a default of PLAYING gives PLAYING.
     */
    private CacheItem.CacheState getStatusOr(String currentUri, CacheItem.CacheState defaultState) {
        CacheItem.CacheState newState = audioCacheService != null ? audioCacheService.getStatus(currentUri) : CacheItem.CacheState.NONE;

        if (newState != CacheItem.CacheState.NONE) {
            return newState;
        } else {
            return defaultState;
        }
    }

    /**
     * Applies the bound service's current state to the buttons, seek bar, blink and status line,
     * using the same rules as STATE_CHANGED in AudioServiceReceiver but without checking which
     * playlist or track the service is on. It does nothing while unbound.
     */
    private void syncWithService() {
        if (audioService != null) {
            updateButtons(audioService.isPlaying());
            AudioService.PlaybackState playState = audioService.getState();
            if (playState == AudioService.PlaybackState.Playing) {
                // sync seek bar progress
                updateProgressUI();
                stopBlinking();
                setStatus(getStatusOr(getCurrentUri(), CacheItem.CacheState.PLAYING));
            } else if (playState == AudioService.PlaybackState.Paused) {
                startBlinking();
                setStatus(CacheItem.CacheState.PAUSED);
            } else if (playState == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                stopBlinking();
                setStatus(getStatusOr(getCurrentUri(), CacheItem.CacheState.STOPPED));
            } else if (playState == AudioService.PlaybackState.Preparing) {
                stopBlinking();

                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            boolean cached = audioCacheService != null && audioCacheService.getItem(currentItem.uri).keepFile;
                            if (!cached) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the cache status of currentUri and leaves the line unchanged while the cache is
     * unbound.
     */
    private void updateStatus(String currentUri) {
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getStatus(currentUri);
            setStatus(status);
        }
    }

    /**
     * Moves the bar to the stored position in milliseconds; a stored value of 0 or less leaves the
     * bar where it is.
     */
    private void updateProgressFromCache(String currentUri) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getPosition(currentUri);
            if (progress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatMillis(progress));
                }
            }
        }
    }

    /**
     * Sets the bar and the elapsed time to zero; the time text is reset even when no bar exists.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Refreshes the seek bar from the bound service. If the service is prepared on this track, it
     * takes the live max, position and total time; otherwise it shows the cached position. It also
     * installs the listener that turns user drags into seeks and restarts the one-second progress
     * updates while playing.
     */
    private void updateProgressUI() {
        // The bar is looked up again on every call here, unlike in getSeekBar, so a bar from a new
        // layout is picked up.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isCurrentTrack = playlist != null && playlist.isSameAs(audioService.getPlaylist())
                    && audioService.currentTrackIndex == trackIndex;

            // duration
            if (audioService.isPrepared() && isCurrentTrack) {
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getCurrentPosition();
                // Positions of 0 or less are shown as 0:00.
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatMillis(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTime(TimeFormatter.formatMillis(duration));
                } else {
                    setTotalTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // resume updating progress
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                // When the service is not prepared or is on another track, the bar shows the
                // stored cache position, or 0.
                AudioItem currentItem = playlist != null ? playlist.getItem(trackIndex) : null;
                if (audioCacheService != null && currentItem != null) {
                    int position = audioCacheService.getPosition(currentItem.uri);
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                // Only user drags seek. setProgress calls made by broadcasts and by the progress
                // task arrive with fromUser false and are not sent back to the service.
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean isCurrentTrack = playlist != null && playlist.isSameAs(audioService.getPlaylist())
                                && audioService.currentTrackIndex == trackIndex;
                        if (isCurrentTrack) {
                            // The service seeks only when it is on this track. For another track
                            // the new position is stored in the cache, and play() later sends the
                            // bar position as SEEK_TO.
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(getCurrentUri(), progress);
                        }
                    }
                }
            });

            // Pause is shown only if the service is playing this very track.
            updateButtons(audioService.isPlaying() && isCurrentTrack);
        }
    }

    /**
     * Shows exactly one of play or pause and points the buttons area at the matching listener, so
     * a tap on the area pauses while playing and plays otherwise.
     */
    private void updateButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(isPlaying ? ImageButton.GONE : ImageButton.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? ImageButton.VISIBLE : ImageButton.GONE);
        }
    }

    /**
     * Finds the total time view on first use.
     */
    private void setTotalTime(String aTotal) {
        if (timeTotalText == null) {
            timeTotalText = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalText != null) {
            timeTotalText.setText(aTotal);
        }
    }

    private void setCurrentTime(String aCurrent) {
        if (timeCurrentText == null) {
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentText != null) {
            timeCurrentText.setText(aCurrent);
        }
    }

    /**
     * Starts the audio service with the given play intent, then binds it if not yet bound. When
     * already bound, the seek bar is refreshed at once instead of in onServiceConnected.
     */
    private void startAndBind(Intent serviceIntent) {
        startService(serviceIntent);
        if (!serviceBound) {
            // serviceStarted marks the pending bind, so onStop unbinds it even if the connection
            // never arrives.
            serviceStarted = true;
            bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
            updateProgressUI();
        }
    }

    /**
     * Periodic task posted on the seek bar. While the service is playing or paused it copies the
     * live position into the bar and time for this track, and it reposts itself after 1000 ms only
     * while playing. A pause or stop therefore ends the loop until updateProgressUI starts it
     * again.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            // update time & progress bar
            if (seekBar != null) {
                if (audioService != null && (audioService.isPlaying() ||
                        audioService.isPaused())) {
                    boolean isCurrentTrack = false;

                    isCurrentTrack = playlist != null && playlist.isSameAs(audioService.getPlaylist())
                            && audioService.currentTrackIndex == trackIndex;
                    if (isCurrentTrack) {
                        int position = audioService.getCurrentPosition();
                        if (position > 0) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.formatMillis(position));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };
}
