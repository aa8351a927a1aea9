/*
 * Runs the podcast episode list: a RecyclerView of a Playlist played through a bound AudioService,
 * with download state taken from a started and bound AudioCacheService. An expandable playlist is
 * loaded, expanded and saved by Podcast33413_PlaylistManager, which replies by local broadcast;
 * otherwise the playlist is built from bundled resource arrays. onStart binds both services and
 * registers four receivers, and onStop saves, cancels CacheSyncTask, unbinds and unregisters, so
 * service references can be null between those points. Auto play needs both a playlist and a
 * connected AudioService, so refreshAdapter and onServiceConnected each try it. Menu and button
 * choices become intents or direct calls on the two services.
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
import android.content.res.AssetFileDescriptor;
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
 * Implements the transport-button click handler and the adapter's episode-click and context-menu
 * callbacks. refreshAdapter passes this instance to the PlaylistAdapter constructor three times.
 * populateContextMenu and onContextItemSelected form one round trip: the menu group picks the
 * action and the item id carries the row position.
 */
public class Podcast33413 extends MivorioActivity
    implements View.OnClickListener,
    PlaylistAdapter.EpisodeClickListener,
    PlaylistAdapter.ContextMenuListener
{
  /**
   * -1 means the index has not been looked up yet; onCreate fills it once from AppInfo.getId, and
   * both share paths pass it to AppInfo.getName for the fallback message.
   */
  int themeIndex = -1;

  /**
   * Static, so it applies to every instance; populateContextMenu offers the download and
   * download-and-play entries only while it is true.
   */
  private static boolean downloadOptionsEnabled = true;

  /**
   * One helper object is shared by all instances of this activity because the field is static.
   */
  private static MivorioActivity.MivorioActivityHelper themeHelper = new MivorioActivity.MivorioActivityHelper();

  /**
   * Checks to see if this theme has a parent
   *
   * @return True if it has a parent, false otherwise
   */
  @Override
  protected boolean isParentReachable() {
    // Delegates to the shared helper with the fixed key "material", so the answer depends only on
    // the helper and this activity.
    return themeHelper.isParentReachable(this, "material");
  }

  /**
   * Gets the class names of the parent activities.
   *
   * @return an array containing the name of each parent activity
   */
  @Override
    public String[] getParentClassNamesArray() {
    // Reads the names from the activity_000_classes string array resource on each call, so that
    // resource alone sets their order and contents.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Gets a descriptive name for this activity to send to analytics
   *
   * @return The name of the activity
   */
  @Override
    protected String getActivityTitleForAnalytics() {
    // Returns the same string resource that onCreate uses for the toolbar title.
    return getString(R.string.Podcast33413_activity_title);
  }

  /**
   * Sets the layout for this activity's content view.
   */
  @Override
    protected void setContentView() {
    // audio_main must contain the recycler id, because onCreate uses that view without a null
    // check; the other ids this class looks up are checked for null before use.
    setContentView(R.layout.audio_main);
  }

  /**
   * Both references come from a LocalBinder in the service connections and are null until a
   * connection arrives; onStop clears audioCacheService and onDestroy clears audioService.
   */
  private AudioService audioService;
  private AudioCacheService audioCacheService;

  /**
   * audioServiceBound is set on connection, while audioServiceStarting is set as soon as
   * bindService is called; together they stop onStart from binding twice and tell onStop whether
   * unbindService is needed.
   */
  private boolean audioServiceBound = false;
  private boolean audioServiceStarting = false;

  /**
   * The same pair of flags for the cache service: cacheStarted covers the gap between
   * startService/bindService and the connection callback.
   */
  private boolean cacheBound;
  private boolean cacheStarted;

  private LocalBroadcastManager broadcastManager;

  /**
   * Each receiver is non-null only while registered: onStart registers a receiver only when its
   * field is null, and onStop unregisters it and clears the field, so no receiver is registered
   * twice in one start/stop cycle.
   */
  private AudioCacheServiceReceiver audioCacheReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  /**
   * The playlist shown in the list. It can be replaced by the service's own instance when both
   * hold the same content, or by the manager's last playlist when a load or expansion finishes.
   */
  private Playlist playlist;

  private CacheStatusSource cacheSource;

  /**
   * Refreshed from PodcastPreferences on every onStart, so a change made on the preferences screen
   * is picked up when the user returns.
   */
  private PlayMode playerSource = PlayMode.STREAM;

  /**
   * trackInfoView is inflated in onCreateDialog; the strings below are the dialog's contents,
   * written by showTrackInfo, saved in onSaveInstanceState, restored in onCreate and read by
   * onPrepareDialog.
   */
  private View trackInfoView;
  boolean showingTrackInfo;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   int trackInfoScrollY;

   /**
    * Non-null while a metadata fetch for this item is in progress. It is saved as a parcelable so
    * that a recreated activity still has the item, and it is cleared in showTrackInfo, on cancel,
    * on an asset IOException and in onDestroy.
    */
   AudioItem pendingTrackItem;
   /**
    * The running metadata task; the progress dialog's cancel listener and onDestroy cancel it and
    * clear the field.
    */
   MetadataTask metadataTask;
   /**
    * Compared with a live stream's uri in isNewHtml; when they are equal, onPrepareDialog shows
    * title-only info instead of starting a remote fetch. It is saved and restored under the key
    * "LastBad7Html".
    */
   volatile String lastBadHtml;

  private SeekBar seekBar;
  private TextView timeCurrentView;
  /**
   * Looked up lazily in setStatusText and cleared in onStop and playTrack, so the next status
   * update finds the view again.
   */
  private TextView trackTitleView;

  /**
   * One Toast is kept and reused, so repeated repeat-mode messages replace the text of a single
   * toast instead of queueing several.
   */
  private Toast toast = null;

  private int primaryColor = 0xdfffffff;
  private int secondaryColor = 0xdfffffff;

  /**
   * Holds the latest CacheSyncTask; a new task is created after each service connection and each
   * matching cache LOADED broadcast, and onStop cancels and clears it.
   */
  private CacheSyncTask syncTask;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Set in onCreateOptionsMenu only when the refresh action is kept; while it is null,
   * startRefreshAnimation and stopRefreshAnimation only update startProgressWhenReady.
   */
  private MenuItem refreshMenuItem;

  /**
   * Records a refresh-animation request made before the options menu existed; onCreateOptionsMenu
   * starts the animation when it sees this flag, and the flag is saved across recreation.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether the refresh item stays in the options menu; it is true when the playlist comes
   * from the manager.
   */
  private boolean needRefreshAction;

  /**
   * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
   */
  private boolean configChanging;

  /**
   * True when the playlist comes from the manager (load, expand, save) rather than from the
   * bundled arrays; onRestart and onStop act only when it is true.
   */
  private boolean playlistExpandable;

  /**
   * True on a fresh launch that did not come from a notification; cleared after the first
   * auto-play attempt made with both a playlist and a bound service.
   */
  private boolean autoPlayPending;

  /**
   * These gate the ringtone, notification and alarm actions in onContextItemSelected; a false flag
   * makes the matching menu group do nothing.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;

  /**
   * shareEnabled gates the per-row share entry and its handling; shareMenuVisible decides whether
   * the toolbar share action is kept or removed.
   */
  private boolean shareEnabled = true;

  private boolean shareMenuVisible = true;

  /**
   * Toggled on every blinker run to alternate the time label between visible and invisible.
   */
  private boolean blinkVisible = false;
  /**
   * Created while the activity is constructed on the main thread, so work posted to it, such as
   * dialog changes from metadata callbacks, runs on that thread.
   */
  private final Handler handler = new Handler();

  /**
   * The permission request type (1 to 3) and the track index that is waiting for a grant; -1 means
   * nothing is pending. They survive the system permission dialog or the settings screen and are
   * reset once the request is handled or refused.
   */
  private int pendingPermissionRequest = -1;
  private int pendingPermissionCode = -1;

  private int rotation = -1;

  /**
   * The track index from the "AutoPlayTrack" intent extra, read only on a fresh launch; -1 means
   * no explicit track.
   */
  private int autoPlayTrack = -1;

  /**
   * The last status message shown in the title view; it is saved and restored so the message
   * survives recreation.
   */
  private String statusText;

  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // The service object comes from the LocalBinder's serviceReference; a binder of another type
      // would throw ClassCastException here, and a null result is checked below before use.
      audioService = (AudioService)((LocalBinder)binder).serviceReference.get();
      audioServiceBound = true;

      /*
       * Set a new playlist on service if there is none
       */
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();

        // A service with no playlist or an empty one takes this activity's playlist and is marked
        // active with player type 2.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          audioService.setActive(true);
        } else {
          // When the service already holds the same content, the activity adopts the service's
          // instance, so the list shows the service's current index and state rather than a
          // separate copy.
          if (playlist.isSameAs(servicePlaylist)) {
            playlist = servicePlaylist;

            audioService.playerType = 2;
            audioService.setActive(true);

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(servicePlaylist);
          }
        }

        // Syncs cache states now that the service is known, so the row for the current episode can
        // be marked PLAYING, STREAMING or PAUSED.
        syncTask = new CacheSyncTask();
        if (syncTask != null) syncTask.execute();

        // Auto play waits for this point because it needs both the playlist and a bound service.
        // An explicit track from the intent wins over the default first track, and both flags are
        // cleared so it runs once. As in refreshAdapter, a track starts only when the service is
        // stopped, or paused on another playlist.
        boolean startable = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
        if (autoPlayTrack >= 0) {
          if (startable) playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          if (startable) playTrack(0);
          autoPlayPending = false;
        }
      }

      // Rebuilds the menu so that onPrepareOptionsMenu re-evaluates the go-to-current-track item
      // now that audioService is set.
      supportInvalidateOptionsMenu();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy.
      audioServiceBound = false;
    }
  };

  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      audioCacheService = (AudioCacheService)((LocalBinder)binder).serviceReference.get();
      cacheBound = true;

      // The same two calls run in onStart when the service is already bound, so this app's cache
      // file is merged again on each start.
      audioCacheService.setCurrentCache("audio_cache.dat");
      audioCacheService.loadAndMerge("Podcast33413_cache.dat");

      /*
       * Set active mode on audio service for its current song
       */
      if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
        // Marks the service active only when it is playing this activity's playlist; another
        // playlist's playback is left as it is.
        audioService.setActive(true);
      }

      // Gives the adapter the cache service as its status source so rows can show download state;
      // onStop and the disconnect callback remove it again.
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null)
        adapter.setCacheStatusSource(audioCacheService);

      // A new sync runs because cache states can only be checked once the cache service is bound.
      syncTask = new CacheSyncTask();
      if (syncTask != null) syncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // The disconnect only clears local state and detaches the adapter's status source;
      // audioCacheService keeps its reference until onStop.
      cacheBound = false;
      cacheSource = null;

      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null)
        adapter.setCacheStatusSource((CacheStatusSource)null);
    }
  };

  /**
   * Each run flips timeCurrentView between visible and invisible; while the view is null,
   * blinkVisible is left unchanged.
   */
  private Blinker blinker = new Blinker(new Runnable() {
    public void run() {
      if (timeCurrentView != null) {
        if (blinkVisible) {
          timeCurrentView.setVisibility(View.VISIBLE);
        } else {
          timeCurrentView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Updates the seek bar and time label from the service, then reposts itself every 1000 ms while
   * the service is playing; it stops when the service or the seek bar is null or playback stops.
   */
  private Runnable progressUpdater = new Runnable() {
    public void run() {
      if (audioService == null)
        return;

      if (seekBar == null)
        return;

      int position = audioService.getCurrentPosition();
      // The service reports -1 when it has no position; the seek bar then gets -1 and the label
      // shows "0:00" instead of a formatted time.
      if (position != -1) {
        seekBar.setProgress(position);

        if (timeCurrentView == null) {
          timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentView != null)
          timeCurrentView.setText(TimeFormatter.formatMillis(position));
      } else {
        seekBar.setProgress(position);

        if (timeCurrentView == null) {
          timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentView != null)
          timeCurrentView.setText("0:00");
      }

      if (audioService.isPlaying())
        seekBar.postDelayed(progressUpdater, 1000);
    }
  };

  /**
   * Called when the app first starts
   *
   * @param savedInstanceState The Bundle containing saved data
   */
  @Override
    public void onCreate(Bundle savedInstanceState) {
    // Builds the list, restores saved state, then either builds the playlist from resources or
    // asks the manager for it; the manager answers later through PlaylistManagerReceiver.
    super.onCreate(savedInstanceState);

    /*
     * Create some managers
     */
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Podcast33413_activity_title);

    /*
     * Get UI components
     */
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    // The list's size does not depend on its contents, which lets RecyclerView skip a relayout of
    // the list itself when items change.
    recyclerView.setHasFixedSize(true);

    /*
     * Use a linear layout manager
     */
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    /*
     * Look up the theme index once
     */
    if(themeIndex == -1) themeIndex = AppInfo.getId(this);

    // Becomes true when the restored state holds a pending track item, meaning a metadata fetch
    // was in progress before recreation.
    boolean getTrackInfo = false;

    /*
     * Get saved state
     */
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

      // Each key read here must match the key written in onSaveInstanceState, including
      // "LastBad7Html" and "GettingTrackInfo".
      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      // The item is kept so that the fetch can start again for the same track; getTrackInfo also
      // makes the playlist load below use a max age of 0.
      pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackItem != null) getTrackInfo = true;

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

      // Defaults to 0 when the key is absent, which happens when the track info dialog was not
      // showing at save time.
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      // A restored message is written back into the title view at once.
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
        setStatusText(statusText);

      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    /*
     * Get saved information from intents
     */
    boolean fromNotification = false;

    Intent intent = getIntent();
    if (intent != null) {
      // The extra is honoured only when there is no saved state, so a rotation does not start the
      // same track again; fromNotification suppresses the default auto play below.
      autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }

    /*
     * Decide whether to auto play
     */
    autoPlayPending = (savedInstanceState == null && !fromNotification);

    // When the manager is idle, the playlist source is decided now; when it is still loading or
    // expanding, the manager's last playlist is shown and the result arrives later by broadcast.
    if (!Podcast33413_PlaylistManager.isLoadingOrExpanding(this)) {
      // Whether the playlist is expandable is judged from the track types and files arrays; an
      // expandable playlist is loaded through the manager instead of being built here.
      playlistExpandable = Playlist.isExpandable(this, R.array.Podcast33413_track_types, R.array.Podcast33413_track_files);

      if (playlistExpandable) {
        /*
         * Load the saved playlist, refreshing it when it is older than a day unless
         * track info is being shown
         */
        needRefreshAction = true;
        // The max age is one day, or 0 when a track info dialog or fetch is being restored.
        loadPlaylist((showingTrackInfo || getTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS);
      } else {
        /*
         * Build the playlist from the bundled track resources
         */
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // storageKey, kind, repeat mode and detailActivity must match the builder in
        // expandPlaylist, so that both sources produce playlists with the same settings.
        builder.storageKey = "Podcast33413/podcast_playlist_1";
        // addTracks returns the builder, which is why the result is assigned back.
        builder = builder.addTracks(this, R.array.Podcast33413_track_files, R.array.Podcast33413_track_titles, R.array.Podcast33413_track_descriptions, R.array.Podcast33413_track_types);
        builder.kind = Playlist.PlaylistKind.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivity = "com.mivorio.dev603083.app835057.Podcast33413_Episode";
        // populateList then sets up the adapter and runs the auto-play check with this playlist.
        playlist = builder.build();

        populateList();
      }
    } else {
      // Only a fresh start recomputes the flags here; after recreation, the values restored from
      // the bundle above are kept.
      if (savedInstanceState == null) {
        playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Podcast33413_track_types, R.array.Podcast33413_track_files);
      }

      // Until the manager's result arrives, the list shows the playlist that the manager holds.
      playlist = Podcast33413_PlaylistManager.getLastPlaylist();
      populateList();

      /*
       * If a playlist is expanding, show the refresh animation
       */
      if (Podcast33413_PlaylistManager.isExpanding(this)) {
        // The manager is still expanding, so the refresh animation starts; when the menu does not
        // exist yet, only startProgressWhenReady is set.
        startRefreshAnimation();
      }
    }

    /*
     * Set up volume control
     */
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    /*
     * Initialize ad content if needed
     */
    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    // AdHelper fills the ad container; onDelayedAdLoad repeats the same call later.
    AdHelper.loadAd(this, adLayout);

    /*
     * Remember the current display rotation
     */
    WindowManager wmgr = (WindowManager)getSystemService(WINDOW_SERVICE);
    // The display rotation is stored only when a default display is returned; otherwise rotation
    // stays -1.
    Display display = wmgr.getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }
  }

  /**
   * Kept as a named step; all of the work is in refreshAdapter.
   */
  private void populateList() {
    refreshAdapter();
  }

  /**
   * Returns "podcast_event": "Podcast" lowercased, followed by "_event".
   */
  private static String buildEventName() {
    return "Podcast".toLowerCase() + "_event";
  }

  /**
   * Called when the app next starts
   */
  @Override
    public void onStart() {
    super.onStart();

    // Read on every start, so a play mode changed in preferences applies after returning here.
    playerSource = PodcastPreferences.getDefaultPlayMode(this);

    // The bind carries PLAYER_TYPE 2, and BIND_AUTO_CREATE creates the service if needed;
    // audioServiceStarting blocks a second bind until onStop resets it.
    if (!audioServiceBound && !audioServiceStarting) {
      audioServiceStarting = true;

      Intent intent = new Intent("com.mivorio.dev603083.app835057.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev603083.app835057.extra.PLAYER_TYPE", 2);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // The cache service is both started and bound; because it is started, it keeps running after
    // onStop unbinds, so downloads can continue off screen.
    if (!cacheBound && !cacheStarted) {
      cacheStarted = true;

      Intent intent = new Intent("com.mivorio.dev603083.app835057.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      startService(intent);
      bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    } else if (cacheBound && audioCacheService != null) {
      audioCacheService.setCurrentCache("audio_cache.dat");
      audioCacheService.loadAndMerge("Podcast33413_cache.dat");
    }

    /*
     * Register receiver
     */
    IntentFilter filter;

    // Registration goes through LocalBroadcastManager, so only broadcasts sent inside this process
    // reach these receivers.
    if (audioCacheReceiver == null) {
      filter = new IntentFilter("com.mivorio.dev603083.app835057.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev603083.app835057.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.mivorio.dev603083.app835057.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.mivorio.dev603083.app835057.AudioCache.broadcast.DELETED");
      filter.addAction("com.mivorio.dev603083.app835057.AudioCache.broadcast.LOADED");
      filter.addAction("com.mivorio.dev603083.app835057.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev603083.app835057.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioCacheReceiver = new AudioCacheServiceReceiver();
      if (audioCacheReceiver != null) broadcastManager.registerReceiver(audioCacheReceiver, filter);
    }

    // These are the playback broadcasts; AudioServiceReceiver acts on them only when the service
    // is playing this activity's playlist.
    if (audioServiceReceiver == null) {
      filter = new IntentFilter("com.mivorio.dev603083.app835057.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev603083.app835057.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev603083.app835057.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev603083.app835057.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev603083.app835057.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
    }

    if (ringtoneReceiver == null) {
      filter = new IntentFilter("com.mivorio.dev603083.app835057.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev603083.app835057.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
    }

    // Manager results for load, expand, save and error arrive here; this is the only path by which
    // an expanded or loaded playlist reaches the list.
    if (playlistReceiver == null) {
      filter = new IntentFilter("com.mivorio.dev603083.app835057.Podcast33413.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev603083.app835057.Podcast33413.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev603083.app835057.Podcast33413.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev603083.app835057.Podcast33413.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev603083.app835057.Podcast33413.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
    }
  }

  @Override
    protected void onRestart() {
    super.onRestart();

    // After the activity returns from being stopped, the manager's last stored status decides the
    // action: EXPANDED starts another expansion, and SAVED reloads the file with a one-day max
    // age.
    if (playlistExpandable) {
      AdHelper.resetDelay();

      PlaylistStatus status = Podcast33413_PlaylistManager.readStatus(this);

      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        // The same one-day limit as in onCreate.
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  /**
   * Called when the activity resumes
   */
  @Override
    public void onResume() {
    super.onResume();
  }

  /**
   * Called when the back button is pressed
   */
  @Override
    public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Called when the activity is paused
   */
  @Override
    public void onPause() {
    // The list position is saved on every pause, so restoreListPosition can scroll back to it
    // after the next refreshAdapter.
    super.onPause();

    saveListPosition();

    configChanging = false;
  }

  @Override
    public void onDelayedAdLoad() {
    // Loads the ad into the same container that onCreate filled.
    super.onDelayedAdLoad();

    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdHelper.loadAd(this, adLayout);
  }

  /**
   * Called when the app is stopped
   */
  @Override
    public void onStop() {
    // Teardown order: save the playlist, stop the sync, unbind the audio service, detach the
    // adapter, ask the cache to save, unbind the cache, then unregister the receivers.
    super.onStop();

    /*
     * Save the playlist unless it is being saved or expanded
     */
    if (playlistExpandable) {
      // A save is skipped while the manager is already saving or expanding, so two writes to the
      // playlist file do not overlap.
      if (!Podcast33413_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }

    // The sync loop checks isCancelled between items, so cancelling stops it at the next item.
    if (syncTask != null) {
      syncTask.cancel(true);
      syncTask = null;
    }

    // Unbinding also happens while only starting, because bindService was already called even
    // though no connection has arrived yet.
    if (audioServiceBound || audioServiceStarting) {
      unbindService(audioServiceConnection);
      audioServiceBound = false;
      audioServiceStarting = false;
    }

    // The adapter drops the cache source first, so rows do not query a service that is about to be
    // unbound.
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    if (adapter != null)
      adapter.setCacheStatusSource((CacheStatusSource)null);

    // Runs before the unbind below, while audioCacheService still holds its reference; the
    // reference is null when the service never connected.
    AudioCacheService.requestSave(this, audioCacheService);

    // Only the binding is released here; the service was started with startService, so unbinding
    // does not stop it.
    if (cacheBound || cacheStarted) {
      unbindService(cacheServiceConnection);
      cacheBound = false;
      cacheStarted = false;
      audioCacheService = null;
    }

    if (audioCacheReceiver != null) {
      broadcastManager.unregisterReceiver(audioCacheReceiver);
      audioCacheReceiver = null;
    }

    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // These views are dropped so the next lookup finds them again after the activity restarts.
    trackTitleView = null;
    seekBar = null;

    // Collapses the refresh view so that a restart does not show a stale animation.
    stopRefreshAnimation();
  }

  @Override
    public void onDestroy() {
    // Cancels a metadata fetch that is still running, so its callback does not start a dialog for
    // a destroyed activity.
    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }

    pendingTrackItem = null;

    audioService = null;

    super.onDestroy();
  }

  @Override
    public Object onRetainCustomNonConfigurationInstance() {
    // Called by the framework while the activity is being recreated for a configuration change, so
    // configChanging is true until the next onPause.
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
    protected void onUserLeaveHint() {
  }

  @Override
    public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    /*
     * Save track info download task state (equals null if it has finished)
     */
    if (pendingTrackItem != null) {
      // Written only while a fetch is in progress; onCreate treats the key's presence as the
      // signal to resume it.
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }

    /*
     * Save state variables
     */
    outState.putString("LastBad7Html", lastBadHtml);

    /*
     * Save track info dialog state
     */
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    View scrollView;

    // The scroll offset is captured only while the dialog is showing; otherwise the key is not
    // written, and onCreate falls back to 0.
    if (showingTrackInfo && trackInfoView != null) {
      scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    /*
     * Save refresh and playlist flags
     */
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    // Both refresh flags are saved, so a recreated activity keeps the refresh item and any
    // animation that is still pending.
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    /*
     * Save status display
     */
    outState.putString("StatusText", statusText);
  }

  @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev603083.app835057.Podcast33413.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast33413_PlaylistManager.class);

    /*
     * Tell the playlist manager what playlist to build when done
     */
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    // The manager receives a track-less playlist carrying the storage key, kind, shuffle mode,
    // repeat mode and detail activity; the resource ids in the extras supply the tracks.
    builder.storageKey = "Podcast33413/podcast_playlist_1";
    builder.kind = Playlist.PlaylistKind.MANUAL;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.detailActivity = "com.mivorio.dev603083.app835057.Podcast33413_Episode";
    Podcast33413_PlaylistManager.setLastPlaylist(builder.build());

    intent.putExtra("com.mivorio.dev603083.app835057.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast33413_track_files);
    intent.putExtra("com.mivorio.dev603083.app835057.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast33413_track_titles);
    intent.putExtra("com.mivorio.dev603083.app835057.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast33413_track_descriptions);
    intent.putExtra("com.mivorio.dev603083.app835057.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast33413_track_types);
    // The same file name is used by loadPlaylist, savePlaylist and createPlayIntent, so all four
    // refer to one saved playlist.
    intent.putExtra("com.mivorio.dev603083.app835057.PlaylistManager.extra.FILENAME", "Podcast33413_playlist.json");
    // Asks the manager to save the playlist after expanding, so the next launch can load the file
    // instead of expanding again.
    intent.putExtra("com.mivorio.dev603083.app835057.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    // The animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, or until
    // onStop collapses it.
    startRefreshAnimation();
  }

  private void refreshAdapter() {
    // The first call creates the adapter; later calls reuse it and only swap in the playlist and
    // the cache source, so the adapter object stays the same across playlist updates.
    if (recyclerView == null)
      return;

    PlaylistAdapter adapter;

    if (recyclerView.getAdapter() == null) {
      adapter = new PlaylistAdapter(
              this,
              this,
              this,
              playlist,
              audioCacheService,
              R.layout.podcast_list_row_podcast33413);

      recyclerView.setAdapter(adapter);
    } else {
      adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);

        if (audioCacheService != null)
          adapter.setCacheStatusSource(audioCacheService);
      }
    }

    /*
     * Restore saved position (if any)
     */
    restoreListPosition();

    /*
     * Auto play a track if requested
     */
    if (playlist != null && audioService != null) {
      /*
       * Play specified track
       */
      if (autoPlayTrack >= 0) {
        // Plays only when the service is stopped, or paused on another playlist. For example,
        // paused on this same playlist means the user's paused track is kept and nothing starts.
        boolean sync = playlist.isSameAs(audioService.getPlaylist());

        if (audioService.isStopped() || (audioService.isPaused() && !sync)) {
          playTrack(autoPlayTrack);
        }

        // The explicit index is cleared in every case, so it is tried once even when the service
        // state blocks playback.
        autoPlayTrack = -1;

        /*
         * Or, play default track
         */
      } else if (autoPlayPending) {
        boolean sync = playlist.isSameAs(audioService.getPlaylist());

        if (audioService.isStopped() || (audioService.isPaused() && !sync)) {
          playTrack(0);
        }
      } else
        return;

      // Reached only after one of the two branches above; when audioService is still null, both
      // flags stay set for onServiceConnected to handle.
      autoPlayPending = false;
    }
  }

  @Override
    public final void onEpisodeClick(int position) {
    // Negative positions, such as a row that is no longer in the adapter, are ignored.
    if (position < 0)
      return;

    /*
     * Launch episode detail activity
     */
    Intent intent = new Intent(this, Podcast33413_Episode.class);
    // With CLEAR_TOP, an episode screen that is already in the task is brought forward, and the
    // activities above it are removed.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("TRACK_INDEX", position);

    // The playlist is published through the manager's static slot before launch, since the intent
    // itself carries only the track index.
    Podcast33413_PlaylistManager.setLastPlaylist(playlist);

    AdHelper.launchWithInterstitial(this, new DeferredIntentLaunch(this, intent));
  }

  private void playTrack(final int position) {
    // The current index is set before the item and service checks, so it changes even when
    // playback cannot start.
    if (playlist != null)
      playlist.setCurrentIndex(position);

    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

    AudioItem item = null;
    if (adapter != null) {
      item = adapter.getItem(position);
    }

    // Without an adapter item or a connected service nothing is sent; the index set above still
    // stands.
    if (item == null || audioService == null) {
      return;
    }

    // The service always gets this activity's playlist and is marked active before the play intent
    // is sent.
    audioService.setPlaylist(playlist);
    audioService.playerType = 2;
    audioService.setActive(true);

    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    intent.putExtra("com.mivorio.dev603083.app835057.extra.TRACK_INDEX", position);

    if (audioCacheService != null) {
      // A saved position of 0 or more becomes SEEK_TO, so 42000 resumes at 42 seconds and 0 starts
      // from the beginning; a negative value adds no extra.
      int seekTo = audioCacheService.getPosition(item.uri);

      if (seekTo >= 0) {
        intent.putExtra("com.mivorio.dev603083.app835057.extra.SEEK_TO", seekTo);
      }
    }

    startService(intent);

    /*
     * Mark the title view null to cause it to be recomputed next time it's needed
     */
    trackTitleView = null;

    /*
     * If not bound, start binding
     */
    if (!audioServiceBound) {
      audioServiceStarting = true;
      // The same play intent is used for binding; audioServiceStarting stops onStart from binding
      // again before the connection arrives.
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
  }

  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    // The mode is applied to the service and the playlist, then saved as the enum name under
    // REPEAT_MODE; commit writes synchronously.
    if (audioService != null)
      audioService.setRepeatMode(mode);

    if (playlist != null)
      playlist.repeatMode = mode;

    SharedPreferences pm = getSharedPreferences("com.mivorio.dev603083.app835057.SoundBoardActivity", 0);

    if (pm != null) {
      SharedPreferences.Editor prefs = pm.edit();

      if (prefs != null) {
        prefs.putString("REPEAT_MODE", mode.name());
        prefs.commit();
      }
    }

    // Callers from the options menu pass null, which skips the toast; the repeat button passes a
    // message.
    if (message != null && message.length() > 0) {
      if (message != null && message.length() > 0) {
        if (toast == null) {
          toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
          toast.setText(message);
          toast.show();
        }
      }
    }
  }

  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

    if (mode == null) {
      if (playlist != null)
        mode = playlist.shuffleMode;
      else
      if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else
        mode = Playlist.ShuffleMode.SEQUENTIAL;
    }

    return mode;
  }

  /**
   * Reads listIndex (default 0) from this activity's private preferences; because refreshAdapter
   * calls this, every playlist refresh scrolls back to the saved row.
   */
  private void restoreListPosition() {
    /*
     * Scroll to last-saved position
     */
    int index;

    SharedPreferences prefs = getPreferences(0);

    if (prefs != null) {
      index = prefs.getInt("listIndex", 0);

      if (layoutManager != null)
        layoutManager.scrollToPosition(index);
    }
  }

  /**
   * Saves the first fully visible row, plus the playlist state name and current index when a
   * playlist exists. For example, rows 3 to 8 fully visible saves 3.
   */
  private void saveListPosition() {
    if (layoutManager == null)
      return;

    int index = layoutManager.findFirstCompletelyVisibleItemPosition();
    // When no row is fully visible, the method returns -1, which is saved as 0.
    if (index == -1)
      index = 0;

    SharedPreferences prefs = getPreferences(0);

    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null) {
        editor.putInt("listIndex", index);
        if (playlist != null) {
          editor.putString("playerState", playlist.state.name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }

  /**
   * Called to add items to the default options menu
   *
   * @param menu The menu to be created
   * @return True if the menu is to be displayed, false otherwise
   */
  @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    /*
     * Inflate the default menu
     */
    MenuInflater inflater = getMenuInflater();
    // The refresh and share items are removed or configured after inflation; super receives the
    // inflater with the flag true.
    inflater.inflate(R.menu.podcast_list_options_menu, menu);

    // When kept, the share action is always shown in the toolbar with its share icon.
    if (shareMenuVisible) {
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

    /*
     * Remove refresh menu option if playlist is not expandable, but if it is expandable, then get the menu item
     */
    if (needRefreshAction) {
      // The item is remembered for start/stopRefreshAnimation, and a start requested before the
      // menu existed runs now.
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) startRefreshAnimation();
    } else {
      // With no refresh item, later animation calls only set startProgressWhenReady.
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    /*
     * Call the parent
     */
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.goto_current_track);

    if (item != null) {
      // The item shows only when the service holds this playlist and the playlist has a current
      // track (index other than -1).
      item.setVisible(playlist != null && audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.getCurrentIndex() != -1);
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Called when the user selects an item from the options menu
   *
   * @param menuItem The MenuItem selected
   * @return True if the item was handled
   */
  @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
    /*
     * Assume the user selected one of our menu items
     */
    boolean handledLocally = true;
    
    /*
     * Take appropriate action for each action item click
     */
    switch (menuItem.getItemId()) {
      case R.id.refresh:
        // The scroll position is saved before expansion, because the new playlist triggers
        // refreshAdapter, which scrolls back to the saved row.
        saveListPosition();

        /*
         * Start the playlist expanding service
         */
        expandPlaylist();

        buildEventName();
        getActivityTitleForAnalytics();
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      case R.id.preferences:
        startActivity(new Intent(this, PodcastPreferences.class));
        break;
      // The condition is checked again here because playback may have changed since the menu was
      // prepared; otherwise a toast reports that there is no current track.
      case R.id.goto_current_track:
        if (playlist != null && audioService != null) {
          boolean sync = playlist.isSameAs(audioService.getPlaylist());
          int currentIndex = playlist.getCurrentIndex();

          if (sync && currentIndex != -1) {
            Intent intent = new Intent(this, Podcast33413_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", currentIndex);

            Podcast33413_PlaylistManager.setLastPlaylist(playlist);

            startActivity(intent);
          } else {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        break;
      // Repeat changes pass a null message, so no toast appears; without a playlist, the item
      // falls through to super.
      case R.id.repeat_mode_all:
        /*
         * Repeat selected
         */
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        } else
          handledLocally = false;
        break;
      case R.id.repeat_mode_off:
        /*
         * Repeat selected
         */
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        } else
          handledLocally = false;
        break;
      case R.id.repeat_mode_single:
        /*
         * Repeat selected
         */
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } else
          handledLocally = false;
        break;
      // Shuffle items are not handled here and are passed to super.
      case R.id.shuffle_mode_off:
        handledLocally = false;
        break;
      case R.id.shuffle_mode_on:
        handledLocally = false;
        break;
      case R.id.share:
        String message = "";

        // Example: now-playing text "Show" and item uri "u" gives the listening_to text for
        // "Show", then a space, then "u". An empty title, or one equal to the no_track string,
        // leaves only the uri.
        if (audioService != null && audioService.isActive()) {
          String title = audioService.getNowPlayingText();

          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            message = getString(R.string.listening_to, title);
          }

          final AudioItem item = audioService.getCurrentItem();
          if (item != null) {
            if (message.length() > 0)
              message += " ";

            message += item.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          message = buildTrackLabel(playlist.getCurrentItem());
        }

        // With nothing else to share, the app name from AppInfo is used.
        if (message.length() == 0)
          message = getString(R.string.listening_to, AppInfo.getName(this, themeIndex));

        /*
         * Share it
         */
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(sendIntent);
        break;
      default:
        handledLocally = false;
    }

    if (handledLocally)
      return true;

    /*
     * Call the parent to handle everything else
     */
    return super.onOptionsItemSelected(menuItem);
  }

  /**
   * True only when the service holds this playlist; AudioServiceReceiver and the prev/next buttons
   * use it to decide between service actions and local index changes.
   */
  private boolean isPlaylistActive() {
    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * The row position is stored as each item's id and the action as its group. Without a cache
   * service, only the share entry can appear.
   */
  @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
    if (playlist == null)
      return;

    if (playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);

      boolean show = false;
      if (item != null) {
        menu.setHeaderTitle(item.title);
      } else
        menu.setHeaderTitle(R.string.audio_context_menu_title);

      if (audioCacheService != null) {
        // Remote items that are not local and not kept get the download and stream set; the else
        // branch covers local or kept files.
        if (item != null && item.isRemote() && !item.isLocalFile() && !audioCacheService.getItem(item.uri).keepFile) {
          if (downloadOptionsEnabled) {
            /*
             * Downloadable unless already queued, downloading, downloaded or playing
             */
            CacheItem.CacheState state = audioCacheService.getStatus(item.uri);
            // Download entries are hidden while the item is QUEUED, DOWNLOADING, DOWNLOADED or
            // PLAYING; download-and-play is also hidden while STREAMING.
            show = state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING
                && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;

            if (show) {
              if (audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                menu.add(DOWNLOAD_AND_PLAY_MENU_GROUP, position, 0, R.string.audio_context_menu_download_and_play);
              }

              menu.add(DOWNLOAD_MENU_GROUP, position, 0, R.string.audio_context_menu_download);
            }
          }

          // Cancel is offered only while the item is DOWNLOADING.
          show = audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING;

          if (show)
            menu.add(CANCEL_DOWNLOAD_MENU_GROUP, position, 0, R.string.audio_context_menu_cancel_download);

          /*
           * Streamable unless already streaming, downloading, downloaded or playing
           */
          CacheItem.CacheState streamState = audioCacheService.getStatus(item.uri);
          // Streaming is offered unless the item is already STREAMING, DOWNLOADING, DOWNLOADED or
          // PLAYING.
          show = streamState != CacheItem.CacheState.STREAMING && streamState != CacheItem.CacheState.DOWNLOADING
              && streamState != CacheItem.CacheState.DOWNLOADED && streamState != CacheItem.CacheState.PLAYING;

          if (show)
            menu.add(STREAM_MENU_GROUP, position, 0, R.string.audio_context_menu_stream);

          // show is true only for the service's current track in this playlist; pause then needs
          // playing, stop needs playing or paused, and rewind also needs a position above 0.
          show = ((audioService != null && playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(position));

          if (show && audioService.isPlaying())
            menu.add(PAUSE_MENU_GROUP, position, 0, R.string.audio_context_menu_pause);

          if (show && (audioService.isPlaying() || audioService.isPaused())) {
            menu.add(STOP_MENU_GROUP, position, 0, R.string.audio_context_menu_stop);

            if (audioService != null && audioService.getCurrentPosition() > 0)
              menu.add(RESTART_MENU_GROUP, position, 0, R.string.audio_context_menu_rewind);
          } else {
            // For other rows, rewind is offered only when the cache holds a saved position above
            // 0, so rewinding resets where the next play starts.
            int seekTo = audioCacheService.getPosition(item.uri);

            if (seekTo > 0)
              menu.add(RESTART_MENU_GROUP, position, 0, R.string.audio_context_menu_rewind);
          }
        } else {
          // Local and kept files use the playlist's own state instead of querying the service;
          // play is hidden only for the current row while Playing.
          show = ((audioService != null && playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(position));
          AudioService.PlaybackState state = playlist.state;

          if (!show || (state != AudioService.PlaybackState.Playing))
            menu.add(PLAY_MENU_GROUP, position, 0, R.string.audio_context_menu_play);

          if (show) {
            // Pause is offered while Playing or Preparing, and stop is offered in every state
            // other than Stopped.
            if ((state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Preparing))
              menu.add(PAUSE_MENU_GROUP, position, 0, R.string.audio_context_menu_pause);

            if (state != AudioService.PlaybackState.Stopped)
              menu.add(STOP_MENU_GROUP, position, 0, R.string.audio_context_menu_stop);

            if (audioService != null && audioService.getCurrentPosition() > 0)
              menu.add(RESTART_MENU_GROUP, position, 0, R.string.audio_context_menu_rewind);
          } else {
            int seekTo = audioCacheService.getPosition(item.uri);

            if (seekTo > 0)
              menu.add(RESTART_MENU_GROUP, position, 0, R.string.audio_context_menu_rewind);
          }

          // Delete appears only for files the cache keeps.
          if (item != null && audioCacheService.getItem(item.uri).keepFile)
            menu.add(DELETE_MENU_GROUP, position, 0, R.string.audio_context_menu_delete);
        }
      }

      if (shareEnabled)
        menu.add(SHARE_MENU_GROUP, position, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
    AudioItem item;
    String message = "";

    // The item id is the row position stored by populateContextMenu; -1 means the item did not
    // come from that method, so it goes to super.
    int index = menuItem.getItemId();

    if (index == -1)
      return super.onContextItemSelected(menuItem);

    switch (menuItem.getGroupId()) {
      case RINGTONE_MENU_GROUP:
        // When the settings permission is already granted, the flow goes straight to the storage
        // permission; otherwise it asks for write settings first, and onActivityResult resumes
        // afterwards.
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            requestRingtonePermission(SET_RINGTONE_PERMISSION_REQUEST, index);
          } else {
            requestWriteSettingsPermission(SET_RINGTONE_PERMISSION_REQUEST, index);
          }
        }
        break;
      case NOTIFICATION_MENU_GROUP:
        if (notificationEnabled) {
          if (canWriteSettings()) {
            requestRingtonePermission(SET_NOTIFICATION_PERMISSION_REQUEST, index);
          } else {
            requestWriteSettingsPermission(SET_NOTIFICATION_PERMISSION_REQUEST, index);
          }
        }
        break;
      case ALARM_MENU_GROUP:
        if (alarmEnabled) {
          if (canWriteSettings()) {
            requestRingtonePermission(SET_ALARM_PERMISSION_REQUEST, index);
          } else {
            requestWriteSettingsPermission(SET_ALARM_PERMISSION_REQUEST, index);
          }
        }
        break;
      case DOWNLOAD_AND_PLAY_MENU_GROUP:
        if (playlist != null) {
          item = playlist.getItem(index);

          if (item != null && item.isRemote() && !item.type.isLiveStream()) {
            // A fresh request code keeps this PendingIntent distinct from earlier ones, since
            // PendingIntents with equal intents and codes are shared.
            int requestCode = RequestCodes.next();

            /*
             * Create pending intent to play the file
             */
            PendingIntent intent = createDownloadIntent(this, playlist, index, item.title, requestCode);

            if (intent != null) {
              /*
               * Use the local cache service method to download and play if available
               */
              if (audioCacheService != null) {
                // With a bound service, the play intent is passed directly; otherwise a DOWNLOAD
                // intent carries the uri, AUTOPLAY true and the same PendingIntent.
                audioCacheService.downloadFileWithOptions(item.uri, false, true, intent);
              } else {
                /*
                 * Intent to start the local cache download service
                 */
                Intent service = new Intent("com.mivorio.dev603083.app835057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                /*
                 * Pass the URI to cache
                 */
                service.putExtra("com.mivorio.dev603083.app835057.extra.FROM_URI", item.uri);
                service.putExtra("com.mivorio.dev603083.app835057.extra.AUTOPLAY", true);
                service.putExtra("com.mivorio.dev603083.app835057.extra.AUTOPLAY_INTENT", intent);
                startService(service);
              }

              buildEventName();
              getActivityTitleForAnalytics();
            } else {
              // A null PendingIntent means nothing is started, and the error toast is shown
              // instead.
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      case DOWNLOAD_MENU_GROUP:
        if (playlist != null) {
          item = playlist.getItem(index);

          if (item != null) {
            // Only remote items that are not live streams are downloaded; others are ignored
            // without a message.
            if (item.isRemote() && !item.type.isLiveStream()) {
              /*
               * Just download it
               */
              if (audioCacheService != null) {
                audioCacheService.downloadFile(item.uri, false);
              } else {
                /*
                 * Intent to start the local cache download service
                 */
                Intent intent = new Intent("com.mivorio.dev603083.app835057.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                /*
                 * Pass the URI to cache
                 */
                intent.putExtra("com.mivorio.dev603083.app835057.extra.FROM_URI", item.uri);
                intent.putExtra("com.mivorio.dev603083.app835057.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
        }
        break;
      case STREAM_MENU_GROUP:
        // The index is read again from the item id; it is the same value, and playTrack does the
        // actual work for both streaming and play.
        index = menuItem.getItemId();
        playTrack(index);

        buildEventName();
        getActivityTitleForAnalytics();
        break;
      case PLAY_MENU_GROUP:
        index = menuItem.getItemId();
        playTrack(index);

        buildEventName();
        getActivityTitleForAnalytics();
        break;
      case CANCEL_DOWNLOAD_MENU_GROUP:
        if (playlist != null && audioCacheService != null) {
          item = playlist.getItem(index);
          if (item != null) audioCacheService.cancelDownload(item.uri);
        }
        break;
      case PAUSE_MENU_GROUP:
        // Pause and stop act only when the row is the service's current track in this same
        // playlist, so a stale menu cannot stop another playlist.
        if (audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
          audioService.playerType = 2;
          audioService.setActive(true);

          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      case STOP_MENU_GROUP:
        if (audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
          audioService.playerType = 2;
          audioService.setActive(true);

          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        break;
      case RESTART_MENU_GROUP:
        if (audioService != null && playlist != null) {
          boolean show = false;

          // For the current track, the player seeks to 0 and the saved position is cleared; for
          // another row, only the saved position is cleared, so the next play sends SEEK_TO 0.
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            /*
             * Start the same one again
             */
            audioService.playerType = 2;
            audioService.setActive(true);
            audioService.seekTo(0);

            if (audioCacheService != null)
              audioCacheService.setPosition(playlist.getUri(index), 0);

            show = true;
          } else if (audioCacheService != null) {
            audioCacheService.setPosition(playlist.getUri(index), 0);
            show = true;
          }

          // Rows are redrawn only when a position was reset.
          if (show) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
        }
        break;
      case DELETE_MENU_GROUP:
        /*
         * Delete the file from the cache
         */
        if (playlist != null) {
          item = playlist.getItem(index);
          if (item != null) {
            // With no bound cache service, deletion is requested through a DELETE intent carrying
            // the uri.
            if (audioCacheService != null) {
              audioCacheService.deleteCachedFile(item.uri);
            } else {
              Intent intent = new Intent("com.mivorio.dev603083.app835057.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev603083.app835057.extra.FROM_URI", item.uri);
              startService(intent);
            }
          }
        }
        break;
      // Group 6 opens the progress dialog for the chosen item; onPrepareDialog then starts the
      // matching metadata fetch.
      case 6:
        if (playlist == null)
          break;

        item = playlist.getItem(index);

        if (item != null) {
          pendingTrackItem = item;
          showDialog(DIALOG_GETTING_TRACK_INFO);
        }
        break;
      case SHARE_MENU_GROUP:
        if (!shareEnabled)
          break;

        if (playlist != null) {
          final AudioItem shareItem = playlist.getItem(index);
          if (shareItem != null) {
            // buildTrackLabel wraps the label in the listening_to text; an empty result falls back
            // to the app name.
            final String title = buildTrackLabel(shareItem);

            if (title.length() == 0) {
              message = getString(R.string.listening_to, AppInfo.getName(this, themeIndex));
            } else  {
              message = title;
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(sendIntent);
          } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
      default:
        return super.onContextItemSelected(menuItem);
    }

    return true;
  }
  
  static PendingIntent createDownloadIntent(final Context context, final Playlist playlist, final int index, final String title, int requestCode) {
    // Flags 0 means that an existing PendingIntent with an equal intent and the same request code
    // is returned unchanged, which is why callers pass a new code each time.
    return PendingIntent.getService(context, requestCode, createPlayIntent(context, playlist, index, title), 0);
  }

  /**
   * Builds the PLAY intent for AudioService with track index, player type 2, playlist id when
   * known, the manager's action prefix, an optional title, and a nested PendingIntent that loads
   * the saved playlist file.
   */
  private static Intent createPlayIntent(final Context context, final Playlist playlist, final int index, final String title) {
    Intent intent = new Intent("com.mivorio.dev603083.app835057.audio.action.PLAY", null, context, AudioService.class);
    intent.putExtra("com.mivorio.dev603083.app835057.extra.TRACK_INDEX", index);
    intent.putExtra("com.mivorio.dev603083.app835057.extra.PLAYER_TYPE", 2);
    if (playlist != null)
      intent.putExtra("com.mivorio.dev603083.app835057.extra.PLAYLIST_ID", playlist.id);
    intent.putExtra("com.mivorio.dev603083.app835057.extra.PLAYLIST_MANAGER_PREFIX", Podcast33413_PlaylistManager.getActionPrefix());
    if (title != null && !title.isEmpty())
      intent.putExtra("com.mivorio.dev603083.app835057.extra.TITLE", title);
    Intent loadIntent = Podcast33413_PlaylistManager.createLoadIntent(context, "Podcast33413_playlist.json");
    // The nested PendingIntent also gets a new request code, so several download-and-play requests
    // do not share one load intent.
    intent.putExtra("com.mivorio.dev603083.app835057.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
    return intent;
  }

  private void requestRingtonePermission(int type, int index) {
    // Type and index are stored first, because the grant arrives later in
    // onRequestPermissionsResult, which reads pendingPermissionCode.
    pendingPermissionRequest = type;
    pendingPermissionCode = index;

    /*
     * See if we have permission to write files
     */
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      /*
       * Show an explanation first if needed; otherwise ask directly
       */
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // The rationale dialog is shown only when the system says an explanation is due; cancel or
        // a negative answer clears the pending request.
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // The request code is the pending type, so onRequestPermissionsResult can map it
                // back to ringtone, notification or alarm.
                ActivityCompat.requestPermissions(Podcast33413.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingPermissionRequest = -1;
                pendingPermissionCode = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionRequest = -1;
            pendingPermissionCode = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
      }
    } else {
      // With permission already granted, the tone is set at once and the pending values are
      // cleared.
      switch (type) {
        case SET_RINGTONE_PERMISSION_REQUEST:
          setRingtone(index, RingtoneManager.TYPE_RINGTONE);
          break;
        case SET_NOTIFICATION_PERMISSION_REQUEST:
          setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case SET_ALARM_PERMISSION_REQUEST:
          setRingtone(index, RingtoneManager.TYPE_ALARM);
          break;
      }

      pendingPermissionRequest = -1;
      pendingPermissionCode = -1;
    }
  }

  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    // Both buttons share one listener, which tells them apart by the which argument; dismissing
    // without a button goes to cancelListener.
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    // Codes 1 to 3 map to the three RingtoneManager types; an empty grantResults array counts as a
    // denial, and the pending values are cleared for every code.
    switch (requestCode) {
      case SET_RINGTONE_PERMISSION_REQUEST:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case SET_NOTIFICATION_PERMISSION_REQUEST:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case SET_ALARM_PERMISSION_REQUEST:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    pendingPermissionRequest = -1;
    pendingPermissionCode = -1;
  }

  private void requestWriteSettingsPermission(int requestType, int index) {
    pendingPermissionRequest = requestType;
    pendingPermissionCode = index;

    DialogInterface.OnClickListener listener = (new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialog, final int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            // Opens the system write-settings page for this package; the result returns to
            // onActivityResult under ANDROID_M_PERMISSION_REQUEST_CODE.
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.mivorio.dev603083.app835057"));
            startActivityForResult(intent, ANDROID_M_PERMISSION_REQUEST_CODE);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingPermissionRequest = -1;
            pendingPermissionCode = -1;
            break;
        }
      }
    });

    showPermissionDialog(getString(R.string.write_settings_permission_request), listener, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(final DialogInterface dialog) {
        pendingPermissionRequest = -1;
        pendingPermissionCode = -1;
      }
    });
  }

  private boolean canWriteSettings() {
    // Before API 23, writing system settings needed no runtime grant, so the method returns true
    // there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }

    return true;
  }

  private void showTrackInfo(final AudioItem item, final DownloadResult result) {
    // Clearing these first means a save after this point records no pending fetch, so recreation
    // will not start the fetch again.
    metadataTask = null;
    pendingTrackItem = null;

    // The dialog work is posted to the main-thread handler, so the callback may arrive from any
    // thread.
    if (handler != null) {
      handler.post(new Runnable() {
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);

          // DownloadResult.none() is compared by identity. That sentinel and null both lead to a
          // title-only dialog with no stream stats.
          if (result != null && result != DownloadResult.none()) {
            String ls = System.getProperty("line.separator");

            if (result.getSongTitle().length() > 0) {
              // With a song title, the text is the item title, two line separators, then the song
              // title; otherwise it is the item title alone.
              trackInfoTitle = item.title + ls + ls + result.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }

            /*
             * Format shoutcast info
             */
            StringBuilder s = new StringBuilder();

            // A status of 0 reads as offline and any other value as online; the five lines are
            // status, current and unique listeners, peak, max and bitrate.
            int resid = result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;

            /*
             * Status
             */
            s.append(getString(resid)).append(ls);

            /*
             * Current listeners
             */
            s.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(ls);

            /*
             * Peak listeners
             */
            s.append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(ls);

            /*
             * Max listeners
             */
            s.append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(ls);

            /*
             * Bitrate
             */
            s.append(getString(R.string.metadata_bitrate, result.bitrate));

            trackInfoShoutcast = s.toString();
          } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }

          /*
           * Unused information
           */
          trackInfoArtist = "";
          // Artist, album and year are set to empty strings, so onPrepareDialog hides those three
          // sections.
          trackInfoAlbum = "";
          trackInfoYear = "";

          /*
           * Description comes from the item
           */
          trackInfoDescription = item.description;

          /*
           * Reset the scroll position
           */
          trackInfoScrollY = 0;

          /*
           * Show the info dialog
           */
          showingTrackInfo = true;
          // showingTrackInfo is set before showDialog, so onPrepareDialog does not return early.
          showDialog(DIALOG_TRACK_INFO);
          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * Returns false for a null uri and for a uri equal to lastBadHtml; any other uri counts as new.
   */
  private boolean isNewHtml(String html) {
    return (html != null && !html.equals(lastBadHtml));
  }

  /**
   * Dialog ids map to the track info dialog and the progress dialog; any other id goes to super.
   */
  @Override
    protected Dialog onCreateDialog(int id) {
    Dialog dialog;

    switch (id) {
      case DIALOG_TRACK_INFO:
        /*
         * Load the track info layout
         */
        trackInfoView = (LayoutInflater.from(this)).inflate(R.layout.audio_track_info, null);

        /*
         * Create alert dialog builder
         */
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        /*
         * Set dialog contents
         */
        dialog = builder.setTitle(R.string.track_info_dialog_title)
        .setView(trackInfoView)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          // Both OK and cancel clear showingTrackInfo, so the dialog is not reopened from saved
          // state.
          public void onClick(DialogInterface dialog, int which) {
            /*
             * Dismissed
             */
            showingTrackInfo = false;
          }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            /*
             * Cancelled
             */
            showingTrackInfo = false;
          }
        })
        .create();
        break;
      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog pd = new ProgressDialog(this);
        dialog = pd;

        pd.setMessage(getString(R.string.getting_track_info));
        pd.setIndeterminate(true);
        // Cancelling stops the fetch and removes the dialog, so the next showDialog calls
        // onCreateDialog again instead of reusing this instance.
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            if (metadataTask != null) {
              metadataTask.cancel(true);
              metadataTask = null;

              pendingTrackItem = null;

              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        break;
      default:
        dialog = super.onCreateDialog(id);
    }

    return dialog;
  }

  @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    // onPrepareDialog runs on every showDialog, so the track info views are refilled from the
    // fields each time.
    if (id == DIALOG_TRACK_INFO) {
      /*
       * Take no action if track info is no longer in progress
       */
      if (!showingTrackInfo || trackInfoView == null) return;

      /*
       * Set track title
       */
      TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);

      // An empty title shows the track_has_no_title string.
      if (tv != null) {
        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
          tv.setText(trackInfoTitle);
        } else {
          tv.setText(getString(R.string.track_has_no_title));
        }
      }

      /*
       * Add artist
       */
      View hv = trackInfoView.findViewById(R.id.artist_heading);
      View lv = trackInfoView.findViewById(R.id.artist_line);
      tv = (TextView)trackInfoView.findViewById(R.id.artist_text);

      // Each section shows its heading, line and text only when the field is non-empty; otherwise
      // all three are hidden.
      if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
        if (hv != null) hv.setVisibility(View.VISIBLE);
        if (lv != null) lv.setVisibility(View.VISIBLE);

        if (tv != null) {
          tv.setText(trackInfoArtist);
          tv.setVisibility(View.VISIBLE);
        }
      } else {
        if (hv != null) hv.setVisibility(View.GONE);
        if (lv != null) lv.setVisibility(View.GONE);
        if (tv != null) tv.setVisibility(View.GONE);
      }

      /*
       * Add album
       */
      hv = trackInfoView.findViewById(R.id.album_heading);
      lv = trackInfoView.findViewById(R.id.album_line);
      tv = (TextView)trackInfoView.findViewById(R.id.album_text);

      if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
        if (hv != null) hv.setVisibility(View.VISIBLE);
        if (lv != null) lv.setVisibility(View.VISIBLE);

        if (tv != null) {
          tv.setText(trackInfoAlbum);
          tv.setVisibility(View.VISIBLE);
        }
      } else {
        if (hv != null) hv.setVisibility(View.GONE);
        if (lv != null) lv.setVisibility(View.GONE);
        if (tv != null) tv.setVisibility(View.GONE);
      }

      /*
       * Add year
       */
      hv = trackInfoView.findViewById(R.id.year_heading);
      lv = trackInfoView.findViewById(R.id.year_line);
      tv = (TextView)trackInfoView.findViewById(R.id.year_text);

      if (trackInfoYear != null && trackInfoYear.length() > 0) {
        if (hv != null) hv.setVisibility(View.VISIBLE);
        if (lv != null) lv.setVisibility(View.VISIBLE);

        if (tv != null) {
          tv.setText(trackInfoYear);
          tv.setVisibility(View.VISIBLE);
        }
      } else {
        if (hv != null) hv.setVisibility(View.GONE);
        if (lv != null) lv.setVisibility(View.GONE);
        if (tv != null) tv.setVisibility(View.GONE);
      }

      /*
       * Add shoutcast stats
       */
      hv = trackInfoView.findViewById(R.id.shoutcast_heading);
      lv = trackInfoView.findViewById(R.id.shoutcast_line);
      tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

      if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
        if (hv != null) hv.setVisibility(View.VISIBLE);
        if (lv != null) lv.setVisibility(View.VISIBLE);

        if (tv != null) {
          tv.setText(trackInfoShoutcast);
          tv.setVisibility(View.VISIBLE);
        }
      } else {
        if (hv != null) hv.setVisibility(View.GONE);
        if (lv != null) lv.setVisibility(View.GONE);
        if (tv != null) tv.setVisibility(View.GONE);
      }

      /*
       * Add description
       */
      hv = trackInfoView.findViewById(R.id.description_heading);
      lv = trackInfoView.findViewById(R.id.description_line);
      tv = (TextView)trackInfoView.findViewById(R.id.description_text);

      if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
        if (hv != null) hv.setVisibility(View.VISIBLE);
        if (lv != null) lv.setVisibility(View.VISIBLE);

        if (tv != null) {
          tv.setText(trackInfoDescription);
          tv.setVisibility(View.VISIBLE);

          final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

          if (scrollView != null) {
            // The scroll is posted so it runs after layout, when the description height is known.
            scrollView.post(new Runnable() {
              public void run() {
                scrollView.scrollTo(0, trackInfoScrollY);
              }
            });
          }
        }
      } else {
        if (hv != null) hv.setVisibility(View.GONE);
        if (lv != null) lv.setVisibility(View.GONE);
        if (tv != null) tv.setVisibility(View.GONE);
      }
    } else if (id == DIALOG_GETTING_TRACK_INFO) {
      // Starting the fetch here means each showing of the progress dialog starts one task for the
      // pending item.
      final AudioItem item = pendingTrackItem;

      if (item != null) {
        if (item.type.isLiveStream()) {
          /*
           * Is this a different track than we downloaded before?
           */
          boolean need7 = isNewHtml(item.uri);

          // A new uri starts a remote fetch; the uri in lastBadHtml instead shows title-only info
          // through DownloadResult.none().
          if (need7) {
            /*
             * Yes, get the html for the track
             */
            pendingTrackItem = item;

            OnMetadataListener callback = new OnMetadataListener() {
              public void onMetadata(DownloadResult result) {
                /*
                 * Show track info
                 */
                showTrackInfo(item, result);
              }

              public void onDownloadSaved(DownloadResult result) {
              }
            };

            RemoteMetadataTask task = new RemoteMetadataTask(callback);
            metadataTask = task;

            task.execute(new String[] {item.uri});
          } else {
            /*
             * No, just show the info we already have
             */
            showTrackInfo(item, DownloadResult.none());
          }
        } else {
          pendingTrackItem = item;

          OnMetadataListener callback = new OnMetadataListener() {
            public void onMetadata(final DownloadResult result) {
              showTrackInfo(item, result);
            }

            public void onDownloadSaved(DownloadResult result) {
            }
          };

          // Asset items are read through a file descriptor, and other items through a stream task
          // using the uri.
          if (item.isAsset()) {
            AssetMetadataTask task = new AssetMetadataTask(callback);
            metadataTask = task;

            try {
              String path = item.uri;
              String folder = playlist.folder;

              // A non-empty folder is prefixed; for example folder "audio" and uri "ep1.mp3" open
              // "audio/ep1.mp3".
              if (folder != null && !"".equals(folder)) {
                path = folder + "/" + path;
              }

              // A missing asset makes openFd throw IOException, handled below.
              task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
            } catch (IOException e) {
              e.printStackTrace();

              // On failure, the task and the pending item are cleared, and title-only info is
              // posted.
              metadataTask = null;
              pendingTrackItem = null;

              if (handler != null) {
                handler.post(new Runnable() {
                  public void run() {
                    /*
                     * Show track info (limited, but we have no fail action)
                     */
                    showTrackInfo(item, DownloadResult.none());
                  }
                });
              }
            }
          } else {
            StreamMetadataTask task = new StreamMetadataTask(callback);
            metadataTask = task;

            task.execute(new String[] {item.uri});
          }
        }
      } else {
        // With no pending item, the removal is posted so that it runs after this prepare call
        // returns.
        if (handler != null) {
          handler.post(new Runnable() {
            public void run() {
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          });
        }
      }
    }
  }

  @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // On return from the settings screen, the grant is checked again; if granted, the flow
    // continues to the storage permission with the saved type and index.
    if (requestCode == ANDROID_M_PERMISSION_REQUEST_CODE) {
      if (canWriteSettings()) {
        if (pendingPermissionRequest != -1 && pendingPermissionCode != -1) {
          requestRingtonePermission(pendingPermissionRequest, pendingPermissionCode);
        }
      } else {
        pendingPermissionRequest = -1;
        pendingPermissionCode = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  private boolean hasTelephony() {
    TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as telephony present; only a phone type of NONE counts as
    // none.
    return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Checks run in order: external storage mounted, playlist present, valid item, not a live
   * stream, telephony for ringtones; each failure shows its own toast.
   */
  private void setRingtone(int index, int ringtoneType) {
    /*
     * Check that the selected track can be used, and if so, start a service to set it
     */
    if (isExternalStorageMounted()) {
      AudioItem item = null;

      if (playlist != null) {
        if (playlist.isValidIndex(index))
          item = playlist.getItem(index);

        if (item != null) {
          if (!item.type.isLiveStream()) {
            // Only the ringtone type needs telephony; notification and alarm sounds are allowed on
            // devices without it.
            if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
              /*
               * Create intent, adding the audio item and folder (if known)
               */
              Intent intent = new Intent(this, SetRingtoneService.class);
              // SetRingtoneService receives the item, the playlist folder and the type; its result
              // comes back to SetRingtoneReceiver.
              intent.putExtra("com.mivorio.dev603083.app835057.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.mivorio.dev603083.app835057.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              intent.putExtra("com.mivorio.dev603083.app835057.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(intent);
            } else {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getMediaTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getMediaTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Every call in this class passes one of the three RingtoneManager types; any other value throws
   * IllegalArgumentException.
   */
  private String getMediaTypeName(int ringtoneType) {
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
    }

    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Example: title "Ep 1", artist "A", no album and a parsable date give "Ep 1 (A, <date>) "
   * followed by the uri, wrapped in the listening_to text.
   */
  private String buildTrackLabel(AudioItem item) {
    String label = "";

    if (item != null) {
      String title = item.title;

      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String date = item.date;
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasAlbum = (album != null && album.length() > 0);
        // A date counts only when DateParser can parse it, so an unparsable date is left out of
        // the label.
        boolean hasDate = (date != null && DateParser.parse(date) != null);

        if (hasArtist || hasAlbum || hasDate) {
          title += " (";

          if (hasArtist) {
            title += artist;

            if (hasAlbum)
              title += ", " + album;

            if (hasDate)
              title += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
          } else if (hasAlbum) {
            title += album;

            if (hasDate)
              title += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
          } else if (hasDate) {
            title += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
          }

          title += ")";
        }

        label = (title.length() > 0 ? title + " " : title) + item.uri;
      } else {
        // Without a title, the label is just the uri; a null item leaves the label empty, and it
        // is still formatted.
        if (item.uri != null && item.uri.length() > 0)
          label = item.uri;
      }
    }

    return getString(R.string.listening_to, label);
  }

  /**
   * Hands the given playlist to the audio service, keeping the service's current track
   * when the service already holds the same playlist.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService == null || newPlaylist == null)
      return;

    Playlist servicePlaylist = audioService.getPlaylist();

    // The service's current index is restored only when the service holds a different object; when
    // it holds this same object, only the state is copied.
    if (servicePlaylist != null) {

      if (servicePlaylist != playlist) {
        // A different playlist on the service blocks the hand-over, so another playlist's playback
        // is left alone.
        if (!servicePlaylist.isSameAs(newPlaylist))
          return;

        /*
         * Restore current track
         */
        int currentIndex = servicePlaylist.getCurrentIndex();

        // The service's index is kept when it still points at the service's current item;
        // otherwise the new playlist is searched by item, then by uri. For example, an item moved
        // from index 4 to index 2 is found at 2.
        if (currentIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
          /*
           * Track was not the same, so search both tracks and URIs in new playlist
           */
          AudioItem serviceItem = audioService.getCurrentItem();

          if (serviceItem != null) {
            currentIndex = newPlaylist.indexOf(serviceItem);

            if (currentIndex == -1)
              currentIndex = newPlaylist.indexOfUri(serviceItem.uri);
          } else {
            currentIndex = -1;
          }
        }

        // An invalid index leaves the new playlist's current index unchanged.
        if (newPlaylist.isValidIndex(currentIndex))
          newPlaylist.setCurrentIndex(currentIndex);
      }

      // The state is copied so the list and the context menu reflect the service's playback state.
      newPlaylist.state = audioService.getState();
    }

    // A service with no playlist receives the new one directly.
    audioService.setPlaylist(newPlaylist);
    audioService.playerType = 2;
  }


  /*****************************************************************************************
   * Broadcast receivers
   ****************************************************************************************/


  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    /**
     * STATUS_CHANGE redraws rows, DELETED shows a toast only for uris in this playlist, LOADED of
     * either cache file re-syncs and redraws, and ERROR shows its message.
     */
    @Override
        public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev603083.app835057.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      } else if ("com.mivorio.dev603083.app835057.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev603083.app835057.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        String uri = intent.getStringExtra("com.mivorio.dev603083.app835057.extra.FROM_URI");

        if (uri != null && uri.length() > 0 && playlist != null) {
          playlist.indexOfUri(uri);
        }
      } else if ("com.mivorio.dev603083.app835057.AudioCache.broadcast.DELETED".equals(action)) {
        String uri = intent.getStringExtra("com.mivorio.dev603083.app835057.extra.FROM_URI");

        if (uri != null && uri.length() > 0) {
          if (playlist != null) {
            int index = playlist.indexOfUri(uri);

            if (index != -1) {
              Toast.makeText(Podcast33413.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
            }
          }
        }
      } else if ("com.mivorio.dev603083.app835057.AudioCache.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev603083.app835057.extra.FILENAME");

        // Only the two cache files used here trigger a sync; loads of other files are ignored.
        if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast33413_cache.dat"))) {
          syncTask = new CacheSyncTask();
          if (syncTask != null) syncTask.execute();

          RecyclerView.Adapter adapter = recyclerView.getAdapter();

          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev603083.app835057.AudioCache.broadcast.CANCELLED".equals(action)) {
      } else if ("com.mivorio.dev603083.app835057.AudioCache.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.mivorio.dev603083.app835057.extra.ERROR_MESSAGE");

        if (message != null && message.length() > 0) {
          Toast.makeText(Podcast33413.this, message, Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
        public void onReceive(Context context, Intent intent) {
      // Playback broadcasts are ignored unless the service holds this playlist, so another
      // screen's playback does not move this seek bar.
      String action = intent.getAction();

      /*
       * Ignore broadcasts unless the service is playing our playlist
       */
      if (!isPlaylistActive())
        return;

      if ("com.mivorio.dev603083.app835057.broadcast.STATE_CHANGED".equals(action)) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null)
          adapter.notifyDataSetChanged();
      } else if ("com.mivorio.dev603083.app835057.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // A missing position extra reads as 0, which moves the seek bar to the start.
          int seekPosition = intent.getIntExtra("com.mivorio.dev603083.app835057.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);

          if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
          }

          if (timeCurrentView != null)
            timeCurrentView.setText(TimeFormatter.formatMillis(seekPosition));
        }
      } else if ("com.mivorio.dev603083.app835057.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev603083.app835057.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev603083.app835057.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.mivorio.dev603083.app835057.extra.ERROR_MESSAGE");
        if (message != null) {
          setStatusText(message);
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
        public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev603083.app835057.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.mivorio.dev603083.app835057.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * LOADED and EXPANDED both adopt the manager's last playlist with repeat OFF; LOADED also saves
   * it, EXPANDED stops the animation, and NOT_LOADED starts an expansion.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
        public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev603083.app835057.Podcast33413.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist is replaced: true only when the service exists and holds no
        // playlist or one that matches the old playlist.
        boolean sameAudioServicePlaylist = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
        final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        final Playlist savedPlaylist = Podcast33413_PlaylistManager.getLastPlaylist();

        if (savedPlaylist != null) {
          playlist = savedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // The service's current track is carried into the new playlist before the adapter is
          // refreshed.
          syncServicePlaylist(playlist);

          refreshAdapter();

          savePlaylist();

          if (sameAudioServicePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }

          supportInvalidateOptionsMenu();
        }
      } else if ("com.mivorio.dev603083.app835057.Podcast33413.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      } else if ("com.mivorio.dev603083.app835057.Podcast33413.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean sameAudioServicePlaylist = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
        final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();
        final Playlist savedPlaylist = Podcast33413_PlaylistManager.getLastPlaylist();

        if (savedPlaylist != null) {
          playlist = savedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          refreshAdapter();

          if (sameAudioServicePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }

          supportInvalidateOptionsMenu();
        }

        stopRefreshAnimation();
      } else if ("com.mivorio.dev603083.app835057.Podcast33413.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.mivorio.dev603083.app835057.Podcast33413.PlaylistManager.broadcast.ERROR".equals(action)) {
        String sValue = intent.getStringExtra("com.mivorio.dev603083.app835057.PlaylistManager.extra.STATUS");

        if (sValue != null) {
          // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
          // constant; only ERROR_EXPANDING changes the screen, by stopping the animation.
          PlaylistStatus status = PlaylistStatus.valueOf(sValue);

          switch (status) {
            case ERROR_SAVING:
              break;
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Reconciles cache entries with files on disk and with the service's playback in the background,
   * and returns true when anything changed so onPostExecute can redraw the rows.
   */
  final class CacheSyncTask extends AsyncTask< Object , Object , Object > {

    @Override
    protected Object doInBackground(Object... object) {
      boolean loaded = false;
      // Read once: onStop clears the field while this may still be running.
      final AudioCacheService audioCacheService = Podcast33413.this.audioCacheService;

      // Without a playlist or a bound cache service, nothing is checked and the result is false.
      if (playlist != null && audioCacheService != null) {
        // download is true while external storage is available and stream on any connection.
        // Files on disk are looked for only when download is true. Without storage, fileExists
        // stays false and the branches below treat the file as absent.
        final boolean download = ConnectivityUtils.isExternalStorageAvailable();
        final boolean stream = ConnectivityUtils.isConnected();

        if (audioService != null) {
          // When the service holds another playlist, no row is the current episode, so the
          // comparison item is AudioItem.empty().
          final boolean sync = playlist.isSameAs(audioService.getPlaylist());
          AudioItem currentItem = (sync ? audioService.getCurrentItem() : AudioItem.empty());
          final int count = playlist.size();

          // The loop stops early once the task is cancelled, for example by onStop.
          for (int index = 0; index < count && !isCancelled(); index++) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
              String uri = item.uri;
              boolean currentEpisode = item.isSameAs(currentItem);

              if (audioCacheService.isDownloaded(uri)) {
                CacheItem cacheItem = audioCacheService.getItem(uri);

                // A kept file that is missing, or that cannot be checked because storage is
                // unavailable, loses its keep flag.
                if (cacheItem.keepFile) {
                  boolean fileExists = false;

                  if (download && audioCacheService != null && cacheItem.relativePath != null && cacheItem.relativePath.length() > 0) {
                    fileExists = new File(audioCacheService.getFilePath(uri)).exists();
                  }

                  if (!fileExists) {
                    audioCacheService.setKeepFile(uri, false);
                    loaded = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // A DOWNLOADED entry that is not kept becomes kept when its file exists, and
                  // returns to NONE when it does not.
                  boolean fileExists = false;

                  if (download && audioCacheService != null && cacheItem.relativePath != null && cacheItem.relativePath.length() > 0) {
                    fileExists = new File(audioCacheService.getFilePath(uri)).exists();
                  }

                  if (fileExists) {
                    audioCacheService.setKeepFile(uri, true);
                  } else {
                    audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }

                  loaded = true;
                }

                CacheItem.CacheState state = cacheItem.state;

                // With a connection, a QUEUED remote, non-live item is handed to downloadFile
                // again; without one, it stays queued.
                if (stream && state == CacheItem.CacheState.QUEUED) {
                  if (item.isRemote() && !item.type.isLiveStream())
                    audioCacheService.downloadFile(item.uri, false);
                } else    if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sync || !currentEpisode)) {
                  // PLAYING or STREAMING on an entry that is not the service's current episode
                  // becomes STOPPED.
                  audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  loaded = true;
                }
              }

              // The current episode's entry follows the service: STREAMING or PLAYING while
              // playing, PAUSED while paused; a stopped service leaves it unchanged.
              if (sync && currentEpisode) {
                if (audioService.isPlaying()) {
                  if (audioService.isStreaming()) {
                    audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                  } else {
                    audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                  }

                  loaded = true;
                } else if (audioService.isPaused()) {
                  audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  loaded = true;
                }
              }
            }
          }
        } else {
          // With no bound audio service, only the file checks run; playback states are left as
          // they are.
          final int count = playlist.size();

          for (int index = 0; index < count && !isCancelled(); index++) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
              String uri = item.uri;

              if (audioCacheService.isDownloaded(uri)) {
                CacheItem cacheItem = audioCacheService.getItem(uri);

                if (cacheItem.keepFile) {
                  boolean fileExists = false;

                  if (download && audioCacheService != null && cacheItem.relativePath != null && cacheItem.relativePath.length() > 0) {
                    fileExists = new File(audioCacheService.getFilePath(uri)).exists();
                  }

                  if (!fileExists) {
                    audioCacheService.setKeepFile(uri, false);
                    loaded = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean fileExists = false;

                  if (download && audioCacheService != null && cacheItem.relativePath != null && cacheItem.relativePath.length() > 0) {
                    fileExists = new File(audioCacheService.getFilePath(uri)).exists();
                  }

                  if (fileExists) {
                    audioCacheService.setKeepFile(uri, true);
                  } else {
                    audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }

                  loaded = true;
                }
              }
            }
          }
        }
      }

      return loaded;
    }

    @Override
        protected void onPostExecute(Object result) {
      // A cancelled task does not redraw; otherwise rows are redrawn only when doInBackground
      // changed something.
      if (!isCancelled()) {
        boolean loaded = false;

        if (result instanceof Boolean)
          loaded = (Boolean)result;

        if (loaded) {
          if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
          }
        }
      }
    }

    @Override
    protected void onCancelled() {
    }  
  }
    
  private void startRefreshAnimation() {
    // With the refresh item present, its action view is expanded; otherwise the request waits in
    // startProgressWhenReady until onCreateOptionsMenu.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }

    // The pending flag is cleared even when there is no item, so a later menu build does not start
    // the animation.
    startProgressWhenReady = false;
  }

  /**
   * A maxAge of 0 is used while track info is being restored, and one day otherwise; the manager
   * answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxAge) {
    Intent intent = new Intent("com.mivorio.dev603083.app835057.Podcast33413.PlaylistManager.action.LOAD", null, this, Podcast33413_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev603083.app835057.PlaylistManager.extra.FILENAME", "Podcast33413_playlist.json");
    intent.putExtra("com.mivorio.dev603083.app835057.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

    startService(intent);
  }

  /**
   * Asks the playlist manager to save the current playlist to disk.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev603083.app835057.Podcast33413.PlaylistManager.action.SAVE", null, this, Podcast33413_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev603083.app835057.PlaylistManager.extra.FILENAME", "Podcast33413_playlist.json");
    // The playlist is published to the manager's static slot before SAVE starts, because the
    // intent carries only the file name.
    Podcast33413_PlaylistManager.setLastPlaylist(playlist);
    startService(intent);
  }

  private void setStatusText(String status) {
    statusText = status;
    // The status text is stored even when the view cannot be found, so it is saved and shown again
    // after recreation.
    if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
    if (trackTitleView != null) trackTitleView.setText(status);
  }

  /**
   * Called when a toolbar color has been found; remembers it.
   *
   * @param color - the toolbar color
   * @param ageGroup - unused
   */
  @Override
  protected void onToolbarSwatchReady(int color, int ageGroup) {
    // -1 is ignored, so the previous toolbar color is kept.
    if (color != -1) {
      toolbarColor = color;
    }
  }

  /*****************************************************************************************
   * Constants
   ****************************************************************************************/

  private static final int DIALOG_TRACK_INFO              = 2;
  private static final int DIALOG_GETTING_TRACK_INFO      = 3;

  /**
   * Context menu groups: 11 to 19 for playback and cache actions, 1 to 4 for tone and share
   * actions; each item's id is the row position.
   */
  static final int DOWNLOAD_AND_PLAY_MENU_GROUP   = 11;
  static final int DOWNLOAD_MENU_GROUP            = 12;
  static final int CANCEL_DOWNLOAD_MENU_GROUP     = 13;
  static final int STREAM_MENU_GROUP              = 14;
  static final int PLAY_MENU_GROUP                = 15;
  static final int PAUSE_MENU_GROUP               = 16;
  static final int STOP_MENU_GROUP                = 17;
  static final int RESTART_MENU_GROUP             = 18;
  static final int DELETE_MENU_GROUP              = 19;
  private static final int RINGTONE_MENU_GROUP            = 1;
  private static final int NOTIFICATION_MENU_GROUP        = 2;
  private static final int ALARM_MENU_GROUP               = 3;
  private static final int SHARE_MENU_GROUP               = 4;

  /**
   * These codes double as the pending request types and are mapped to RingtoneManager types in
   * onRequestPermissionsResult and requestRingtonePermission.
   */
  private static final int SET_RINGTONE_PERMISSION_REQUEST      = 1;
  private static final int SET_NOTIFICATION_PERMISSION_REQUEST  = 2;
  private static final int SET_ALARM_PERMISSION_REQUEST         = 3;

  /**
   * The request code for the write-settings screen, checked in onActivityResult.
   */
  private static final int ANDROID_M_PERMISSION_REQUEST_CODE    = 50;

  @Override
  protected boolean getHandleCustomWindowColor() { return false; }
  @Override
  protected boolean isDetailActivity() { return false; }
  @Override
  protected boolean isToolbarEnabled() { return true; }

  private int toolbarColor;

  /*****************************************************************************************
   * Implementation for onClick()
   ****************************************************************************************/

  @Override
  protected String getActivityTypeForAnalytics() {
    // A fixed activity type name, unlike the title, which comes from a string resource.
    return "Podcast";
  }

  @Override
  public void onClick(View view) {
    // Button actions go to the service as intents; prev and next fall back to moving the local
    // index when the service holds another playlist.
    if (view == null) return;

    int id = view.getId();

    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        // Play starts at the playlist's current index, or at 0 when there is no playlist, with
        // player type 2.
        intent.putExtra("com.mivorio.dev603083.app835057.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
        intent.putExtra("com.mivorio.dev603083.app835057.extra.PLAYER_TYPE", 2);
        startService(intent);

        buildEventName();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.prev) {
      if (isPlaylistActive()) {
        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(intent);
      } else if (playlist != null) {
        // With no active service playlist, only the index moves, and the rows are redrawn to show
        // the new current track.
        playlist.previous();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.next) {
      if (isPlaylistActive()) {
        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);
      } else if (playlist != null) {
        playlist.next(Playlist.AdvanceReason.MANUAL);

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else if (id == R.id.indicator_shuffle) {
      Playlist.ShuffleMode current = getShuffleMode();
      if (current == Playlist.ShuffleMode.SEQUENTIAL) {
        current = Playlist.ShuffleMode.SHUFFLE;
        getString(R.string.audio_shuffle_is_on);
      } else {
        current = Playlist.ShuffleMode.SEQUENTIAL;
        getString(R.string.audio_shuffle_is_off);
      }
    } else if (id == R.id.indicator_repeat) {
      // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step;
      // no playlist counts as OFF, so the first press selects ONE_TRACK.
      Playlist.RepeatMode currentMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
      switch (currentMode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }
}
