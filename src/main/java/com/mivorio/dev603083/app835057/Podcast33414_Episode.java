/*
 * Shows one episode from the podcast playlist and drives its playback and download through two
 * bound services: an audio player service and a download cache service. onStart binds both
 * services and registers three local broadcast receivers. onStop saves the cache, unbinds and
 * unregisters them, so the service and receiver fields are non-null only between those calls.
 * loadTrack fills the views for trackIndex, and the receivers, menus and button handlers all read
 * the same trackIndex, playlist and service fields to choose which controls and statuses to show.
 * Playback positions are kept in milliseconds on the seek bar and copied into the cache, so a
 * later visit resumes at the same point.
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

/**
 * Shows a single podcast episode with its playback, download and sharing controls.
 */
public class Podcast33414_Episode extends MivorioActivity {

    /**
     * Filled from AppInfo.getSectionId in onCreate, and only while it is still -1.
     */
    int podcastId = -1;		//	id of the podcast section

    /**
     * Index in playlist of the episode on screen, or -1 before any episode is loaded. Only
     * loadTrack changes it, and only for an index the playlist returns an item for.
     * onSaveInstanceState saves it under "Track".
     */
    private int trackIndex = -1;
    /**
     * Comes from Podcast33414_PlaylistManager. The service connection replaces it with the
     * service's own instance when the two are the same list or belong to this activity.
     */
    private Playlist playlist;

    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
     */
    private boolean showShareItem = true;
    
    /**
     * Last toolbar swatch colour that was not -1, painted behind the controls and the episode
     * header.
     */
    private int swatchColor;
    
    /**
     * Static and shared by every instance; when false, neither the options menu nor the context
     * menu offers download actions.
     */
    private static boolean downloadsEnabled = true;

	/**
	 * Static helper that is used here only to answer isParentReachable.
	 */
	private static MivorioActivity.MivorioActivityHelper activityHelper = new MivorioActivity.MivorioActivityHelper();

	/**
	 * Starts as STREAM and is replaced in onStart by the preference default. playEpisode uses it
	 * to choose between streaming and downloading a remote episode that is not kept in the cache.
	 */
	private PlayMode playSource = PlayMode.STREAM;

    /**
     * Local broadcasts only. All three receivers go through this manager, so they must be
     * unregistered from it in onStop.
     */
    private LocalBroadcastManager broadcastManager;

    //	during onCreate(), set the ContentView to the respective layout resource
	@Override
	protected void setContentView() {
		// The layout must hold the music_controls stub and the ids looked up below. Each lookup
		// checks for null, so missing views only disable their feature.
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() { return "Podcast Episode"; }
	@Override
	protected String getActivityTitleForAnalytics() { return this.getString(R.string.Podcast33414_activity_title); }
	@Override
	protected boolean isDetailActivity() { return true; }
	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
    public String[] getParentClassNamesArray() { return this.getResources().getStringArray(R.array.activity_000_classes); }

	/**
	 * Delegates to the shared helper with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() { return activityHelper.isParentReachable(this, "material"); }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
	    super.onCreate(savedInstanceState);

        // Taken before onStart needs it to register the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Podcast33414_activity_title);

        // Swaps the stub for the episode controls layout. An inflated id of -1 lets the inflated
        // root keep the id declared in its own layout.
        ViewStub ctrl = (ViewStub) findViewById(R.id.music_controls);
    	if (ctrl != null) {
    	    ctrl.setLayoutResource(R.layout.episode_controls);
    	    
    	    ctrl.setInflatedId(-1);
    	    
    	    View v = ctrl.inflate();
    	    boolean mediaEnabled = v != null;

    	    //	hide the stub if nothing was inflated
    	    if (!mediaEnabled) ctrl.setVisibility(View.GONE);
        }

        // Each button is found only once and reused. The context-menu registration makes a long
        // press open onCreateContextMenu.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
    	if (playButton != null) {
        	playButton.setOnClickListener(playListener);
        	registerForContextMenu(playButton);
    	}

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
    	if (pauseButton != null) {
        	pauseButton.setOnClickListener(pauseListener);
        	registerForContextMenu(pauseButton);
    	}

        // No click listener is set here; showPlayButton gives this view the play or the pause
        // listener to match the playback state.
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
    	if (buttonsView != null) {
        	registerForContextMenu(buttonsView);
    	}

    	// A value of -1 means no section id has been set yet.
    	if (podcastId == -1) podcastId = AppInfo.getSectionId(this, "com.mivorio.dev603083.app835057.Podcast33414");

        // Restores the saved episode index. The episode is loaded here only when a playlist is
        // already present; otherwise onStart loads trackIndex once it has fetched the playlist.
        if (savedInstanceState != null) {
	    	trackIndex = savedInstanceState.getInt("Track");
	    	if (playlist != null && trackIndex != -1) loadTrack(trackIndex);
        }

        //	retrieve episode index from intent extras
        if (playlist != null && trackIndex == -1) {
    	    // TRACK_INDEX is -1 when the starting intent carries no episode.
    	    Intent intent = getIntent();
    	    if (intent != null) {
            	int trackIdx = intent.getIntExtra("TRACK_INDEX", -1);
    	        playlist = Podcast33414_PlaylistManager.getCurrentPlaylist();
    	        loadTrack(trackIdx);
    	    }
    	}

    	// onDelayedAdLoad repeats this load into the same layout.
    	LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    	AdHelper.loadAd(this, contentAdLayout);

    	//	adjust the system audio to control our app's music player
    	this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //  apply the toolbar theme colour to the controls
		applyAccentColor(-1);
    }

	/**
	 * Sets accentColor and applies it to the controls. A value of -1 means "derive from the
	 * theme": the toolbar_theme attribute is resolved and the primary text colour of a context
	 * themed with it is used. If the attribute resolves to 0, the previous accentColor stays, at
	 * first 0xdfffffff. Play and pause are tinted with SRC_IN, so only the icon shapes take the
	 * colour. Five text views are recoloured as well.
	 */
	private void applyAccentColor(int color) {
		if (color == -1) {
			int attrToolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

			if (attrToolbarTheme != 0) {
				accentColor = ThemeUtils.primaryTextColor(ThemeUtils.themedContext(this, attrToolbarTheme));
			}
		}
		else {
			accentColor = color;
		}

		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		TextView tv = (TextView)findViewById(R.id.time_current);
		if (tv != null) tv.setTextColor(accentColor);

		tv = (TextView)findViewById(R.id.status_text);
		if (tv != null) tv.setTextColor(accentColor);

		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null) tv.setTextColor(accentColor);

		tv = (TextView)findViewById(R.id.track_text);
		if (tv != null) tv.setTextColor(accentColor);

		tv = (TextView)findViewById(R.id.date_text);
		if (tv != null) tv.setTextColor(accentColor);
	}

	/**
	 * A swatch of -1 means no swatch: the backgrounds are left as they are and only the accent is
	 * reapplied. An opaque white toolbarTextColor (0xFFFFFFFF) is the int -1, so it is also
	 * treated as "derive from theme" in applyAccentColor.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int toolbarTextColor) {
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;

			//	use the swatch as the background of the controls and the header
			LinearLayout controlsView = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsView != null) controlsView.setBackgroundColor(this.swatchColor);

			LinearLayout headerView = (LinearLayout)findViewById(R.id.episode_header);
			if (headerView != null) headerView.setBackgroundColor(this.swatchColor);
		}

		applyAccentColor(toolbarTextColor);
	}

    /**
     * Shared by the play button and by buttonsView while playback is idle; plays using the
     * preferred playSource.
     */
    final class PlayClickListener implements View.OnClickListener {
    	@Override
    	public final void onClick(View v) {
    		playEpisode(playSource);
        	getActivityTitleForAnalytics();
    	}
    }

    /**
     * The same instance is reused, so showPlayButton can switch buttonsView between this listener
     * and pauseListener.
     */
    private final PlayClickListener playListener = new PlayClickListener();
    
    /**
     * Used by the pause button and by buttonsView while this episode is playing.
     */
    final class PauseClickListener implements View.OnClickListener {
    	@Override
    	public final void onClick(View v) {
    		pausePlayback();
    	}
    }
    
    private final PauseClickListener pauseListener = new PauseClickListener();

    /**
     * Used until the theme or the toolbar swatch supplies a colour; applyAccentColor overwrites
     * it.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Created with the activity and bound to the thread that created it. It posts the delayed
     * status refresh after a cached file is deleted.
     */
    private final Handler handler = new Handler();
    
    /**
     * Captured in onCreateOptionsMenu and null until the menu exists, so every user checks for
     * null before toggling visibility.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    
    /**
     * View references are looked up lazily by their setters. onStop clears statusText and seekBar,
     * so the next use finds them again.
     */
    private TextView statusText;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    
    /**
     * audioBinding is set when bindService is called and audioBound when the connection arrives.
     * Checking both in onStart avoids a second bind, and onStop resets both.
     */
    private boolean audioBound;
    private boolean audioBinding;
    /**
     * Reconciles this screen's playlist with the one the audio service holds. An empty service
     * adopts ours. An identical list replaces ours, so indexes and state are shared. A different
     * list is replaced only when it is not preparing, playing or paused. With no playlist of our
     * own, the service's list is adopted when it belongs to this activity.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
	    @Override
	    public final void onServiceConnected(ComponentName name, IBinder service) {
		    // The binder holds the service through a reference that may be empty; in that case the
		    // connection is ignored and audioBound stays false.
		    LocalBinder binder = (LocalBinder) service;
		    audioService = (AudioService) binder.serviceReference.get();
		    
		    if (audioService == null) return;

		    audioBound = true;
	        // The service is now known, so the seek bar can show the live position if it is on
	        // this track.
	        setupSeekBar();

            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // No list in the service, so this playlist becomes the service's list.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    //  service doesn't have a playlist, so use the current playlist
                    //  as the podcast player's (type 2) list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else if (playlist.isSameAs(servicePlaylist)) {
            		playlist = servicePlaylist;
        		}
                else {
                	// The lists differ: an active service list is kept, and an idle, cached one is
                	// replaced by ours.
                	AudioService.PlaybackState state = servicePlaylist.state;
                	//	leave a playlist that the service is currently using alone
                	if (state == AudioService.PlaybackState.Preparing ||
                		state == AudioService.PlaybackState.Playing || 
                		state == AudioService.PlaybackState.Paused) {
                	}
                	//	otherwise the service is just cached playlist, so set this playlist
                	else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                	}
                }
                
                // Invalidate options menu to potentially enable the
                // "Goto playing episode" menu item
                supportInvalidateOptionsMenu();
                
                // When the service is paused on this very episode, the blinking time shows the
                // paused state right after binding.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
                		audioService.state == AudioService.PlaybackState.Paused) {
                	AudioItem item = playlist.getCurrentItem();
                	if (item != null && item.isSameAs(audioService.getCurrentItem()))
                		startBlink();
                }
            } else {
	    	    // This screen has no playlist yet. It adopts the service's list when that list's
	    	    // player type is 2 and its owner class equals this class, or this class name
	    	    // contains its owner name, and then shows the service's current episode.
	    	    Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0) {
    		    	if (audioService.getPlayerType() == 2) {
	        	    	String thisClassName = Podcast33414_Episode.this.getClass().getName();
	        	    	String servicePlaylistClassName = servicePlaylist.ownerClassName;
	        	    	String servicePlaylistActivityName = servicePlaylist.ownerName;
	        	    	if (thisClassName.equals(servicePlaylistClassName) || thisClassName.contains(servicePlaylistActivityName)) {
                			playlist = servicePlaylist;
	        	    		loadTrack(playlist.getCurrentIndex());
	        	    	}
			    	}
    			}
    		}
	    }
	    @Override
	    public final void onServiceDisconnected(ComponentName name) {
		    // Both fields are cleared, so later calls see no service and fall back to cache or
		    // idle behaviour.
		    audioBound = false;
		    audioService = null;
	    }
    };

    private AudioService audioService;
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * Sets up the cache service on connect. cacheBound is set even if the reference is empty; the
     * null check below then skips all setup.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
	    @Override
	    public final void onServiceConnected(ComponentName name, IBinder service) {
		    LocalBinder binder = (LocalBinder) service;
		    cacheService = (AudioCacheService) binder.serviceReference.get();
		    cacheBound = true;
		    
		    if (cacheService != null) {
		    	// Selects the shared cache file, then merges this podcast's cache file into it.
		    	// onStart repeats the same order when the service is already bound.
		    	cacheService.setCurrentCache("audio_cache.dat");
		    	cacheService.loadAndMerge("Podcast33414_cache.dat");
    
		    	if (playlist != null) {
		    		AudioItem item = playlist.getItem(trackIndex);
		    		if (item != null) {
				    	updateStatusFromCache(item.uri);
		    			
				    	// When the service is playing this exact playlist and track, the live
				    	// position from setupSeekBar wins. Otherwise the saved cache position is
				    	// restored onto the seek bar.
				    	boolean playingCurrent = false;
				    	if (audioService != null) {
				    		Playlist servicePlaylist = audioService.getPlaylist();
				    		playingCurrent = playlist.isSameAs(servicePlaylist) && audioService.currentTrackIndex == trackIndex;
				    	}
				    	
				    	if (!playingCurrent) {
				    		restoreCachedProgress(item.uri);
				    	}
		    		}
		    		
		    		// The cache can now answer keepFile and status questions, so the download,
		    		// cancel and delete items are recomputed.
		    		updateMenuItems();
		    	}
		    }
	    }
	    @Override
	    public final void onServiceDisconnected(ComponentName name) {
		    cacheBound = false;
		    cacheService = null;
	    }
    };

    private AudioCacheService cacheService;
    private boolean statusVisible;
    /**
     * Each run flips the current-time text between visible and invisible. It is started while this
     * track is paused and stopped by stopBlink.
     */
    private Blinker blinker = new Blinker(new Runnable() {
	    @Override
	    public final void run() {
	    	if (currentTimeText != null) {
	    		if (statusVisible)
	    			currentTimeText.setVisibility(View.VISIBLE);
	    		else
	    			currentTimeText.setVisibility(View.INVISIBLE);

	    		statusVisible = !statusVisible;
	    	}
	    }
    });

    /**
     * Updates the seek bar and time once, then posts itself again after 1000 ms for as long as the
     * service is playing. A paused service gets one update and no repost. The bar moves only when
     * the service holds the same playlist and the same track index. A position of 0 or less shows
     * "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
	    @Override
	    public final void run() {
			if (seekBar != null && audioService != null && 
				(audioService.isPlaying() || audioService.isPaused())) {
				boolean playingCurrent = false;

				if (playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					playingCurrent = playlist.isSameAs(servicePlaylist);
				}
				if (!playingCurrent || audioService.currentTrackIndex != trackIndex) {
					/*
					 * if not the same playlist and track, do not update the
					 * time or move the seek bar
					 */
				}
				else {
	    			int currentPosition = audioService.getCurrentPosition();
	    			if (currentPosition > 0) {
	        			seekBar.setProgress(currentPosition);
	        			setCurrentTime(TimeFormatter.formatMillis(currentPosition));
	    			}
	    			else {
	        			seekBar.setProgress(0);
	        			setCurrentTime("0:00");
	    			}
		    	}
			    if (audioService.isPlaying())
			    	seekBar.postDelayed(progressUpdater, 1000);
			}
	    }
    };

    /**
     * Follows the audio service's broadcasts. A state change updates the controls only when it
     * comes from player type 2, the playlist's current index equals trackIndex and the broadcast
     * item matches that item. Any other state change resets the controls to idle. For example,
     * while episode 3 is on screen and the service plays episode 5, the play button is shown and
     * the bar is zeroed.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev603083.app835057.broadcast.STATE_CHANGED".equals(action)) {
	            String status = intent.getStringExtra("com.mivorio.dev603083.app835057.extra.STATE");

	            int playerType = intent.getIntExtra("com.mivorio.dev603083.app835057.extra.PLAYER_TYPE", 0);
	            
	            AudioItem currentItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev603083.app835057.extra.CURRENT_ITEM");
	            
	            if (playerType == 2 && playlist != null && currentItem != null &&
	            		playlist.getCurrentIndex() == trackIndex &&
	            		currentItem.isSameAs(playlist.getCurrentItem())) {
		    		// status must be the name of a PlaybackState constant; Enum.valueOf throws for
		    		// null or unknown names.
		    		boolean isPlaying = AudioService.PlaybackState.valueOf(status) ==
		    			AudioService.PlaybackState.Playing;
		    		showPlayButton(isPlaying);
		    		if (AudioService.PlaybackState.valueOf(status) == AudioService.PlaybackState.Playing) {
		        		setupSeekBar();
			            stopBlink();

						// A cache state other than NONE wins over PLAYING, so a downloaded episode
						// shows its cache label while it plays.
						updateStatus(getCacheStatusOr(getCurrentUri(), CacheItem.CacheState.PLAYING));
		    		}
		    		else if (AudioService.PlaybackState.valueOf(status) == AudioService.PlaybackState.Paused) {
		    			startBlink();

						updateStatus(CacheItem.CacheState.PAUSED);
		    		}
		    		else if (AudioService.PlaybackState.valueOf(status) == AudioService.PlaybackState.Stopped) {
		        		resetProgress();
		        		stopBlink();

						updateStatus(getCacheStatusOr(getCurrentUri(), CacheItem.CacheState.STOPPED));
		    		}
		    		else if (AudioService.PlaybackState.valueOf(status) == AudioService.PlaybackState.Preparing) {
		    			stopBlink();

		    			// "Buffering" is shown only for a remote item that is not kept as a
		    			// downloaded file, either because the cache service is unbound or because
		    			// the item's keepFile is false.
		    			if (playlist != null) {
		    				AudioItem item = playlist.getItem(trackIndex);
				    		if (item != null && item.isRemote() && 
				    				(cacheService == null || !cacheService.getItem(item.uri).keepFile))
				    			setStatusMessage(getString(R.string.buffering));
		    			}
		    		}

		            // Once playback starts, the "go to playing episode" item may need to appear or
		            // disappear.
		            if (AudioService.PlaybackState.valueOf(status) == AudioService.PlaybackState.Playing) {
		            	updateGotoTrackItem(); 
		            }
	            }
	            else {
	            	// The broadcast is about another player or episode, so this screen shows the
	            	// idle controls.
	            	resetProgress();
					showPlayButton(false);
		            stopBlink();
	            }
			}
			else if ("com.mivorio.dev603083.app835057.broadcast.POSITION_CHANGED".equals(action)) {
				// Matches on the file URI, not on the track index. isCurrentUri rejects null or
				// empty values.
				String fromUri = intent.getStringExtra("com.mivorio.dev603083.app835057.extra.FILE");
				if (isCurrentUri(fromUri)) {
	    			int msec = intent.getIntExtra("com.mivorio.dev603083.app835057.extra.SEEK_POSITION", 0);
		    		if (getSeekBar() != null) {
		    			seekBar.setProgress(msec);
		        		setCurrentTime(TimeFormatter.formatMillis(msec));
		    		}
		    		// The position from the broadcast is stored as the item's cache position, so a
		    		// later visit can restore where playback was.
		    		if (cacheService != null)
		    			cacheService.setPosition(fromUri, msec);
				}
			}
			else if ("com.mivorio.dev603083.app835057.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to do.
			}
			else if ("com.mivorio.dev603083.app835057.broadcast.TRACK_CHANGED".equals(action)) {
    			// The extra carries the service's new track index, -1 when absent. A different
    			// index makes this screen follow the service to that episode.
    			int msec = intent.getIntExtra("com.mivorio.dev603083.app835057.extra.TRACK_INDEX", -1);
	        	if (msec != trackIndex) {
	        		loadTrack(msec);
	        	}
			}
			else if ("com.mivorio.dev603083.app835057.broadcast.ERROR".equals(action)) {
		    	// Shown only while the audio service is bound.
		    	if (audioService != null) {
		    		updateStatus(CacheItem.CacheState.ERROR);
		    	}
			}
		}
    }
    
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;
    
	/**
	 * Follows the cache service's broadcasts. Except for LOADED, each event is applied only when
	 * its URI equals getCurrentUri(). Empty or missing URIs are rejected first, so the "" that
	 * getCurrentUri returns with no episode never matches.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only a load of one of the two cache files this screen uses refreshes the menu.
			if ("com.mivorio.dev603083.app835057.AudioCache.broadcast.LOADED".equals(action)) {
				String cacheName = intent.getStringExtra("com.mivorio.dev603083.app835057.extra.FILENAME");
				if (cacheName != null && 
						(cacheName.equals("audio_cache.dat") || 
						cacheName.equals("Podcast33414_cache.dat"))) {
					updateMenuItems();
				}
			}
			else if ("com.mivorio.dev603083.app835057.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev603083.app835057.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev603083.app835057.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev603083.app835057.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// A finished download and an already cached file are handled alike: the progress
				// bar is hidden and the menu and status are refreshed. The current audio position
				// is then stored with the DOWNLOADED status. The position is -1 only when no audio
				// service is bound, and then only the status is written.
				String fromUri = intent.getStringExtra("com.mivorio.dev603083.app835057.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						hideDownloadProgress();
						updateMenuItems();
						
						updateStatus(CacheItem.CacheState.DOWNLOADED);
						
						if (cacheService != null && playlist != null) {
							int currentPosition = -1;
							if (audioService != null)
								currentPosition = audioService.getCurrentPosition();
							
							if (currentPosition != -1) {
								cacheService.setPositionAndStatus(fromUri, currentPosition,
									CacheItem.CacheState.DOWNLOADED);
							}
							else {
								cacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
							}
						}
					} 
				}
			}
			else if ("com.mivorio.dev603083.app835057.AudioCache.broadcast.DELETED".equals(action)) {
				// Shows "deleted" and a toast, then after 4500 ms replaces that message with the
				// real state. The runnable checks the services when it runs, because onStop may
				// have cleared them by then. Playing and paused states come first, and the cache
				// state is used otherwise.
				String fromUri = intent.getStringExtra("com.mivorio.dev603083.app835057.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
				    	setStatusMessage(context.getString(R.string.status_deleted));
				    	
				    	if (handler != null) {
				    		handler.postDelayed(new Runnable() {
				    			@Override
				    			public final void run() {
				    	    	    if (audioService != null) {
				    	    	    	if (audioService.isPlaying())
				    	    	    		updateStatus(CacheItem.CacheState.PLAYING);
				    	    	    	else if (audioService.isPaused())
				    	    	    		updateStatus(CacheItem.CacheState.PAUSED);
				    	    	    	else if (cacheService != null)
				        		    		updateStatus(cacheService.getStatus(getCurrentUri()));
				    	    	    }
				    	    	    else if (cacheService != null)
				        		    	updateStatus(cacheService.getStatus(getCurrentUri()));

				    	    	    updateMenuItems();
				    			}
				    		}, 4500);
				    	}

				    	Toast.makeText(Podcast33414_Episode.this, 
								context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.mivorio.dev603083.app835057.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev603083.app835057.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						updateStatus(CacheItem.CacheState.CANCELLED);
						updateMenuItems();
					} 
				}
			}
			else if ("com.mivorio.dev603083.app835057.AudioCache.broadcast.ERROR".equals(action)) {
				// This action carries the URI in the FILE extra, not FROM_URI. A non-empty error
				// message is shown as text; otherwise the generic ERROR label is shown.
				String fromUri = intent.getStringExtra("com.mivorio.dev603083.app835057.extra.FILE");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						String message = intent.getStringExtra("com.mivorio.dev603083.app835057.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0)
					    	setStatusMessage(context.getString(R.string.error_message, message));
						else
							updateStatus(CacheItem.CacheState.ERROR);
						updateMenuItems();
					} 
				}
			}
			else if ("com.mivorio.dev603083.app835057.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String file = intent.getStringExtra("com.mivorio.dev603083.app835057.extra.FILE");
				if (file != null && file.length() > 0) {
					if (file.equals(getCurrentUri())) {
						String status = intent.getStringExtra("com.mivorio.dev603083.app835057.extra.STATUS");
						if (status != null) {
							CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(status);
							updateStatus(cacheState);
							updateMenuItems();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Registered in onStart and unregistered and cleared in onStop.
	 */
	private AudioCacheServiceReceiver cacheReceiver;

    @Override
    public void onStart() {
        // Order matters here: the playlist and episode are loaded first, then the services are
        // bound, then the receivers are registered, and the seek bar is set up last.
        super.onStart();

        // The playlist is fetched here when onCreate had none, which is the usual case for a fresh
        // start.
        if (playlist == null)
        	playlist = Podcast33414_PlaylistManager.getCurrentPlaylist();
        
        // A restored trackIndex wins over the intent's TRACK_INDEX; the intent is used only when
        // no episode has been loaded yet.
        if (playlist != null) {
        	if (trackIndex != -1)
        		loadTrack(trackIndex);
        	else {
        	    Intent intent = getIntent();
        	    if (intent != null) {
	            	int currentTrack = intent.getIntExtra("TRACK_INDEX", -1);
	            	if (currentTrack != -1)
	            		loadTrack(currentTrack);
        	    }
        	}
        }

        // Read on every start, so a preference changed on the preferences screen takes effect when
        // this screen returns.
        playSource = PodcastPreferences.getDefaultPlayMode(this);

        //  bind to the AudioService to monitor the audio playback
        if (!audioBound && !audioBinding) {
        	audioBinding = true;
			Intent intent = new Intent("com.mivorio.dev603083.app835057.audio.action.START", null,
	                getApplicationContext(), AudioService.class);
	        intent.putExtra("com.mivorio.dev603083.app835057.extra.PLAYER_TYPE", 2);
            
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        //  bind to the AudioCacheService to monitor the download "cache"
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;

    		Intent audioCacheIntent = new Intent("com.mivorio.dev603083.app835057.AudioCache.action.START", null,
		        getApplicationContext(), AudioCacheService.class);
	        startService(audioCacheIntent);

            bindService(audioCacheIntent, cacheConnection, 
                Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && cacheService != null) {
	    	cacheService.setCurrentCache("audio_cache.dat");
	    	cacheService.loadAndMerge("Podcast33414_cache.dat");
		}

        //	if audio state is changing, update play/pause button per state changes
        if (audioReceiver == null) {
			final IntentFilter audioFilter = new IntentFilter("com.mivorio.dev603083.app835057.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev603083.app835057.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev603083.app835057.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev603083.app835057.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev603083.app835057.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			    broadcastManager.registerReceiver(audioReceiver, audioFilter);
        }
        
        //	if download state is changing, update download progress
        if (downloadReceiver == null) {
			final IntentFilter downloadFilter = new IntentFilter("com.mivorio.dev603083.app835057.FileDownloader.broadcast.DOWNLOADED");
			downloadFilter.addAction("com.mivorio.dev603083.app835057.FileDownloader.broadcast.PROGRESS");
			downloadFilter.addAction("com.mivorio.dev603083.app835057.FileDownloader.broadcast.CANCELLED");
			downloadFilter.addAction("com.mivorio.dev603083.app835057.FileDownloader.broadcast.ERROR");
			downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null)
			    broadcastManager.registerReceiver(downloadReceiver, downloadFilter);
        }
        
        //	if cache state is changing, update download progress
        if (cacheReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev603083.app835057.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev603083.app835057.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev603083.app835057.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev603083.app835057.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev603083.app835057.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev603083.app835057.AudioCache.broadcast.ERROR");
			filter.addAction("com.mivorio.dev603083.app835057.AudioCache.broadcast.LOADED");
			filter.addAction("com.mivorio.dev603083.app835057.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
			    broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        
    	// Runs before the connections arrive on a fresh start. With no audio service, setupSeekBar
    	// only finds the bar; the connection callback calls it again later.
    	setupSeekBar();
    }

    @Override
    public void onResume() {
		super.onResume();
	}

    /**
     * The new intent is stored, the playlist is refreshed from the manager when one exists, and
     * the requested episode is loaded. A missing TRACK_INDEX keeps the current episode.
     */
    @Override
    public void onNewIntent(Intent intent) {
    	if (intent != null) {
	    	this.setIntent(intent);	//	keep the new intent for later getIntent() calls
			Playlist comPlaylist = Podcast33414_PlaylistManager.getCurrentPlaylist();
			if (comPlaylist != null) playlist = comPlaylist;
			int trackIdx = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIdx != -1)
			    loadTrack(trackIdx);
    	}
    }

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
    public void onStop() {
	    super.onStop();

	    // The cache is saved first, while cacheService is still set.
	    AudioCacheService.requestSave(this, cacheService);

	    // Unbinds whenever a bind was requested, even one not yet connected, and then clears every
	    // flag so onStart can bind again.
	    if (audioBound || audioBinding) {
	        unbindService(audioConnection);
	        audioBound = false;
	        audioBinding = false;
	        audioService = null;
	    }

	    if (cacheBound || cacheBinding) {
	        unbindService(cacheConnection);
	        cacheBound = false;
	        cacheBinding = false;
	        cacheService = null;
	    }
	    
	    if (audioReceiver != null) {
		    broadcastManager.unregisterReceiver(audioReceiver);
		    audioReceiver = null;
	    }
	    
	    if (downloadReceiver != null) {
		    broadcastManager.unregisterReceiver(downloadReceiver);
		    downloadReceiver = null;
	    }

	    if (cacheReceiver != null) {
		    broadcastManager.unregisterReceiver(cacheReceiver);
		    cacheReceiver = null;
	    }
	    
	    // Dropped so the next start looks these views up again.
	    statusText = null;
	    seekBar = null;
    }
    
    @Override
    public void onDestroy() {
	    super.onDestroy();
    }

	@Override
	public void onBackPressed() {
	    // finish is called before the default back handling.
	    this.finish();
	    super.onBackPressed();
    }

    //	handle delayed load of ads
	@Override
    public void onDelayedAdLoad() {
    	super.onDelayedAdLoad();
    	LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    	AdHelper.loadAd(this, contentAdLayout);
    }

	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
	    super.onSaveInstanceState(savedInstanceState);

	    // Read back in onCreate from the same "Track" key.
	    savedInstanceState.putInt("Track", trackIndex);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Keeps references to the items whose visibility later changes with download and playback
     * state. When sharing is enabled, share is pinned to the toolbar with the share icon;
     * otherwise it is removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShareItem) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
		        if (shareItem != null) {
		        	shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			    	shareItem.setIcon(R.drawable.ic_share_black_24dp);
		        }
		    }
		}
		else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
    }
    
	/**
	 * Goto is visible when the service holds this playlist, the playlist has a current index, and
	 * that index differs from the one shown. For example, current index 4 while episode 1 is shown
	 * makes it visible.
	 */
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
	    		Playlist servicePlaylist = audioService.getPlaylist();
	    		boolean playingCurrent = playlist.isSameAs(servicePlaylist);
	    		int servicePlaylistIndex = playlist.getCurrentIndex();
	    		gotoTrackItem.setVisible(playingCurrent && servicePlaylistIndex != -1 &&
					servicePlaylistIndex != trackIndex);
			}
			else {
				gotoTrackItem.setVisible(false);
			}
		}
		
		// A remote item that is not kept as a downloaded file may be downloaded if its cache state
		// is not queued, downloading, downloaded or playing. Cancel is shown while it is queued or
		// downloading. Delete depends only on keepFile.
		if (downloadsEnabled && cacheService != null && playlist != null) {
			String currentUri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean canDownload = item != null && item.isRemote() && 
					!cacheService.getItem(currentUri).keepFile;
			if (downloadItem != null)
				downloadItem.setVisible(canDownload && canDownload(currentUri));
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(canDownload && isQueuedOrDownloading(currentUri));
			if (deleteItem != null)
				deleteItem.setVisible(cacheService.getItem(getCurrentUri()).keepFile);
		}
		else {
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}
		
    	return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
	    		return true;
	    		
            // Acts only when the service holds this playlist. The service seeks to 0 and the
            // cached position of the playlist's current item is zeroed. The visible bar is reset
            // only when the service is on this very episode.
            case R.id.rewind:
	    		if (isPlaylistActive()) {
	        		audioService.seekTo(0);

	        		if (cacheService != null && playlist != null) {
	        			AudioItem currentItem = playlist.getCurrentItem();
	        			if (currentItem != null) {
		        			cacheService.setPosition(currentItem.uri, 0);
	        			}
	        		}
	        		
	        		if (getSeekBar() != null && isTrackPlaying()) {
	        			seekBar.setProgress(0);
	        			setCurrentTime("0:00");
	        		}
	    		}
	    		return true;

            // Jumps this screen to the playlist's current episode, or explains why it cannot.
            case R.id.goto_current_track:
	    		if (playlist != null) {
	    			int servicePlaylistIndex = playlist.getCurrentIndex();
	    			if (servicePlaylistIndex != -1)
	    				loadTrack(servicePlaylistIndex);
	          		else
	    				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	    		}
	    		else {
	    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    		}
	    		return true;

            // Builds "title (artist, album, date) uri" from whichever fields are non-empty; the
            // parentheses appear only when at least one field is present. For example, title "Ep
            // 5" with only an album "Season 2" gives "Ep 5 (Season 2) " followed by the URI. A
            // date that DateParser cannot parse is left out. With no playlist, the activity title
            // is shared instead.
            case R.id.share:
	    		{
	        		String what = "";
	        		String listeningTo = getTitle().toString();
	        		if (playlist != null) {
	        			AudioItem track = playlist.getItem(trackIndex);
	        			if (track != null) {
	        				what = track.title;
	        				
		        			String artist = track.artist;
		        			String album = track.album;
		        			String pubDate = track.date;
		        			
                            boolean hasArtist = artist != null && artist.length() > 0;
                            boolean hasAlbum = album != null && album.length() > 0;
                            boolean hasDate = pubDate != null && pubDate.length() > 0;

		        			if (hasArtist || hasAlbum || hasDate) {
		        				what += " (";
		        				if (hasArtist) {
		        					what += artist;
		        					if (hasAlbum)
		        						what += ", " + album;
		        					if (hasDate) {
		        						Date date = DateParser.parse(pubDate);
		        						if (date != null) {
		        					        what += ", " + DateUtils.formatDateTime(this, date.getTime(), 
		        					        	DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		        						}
		        					}
		        				}
		        				else if (hasAlbum) {
		        					what += album;
		        					if (hasDate) {
		        						Date date = DateParser.parse(pubDate);
		        						if (date != null) {
		        					        what += ", " + DateUtils.formatDateTime(this, date.getTime(), 
		        					        	DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		        						}
		        					}
		        				}
		        				else if (hasDate) {
		        					Date date = DateParser.parse(pubDate);
		        					if (date != null) {
		        				        what += DateUtils.formatDateTime(this, date.getTime(), 
		        				        	DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		        					}
		        				}

			        			what += ")";
		        			}
		        			

		        			what += " ";
		        			what += track.uri;
	        			}
	        		}
	        		else {
	        			what = listeningTo;
	        		}
	        		
	        		String shareText = getString(R.string.listening_to, what);
	    		    Intent shareIntent = new Intent(Intent.ACTION_SEND);
	                shareIntent.setType("text/plain");
	    		    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
	    		    startActivity(shareIntent);
	    		}
	    		return true;

            // Uses the bound service directly. When it is not bound, a DOWNLOAD intent with
            // AUTOPLAY false is started instead.
            case R.id.download:
            	if (cacheService != null) {
            		cacheService.downloadFile(getCurrentUri(), false);
            	}
            	else {
        			Intent downloadIntent = new Intent("com.mivorio.dev603083.app835057.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev603083.app835057.extra.FROM_URI", getCurrentUri());
					downloadIntent.putExtra("com.mivorio.dev603083.app835057.extra.AUTOPLAY", false);
        			startService(downloadIntent);
            	}
            	return true;

            // Like download: a direct call when bound, otherwise a DELETE intent to the cache
            // service.
            case R.id.delete:
            	if (cacheService != null) {
            		cacheService.deleteCachedFile(getCurrentUri());
            	}
            	else {
        			Intent deleteIntent = new Intent("com.mivorio.dev603083.app835057.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev603083.app835057.extra.FROM_URI", getCurrentUri());
        			startService(deleteIntent);
            	}
            	return true;
            	
            // Cancelling needs the bound service; without it the item does nothing.
            case R.id.cancel_download:
            	if (cacheService != null) {
            		cacheService.cancelDownload(getCurrentUri());
            	}
            	return true;

            // The STOP intent is sent only when the service holds this playlist.
            case R.id.stop:
	    		if (isPlaylistActive()) {
	    			Intent stopIntent = new Intent("com.mivorio.dev603083.app835057.audio.action.STOP", null,
			                getApplicationContext(), AudioService.class);
	    	        startService(stopIntent);
	    		}
	    		return true;
            	
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    /**
     * Skips ids already in the menu, so repeated calls for the same action add it once.
     */
    private static void addContextItem(ContextMenu menu, int id, int title) {
        if (menu.findItem(id) == null) menu.add(0, id, 0, title);
    }

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
    
		// Beyond the header, items are added only when both the cache service and the playlist are
		// available.
		if (menu==null) return;
	    
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService != null && playlist != null) {
        	AudioItem item = playlist.getItem(trackIndex);
            boolean canDownload = item != null && item.isRemote() && 
    					!cacheService.getItem(getCurrentUri()).keepFile;
        	if (canDownload) {
            	if (downloadsEnabled && canDownload(getCurrentUri())) {
		    		addContextItem(menu, Podcast33414.CMENU_GROUP_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
		    		addContextItem(menu, Podcast33414.CMENU_GROUP_DOWNLOAD, R.string.audio_context_menu_download);
            	}
            	
	    		if (isQueuedOrDownloading(getCurrentUri())) {
		    		addContextItem(menu, Podcast33414.CMENU_GROUP_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}

	    		// Stream is offered only when the episode is not already streaming, downloading,
	    		// downloaded, playing or paused.
	    		CacheItem.CacheState state = getCacheStatus(getCurrentUri());
	    		if (state != CacheItem.CacheState.STREAMING &&
	    				state != CacheItem.CacheState.DOWNLOADING &&
	    				state != CacheItem.CacheState.DOWNLOADED &&
	    				state != CacheItem.CacheState.PLAYING &&
	    				state != CacheItem.CacheState.PAUSED) {
		    		addContextItem(menu, Podcast33414.CMENU_GROUP_STREAM, R.string.audio_context_menu_stream);
	    		}

	    		if (isTrackPlaying() && audioService.isPlaying())
	    			addContextItem(menu, Podcast33414.CMENU_GROUP_PAUSE, R.string.audio_context_menu_pause);
	    		if (isTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
	    			addContextItem(menu, Podcast33414.CMENU_GROUP_STOP, R.string.audio_context_menu_stop);
	    	}
	    	else if (audioService != null) {
	    		if (!isTrackPlaying() || !audioService.isPlaying())
	    			addContextItem(menu, Podcast33414.CMENU_GROUP_PLAY, R.string.audio_context_menu_play);
	    		if (isTrackPlaying() && audioService.isPlaying())
	    			addContextItem(menu, Podcast33414.CMENU_GROUP_PAUSE, R.string.audio_context_menu_pause);
	    		if (isTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
	    			addContextItem(menu, Podcast33414.CMENU_GROUP_STOP, R.string.audio_context_menu_stop);
	    	}
	    	else if (!isTrackPlaying() || !audioService.isPlaying()) {
	    		addContextItem(menu, Podcast33414.CMENU_GROUP_PLAY, R.string.audio_context_menu_play);
	    	}

			// Rewind is offered once the bar has moved past 0, and delete only for a file kept in
			// the cache.
			if (seekBar != null && seekBar.getProgress() > 0) {
	    		addContextItem(menu, Podcast33414.CMENU_GROUP_REWIND, R.string.audio_context_menu_rewind);
			}
			if (cacheService.getItem(getCurrentUri()).keepFile) {
	    		addContextItem(menu, Podcast33414.CMENU_GROUP_DELETE_FROM_CACHE, R.string.audio_context_menu_delete);
			}
        }
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Downloads and then plays. The PendingIntent built by Podcast33414 is handed to the
            // cache service, or passed as AUTOPLAY_INTENT when the service is unbound. Each
            // request gets its own code from RequestCodes.next().
            case Podcast33414.CMENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
            		AudioItem audioItem = playlist.getItem(trackIndex);
                	if (audioItem != null) {
                    	int requestID = RequestCodes.next();
            			final PendingIntent audioIntent = Podcast33414.buildPlayPendingIntent(this, playlist, trackIndex,
            					audioItem.title, requestID);
                		
                		if (cacheService != null) {
                			cacheService.downloadFileWithOptions(getCurrentUri(), false, true, audioIntent);
                		}
                		else {
                			Intent intent = new Intent("com.mivorio.dev603083.app835057.AudioCache.action.DOWNLOAD", null,
        							getApplicationContext(), AudioCacheService.class);
        					intent.putExtra("com.mivorio.dev603083.app835057.extra.FROM_URI", getCurrentUri());
        					intent.putExtra("com.mivorio.dev603083.app835057.extra.AUTOPLAY", true);
        					intent.putExtra("com.mivorio.dev603083.app835057.extra.AUTOPLAY_INTENT", audioIntent);
                			startService(intent);
                		}
	                	
	                	getActivityTitleForAnalytics();
                	}
                }
	    		return true;

            // Download only, with no autoplay, by the same direct-or-intent route as the options
            // menu.
            case Podcast33414.CMENU_GROUP_DOWNLOAD:
            	if (cacheService != null) {
            		cacheService.downloadFile(getCurrentUri(), false);
            	}
            	else {
        			Intent intent = new Intent("com.mivorio.dev603083.app835057.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev603083.app835057.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.mivorio.dev603083.app835057.extra.AUTOPLAY", false);
        			startService(intent);
            	}
            	return true;

            case Podcast33414.CMENU_GROUP_DELETE_FROM_CACHE:
            	if (cacheService != null) {
            		cacheService.deleteCachedFile(getCurrentUri());
            	}
            	else {
        			Intent intent = new Intent("com.mivorio.dev603083.app835057.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev603083.app835057.extra.FROM_URI", getCurrentUri());
        			startService(intent);
            	}
            	return true;

            case Podcast33414.CMENU_GROUP_CANCEL_DOWNLOAD:
        		if (cacheService != null) {
            		cacheService.cancelDownload(getCurrentUri());
        		}
        	    return true;

            // Play follows the preferred playSource, while stream forces PlayMode.STREAM.
            case Podcast33414.CMENU_GROUP_PLAY:
                playEpisode(playSource);
	        	getActivityTitleForAnalytics();
                return true;
	
	        case Podcast33414.CMENU_GROUP_STREAM:
	            playEpisode(PlayMode.STREAM);
	        	getActivityTitleForAnalytics();
	            return true;
	
            // Pausing is ignored unless the service is on this episode.
            case Podcast33414.CMENU_GROUP_PAUSE:
	        	if (isTrackPlaying())
		            pausePlayback();
	    		return true;
	    		
            // Same steps as the options-menu rewind.
            case Podcast33414.CMENU_GROUP_REWIND:
	    		if (isPlaylistActive()) {
	        		audioService.seekTo(0);

	        		if (cacheService != null && playlist != null) {
	        			AudioItem currentItem = playlist.getCurrentItem();
	        			if (currentItem != null) {
		        			cacheService.setPosition(currentItem.uri, 0);
	        			}
	        		}
	        		
	        		if (getSeekBar() != null && isTrackPlaying()) {
	        			seekBar.setProgress(0);
	        			setCurrentTime("0:00");
	        		}
	    		}
	    		return true;

            case Podcast33414.CMENU_GROUP_STOP:
	    		if (isPlaylistActive()) {
	    			Intent intent = new Intent("com.mivorio.dev603083.app835057.audio.action.STOP", null,
			                getApplicationContext(), AudioService.class);
	    	        startService(intent);
	    		}
	    		return true;
        }
        
        return super.onContextItemSelected(item);
	}

	/**
	 * Looks the bar up only once and reuses it until onStop clears it.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);

		return seekBar;
	}

	/**
	 * True when the service holds a playlist equal to this one; the track may differ.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null &&
			playlist.isSameAs(audioService.getPlaylist());
	}
	
	/**
	 * Compares the playlist's own current index with the episode shown; no service is needed.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}
	
	
	/**
	 * True when the service holds this playlist and its current track index is the one shown.
	 */
	private boolean isTrackPlaying() {
		return audioService != null && playlist != null &&
			playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex;
	}
	
	/**
	 * Without a cache service nothing counts as downloadable. Example: a CANCELLED or ERROR state
	 * allows a new download, while QUEUED does not.
	 */
	private boolean canDownload(String uri) {
		if (cacheService == null)
			return false;
		
		CacheItem.CacheState state = cacheService.getStatus(uri);
		return state != CacheItem.CacheState.QUEUED &&
				state != CacheItem.CacheState.DOWNLOADING && 
				state != CacheItem.CacheState.DOWNLOADED &&
				state != CacheItem.CacheState.PLAYING;
	}

	private boolean isDownloading(String uri) {
		if (cacheService == null)
			return false;
		
		CacheItem.CacheState state = cacheService.getStatus(uri);
		return state == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Used for the cancel items; the options menu and context menu allow cancelling while queued
	 * as well as while downloading.
	 */
	private boolean isQueuedOrDownloading(String uri) {
		if (cacheService == null)
			return false;
		
		CacheItem.CacheState state = cacheService.getStatus(uri);
		return state == CacheItem.CacheState.QUEUED ||
				state == CacheItem.CacheState.DOWNLOADING;
	}

	/**
	 * Marks the cache PAUSED first, then asks the service to pause, and only when the service is
	 * on this playlist and episode.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null && 
				playlist.isSameAs(audioService.getPlaylist()) && 
					audioService.currentTrackIndex == trackIndex) {
        	if (cacheService != null) 
        		cacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
	    	Intent intent = new Intent("com.mivorio.dev603083.app835057.audio.action.PAUSE", null, 
		        getApplicationContext(), AudioService.class);
	        startService(intent);
	    }
	}

	/**
	 * Returns 0 when there is no bar, so playback then starts from the beginning.
	 */
	private int getSeekProgress() {
    	if (getSeekBar() != null)
    		return seekBar.getProgress();
    	return 0;
	}

    /**
     * Starts the shown episode. Local files and resources play directly. A remote, non-live item
     * plays from its kept file, streams in STREAM mode, or otherwise is downloaded with autoplay.
     * Each play intent passes the seek-bar position as SEEK_TO and saves it as the cache position.
     * Without a cache service a remote item only produces a toast.
     */
    private void playEpisode(PlayMode playMode) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
			    // The service gets this playlist before the PLAY intent, so TRACK_INDEX refers to
			    // this list.
			    audioService.setPlaylist(playlist);
			    //  2 identifies the podcast player type
                audioService.playerType = 2;

			    audioService.setActive(true);
			}

    	    final AudioItem audioItem = playlist.getItem(trackIndex);
    	    if (audioItem != null) {
    	    	if (audioItem.isLocalFile() || audioItem.isResource()) {
					Intent intent = new Intent("com.mivorio.dev603083.app835057.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev603083.app835057.extra.TRACK_INDEX", trackIndex);
			        intent.putExtra("com.mivorio.dev603083.app835057.extra.PLAYER_TYPE", 2);

			        // The seek bar is in milliseconds, so this is the resume point passed as
			        // SEEK_TO. The same value is saved as the item's cache position.
			        int savedPosition = getSeekProgress();
			        intent.putExtra("com.mivorio.dev603083.app835057.extra.SEEK_TO", savedPosition);
			        if (cacheService != null)
			            cacheService.setPosition(audioItem.uri, savedPosition);

			        updateStatus(CacheItem.CacheState.PLAYING);
					startAudioService(intent);
    	    	}
				else if (!audioItem.isLiveStream() && audioItem.isRemote()) {
		    		if (cacheService != null) {
		    			if (cacheService.getItem(audioItem.uri).keepFile) {
							Intent intent = new Intent("com.mivorio.dev603083.app835057.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev603083.app835057.extra.TRACK_INDEX", trackIndex);
					        intent.putExtra("com.mivorio.dev603083.app835057.extra.PLAYER_TYPE", 2);

					        int savedPosition = getSeekProgress();
					        intent.putExtra("com.mivorio.dev603083.app835057.extra.SEEK_TO", savedPosition);
					        cacheService.setPosition(audioItem.uri, savedPosition);
							// The label shows STREAMING when the service is already streaming this
							// URI, and PLAYING otherwise.
							if (audioService != null && audioService.getCurrentItem() != null && isCurrentUri(audioService.getCurrentItem().uri) && audioService.isStreaming())
								updateStatus(CacheItem.CacheState.STREAMING);
							else
								updateStatus(CacheItem.CacheState.PLAYING);
							startAudioService(intent);
		    			}
		    			else if (playMode == PlayMode.STREAM) {
							Intent intent = new Intent("com.mivorio.dev603083.app835057.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
							intent.putExtra("com.mivorio.dev603083.app835057.extra.TRACK_INDEX", trackIndex);
					        intent.putExtra("com.mivorio.dev603083.app835057.extra.PLAYER_TYPE", 2);
					        
					        int savedPosition = getSeekProgress();
					        intent.putExtra("com.mivorio.dev603083.app835057.extra.SEEK_TO", savedPosition);
					        cacheService.setPosition(audioItem.uri, savedPosition);
					        
					        // The label shows PLAYING when the service is already playing this URI
					        // from the cache, and STREAMING otherwise.
					        if (audioService != null && audioService.getCurrentItem() != null && isCurrentUri(audioService.getCurrentItem().uri) && 
					        		audioService.isPlayingFromCache())
						        updateStatus(CacheItem.CacheState.PLAYING);
					        else
						        updateStatus(CacheItem.CacheState.STREAMING);
							startAudioService(intent);
		    			}
		    			else {
		    				//	otherwise download the episode
		    				if (canDownload(audioItem.uri)) {
			    				String uri = audioItem.uri;
					            boolean requestedDownload = false;
			    				if (uri != null && uri.length() > 0) {
			    					if (ConnectivityUtils.isExternalStorageAvailable()) {
							        	//	remember the position and start the download
				    					int savedPosition = getSeekProgress();
				    	    	        cacheService.setPosition(audioItem.uri, savedPosition);
		    	    	        
		    							requestedDownload = cacheService.downloadFileWithOptions(uri, false, true,
		    									Podcast33414.buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, RequestCodes.next()));
		    							if (!requestedDownload) {
		    					            Toast.makeText(this, 
		    					            	R.string.error_unable_to_start_download, 
		    					            	Toast.LENGTH_LONG).show();
		    							}
			    					}
			    					else {
			  			            	Toast.makeText(this, 
			  			                    R.string.error_external_storage_not_available, 
			  			                Toast.LENGTH_LONG).show();
			    					}
			    				}
		    				}
		    			}
		    		}
		    		else {
    			        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
		    		}
    			}
    		}
		}
	}

    /**
     * Returns "" when there is no playlist or no item at trackIndex. Every URI comparison treats
     * that as no match.
     */
    private String getCurrentUri() {
    	String result = "";
		if (playlist != null) {
	    	AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem!=null)
				result = audioItem.uri;
	    }

		return result;
	}

	/**
	 * Null and empty URIs never match, even against an empty current URI.
	 */
	private boolean isCurrentUri(String uri) {
		return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
	}
	
	/**
	 * STOPPED and READY clear the text, and any other state shows its label.
	 */
	private void updateStatus(CacheItem.CacheState status) {
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);

		if (statusText != null) {
			if (status == CacheItem.CacheState.STOPPED
					|| status == CacheItem.CacheState.READY) {
				statusText.setText("");
			}
			else {
				statusText.setText(status.getLabel(this));
			}
		}
    }

	/**
	 * Returns NONE while the cache service is unbound.
	 */
	private CacheItem.CacheState getCacheStatus(String fileName) {
		if (cacheService != null)
			return cacheService.getStatus(fileName);
		else return CacheItem.CacheState.NONE;
	}

	private void setStatusMessage(String message) {
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		
		if (statusText != null) {
			statusText.setText(message);
		}
	}
	
	/**
	 * Looked up once, then hidden with GONE.
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);

		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * Follows the file downloader's broadcasts for the current URI. With a known total, PROGRESS
	 * shows "x of y" and moves the progress bar; both counts go through
	 * TimeFormatter.toProgressValue so they fit the bar's int range. The bar stays visible while
	 * progress is below its maximum. An unknown total of 0 shows only the downloaded byte count.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev603083.app835057.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev603083.app835057.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
	    				long downloadByteCount = intent.getLongExtra(
	    						"com.mivorio.dev603083.app835057.extra.PROGRESS_BYTES", 0);
	    				long totalByteCount = intent.getLongExtra(
	    						"com.mivorio.dev603083.app835057.extra.TOTAL_BYTES", 0);
	    				if (totalByteCount > 0) {
					    	setStatusMessage(TimeFormatter.formatBytesOf(context, downloadByteCount, 
					    		totalByteCount, context.getString(R.string.downloading_x_of_y_bytesize)));
	    					int progress = TimeFormatter.toProgressValue(downloadByteCount);
	    					int maxProgress = TimeFormatter.toProgressValue(totalByteCount);
	    					if (downloadProgress == null)
		    					downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
	    					if (downloadProgress != null) {
		    					downloadProgress.setMax(maxProgress);
				    			downloadProgress.setProgress(progress);
				    			downloadProgress.setVisibility(progress < maxProgress ? View.VISIBLE : View.GONE);
	    					}
	    				}
	    				else {
					    	setStatusMessage(TimeFormatter.formatBytes(context, downloadByteCount, 
					    		context.getString(R.string.downloading_x_bytesize)));
	    				}

	    				updateMenuItems();
	    			}
				}
			}
			else if ("com.mivorio.dev603083.app835057.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// Cancel and error both hide the bar and refresh the menu. An error shows its
				// message when present and the ERROR label otherwise.
				String fromUri = intent.getStringExtra("com.mivorio.dev603083.app835057.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						updateStatus(CacheItem.CacheState.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
			else if ("com.mivorio.dev603083.app835057.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.mivorio.dev603083.app835057.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentUri())) {
						String message = intent.getStringExtra("com.mivorio.dev603083.app835057.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0)
					    	setStatusMessage(context.getString(R.string.error_message, message));
						else
							updateStatus(CacheItem.CacheState.ERROR);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}
	
	/**
	 * Returns the cache's state unless it is NONE or the cache is unbound, and the fallback
	 * otherwise. For example, a cache state of DOWNLOADED with fallback PLAYING returns
	 * DOWNLOADED.
	 */
	private CacheItem.CacheState getCacheStatusOr(String fileName, CacheItem.CacheState status) {
		CacheItem.CacheState cacheStatus = CacheItem.CacheState.NONE;
		if (cacheService != null) {
			cacheStatus = cacheService.getStatus(fileName);
		}
		if (cacheStatus != CacheItem.CacheState.NONE) {
			return cacheStatus;
		}
		else {
			return status;
		}
	}

	/**
	 * Shows the episode at currentTrack. An index with no item leaves everything unchanged. It
	 * sets trackIndex, fills title, position, date and description, then syncs the cache status,
	 * saved position, duration, menus and playback controls, in that order.
	 */
	private void loadTrack(int currentTrack) {
		if (playlist != null) { 
	    	AudioItem audioItem = playlist.getItem(currentTrack);
	    	if (audioItem != null) {
	        	this.trackIndex = currentTrack;
	        	
	        	String title = audioItem.title;
	        	String description = audioItem.description;
    			String date = "";
            	
            	String artist = "";
	            
	            // A parsable date is shown relative to now, such as "3 days ago", and an
	            // unparsable one is shown as its raw text.
	            if (audioItem.date != null && audioItem.date.length() > 0) {
	        		Date result = DateParser.parse(audioItem.date);
	        		
	        		Date today = new Date();
	        		
	                if (result != null)
	                	date = DateUtils.getRelativeTimeSpanString(result.getTime(), today.getTime(),
	                		DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
	                else
	                	date = audioItem.date;
	            }
                
                TextView tv;

                tv = (TextView)findViewById(R.id.title_text);
                if (tv!=null) tv.setText(title);

                tv = (TextView)findViewById(R.id.track_text);
                if (trackIndex!=-1 && playlist != null) {
	                // Counts from 1 for display: index 0 of a 12-item list reads as 1 of 12.
	                String trackXofY = this.getString(R.string.x_of_y, trackIndex+1, playlist.size());
                	if (tv!=null) {
	                	tv.setText(trackXofY);
	                	tv.setVisibility(View.VISIBLE);
                	}
				}
				else {
                	if (tv!=null) tv.setVisibility(View.GONE);
				}

                tv = (TextView)findViewById(R.id.date_text);
                if (date!=null && date.length() > 0) {
                	if (tv!=null) {
	                	tv.setText(date);
	                	tv.setVisibility(View.VISIBLE);
                	}
              	}
                else {
                	if (tv!=null) tv.setVisibility(View.GONE);
                }
                
                tv = (TextView)findViewById(R.id.description_text);
                if (tv!=null) {
                	if (description != null) {
                		tv.setText(description);
                	}
                	else {
                		//	if no description, show a placeholder text
                		String text = this.getString(R.string.no_description);
                		tv.setText(text);
                	}
                }
                
        	    TextView artistHeading = (TextView)findViewById(R.id.artist_heading);

        	    View artistLine = findViewById(R.id.artist_line);

        	    TextView artistText = (TextView)findViewById(R.id.artist_text);
        	    
        	    if (artist.length() > 0) {
        	    	if (artistHeading!=null) artistHeading.setVisibility(View.VISIBLE);
        	    	if (artistLine!=null) artistLine.setVisibility(View.VISIBLE);
        	    	if (artistText!=null) {
        	    		artistText.setText(artist);
        	    		artistText.setVisibility(View.VISIBLE);
        	    	}
        	    }
        	    else {
        	    	if (artistHeading!=null) artistHeading.setVisibility(View.GONE);
        	    	if (artistLine!=null) artistLine.setVisibility(View.GONE);
        	    	if (artistText!=null) artistText.setVisibility(View.GONE);
        	    }

    	    	updateStatusFromCache(audioItem.uri);
    	    	
    	    	// The progress bar is hidden unless this episode is downloading right now.
    	    	if (getCacheStatus(audioItem.uri) != CacheItem.CacheState.DOWNLOADING) 
    	    		hideDownloadProgress();
    	    	
    	    	restoreCachedProgress(audioItem.uri);

    	    	// duration is in seconds and the bar works in milliseconds: 1800 s gives a maximum
    	    	// of 1,800,000.
    	    	if (audioItem.duration > 0) {
			    	setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));
	
					if (getSeekBar() != null) {
				    	seekBar.setMax(audioItem.duration * 1000);
					}
    	    	}

    	    	// Runs after the view update, so the menus and controls see the new trackIndex.
    	    	updateGotoTrackItem();
    	    	updateMenuItems();
    	    	syncPlaybackState();
            	
                getActivityTitleForAnalytics();
	    	}
		}
	}

	/**
	 * Invalidates the options menu only when the visibility really changes, which avoids redundant
	 * menu rebuilds on every broadcast.
	 */
	private void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
	    	boolean visible = gotoTrackItem.isVisible();
	    	boolean updateVisible = 
	    		audioService != null && 
	    		trackIndex != -1 && 
	    		isPlaylistActive() && 
	    		!isCurrentTrack();
	    	if (visible!=updateVisible) {
				gotoTrackItem.setVisible(updateVisible);
            	supportInvalidateOptionsMenu();
	    	}
    	}
	}

	/**
	 * Recomputes the three download items and invalidates the menu once if any visibility changed.
	 * Here cancel appears only while DOWNLOADING, and delete also requires a remote, not-kept
	 * item. With no cache service or playlist, all three are hidden.
	 */
	private void updateMenuItems() {
		boolean optionsMenuChanged = false;

		if (cacheService != null && playlist != null) {
			String currentUri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean canDownload = item != null && item.isRemote() && 
					!cacheService.getItem(currentUri).keepFile;

			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean updateValue = canDownload && canDownload(currentUri);
				if (visible != updateValue) {
					downloadItem.setVisible(updateValue);
					optionsMenuChanged = true;
				}
			}
		
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				boolean updateValue = canDownload && isDownloading(currentUri);
				if (visible != updateValue) {
					cancelDownloadItem.setVisible(updateValue);
					optionsMenuChanged = true;
				}
			}
			
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean updateValue = canDownload && cacheService.getItem(getCurrentUri()).keepFile;
				if (visible != updateValue) {
					deleteItem.setVisible(updateValue);
					optionsMenuChanged = true;
				}
			}
		}
		else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				optionsMenuChanged = true;
			}
		
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				optionsMenuChanged = true;
			}
			
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				optionsMenuChanged = true;
			}
		}
		
		if (optionsMenuChanged) {
			supportInvalidateOptionsMenu();
		}
	}

	//	bring the controls in line with the audio service's current playback state
	private void syncPlaybackState() {
	    // Reads the service's state directly and applies the same control changes as a
	    // STATE_CHANGED broadcast. It does not check whether the service is on this episode.
	    if (audioService != null) {
			showPlayButton(audioService.isPlaying());

	    	AudioService.PlaybackState state = audioService.getState();
	    	if (state == AudioService.PlaybackState.Playing) {
	    		setupSeekBar();
	            stopBlink();
				updateStatus(getCacheStatusOr(getCurrentUri(), CacheItem.CacheState.PLAYING));
	        }
	        else if (state == AudioService.PlaybackState.Paused) {
	    		startBlink();
				updateStatus(CacheItem.CacheState.PAUSED);
	    	}
	    	else if (state == AudioService.PlaybackState.Stopped) {
	    		resetProgress();
	    		stopBlink();
				updateStatus(getCacheStatusOr(getCurrentUri(), CacheItem.CacheState.STOPPED));
	    	}
	    	else if (state == AudioService.PlaybackState.Preparing) {
	    		stopBlink();
	    		if (playlist != null) {
	    			AudioItem audioItem = playlist.getItem(trackIndex);
		            boolean canDownload = audioItem != null && audioItem.isRemote() && 
		    					(cacheService == null || !cacheService.getItem(audioItem.uri).keepFile);
		    		if (canDownload)
		    			setStatusMessage(getString(R.string.buffering));
	    		}
	    	}
	    }
	 }

	/**
	 * Does nothing while the cache is unbound.
	 */
	private void updateStatusFromCache(String fileName) {
		if (cacheService != null) {
	    	updateStatus(cacheService.getStatus(fileName));
	    }
	}

	/**
	 * Only a positive saved position moves the bar, so 0 or a missing position leaves it
	 * unchanged.
	 */
	private void restoreCachedProgress(String fileName) {
		if (cacheService != null) {
    		int msec = cacheService.getPosition(fileName);
    		if (msec > 0 && getSeekBar() != null) {
    			seekBar.setProgress(msec);
        		setCurrentTime(TimeFormatter.formatMillis(msec));
    		}
    	}
	}
	
	/**
	 * Puts the bar at 0 and the current time at "0:00".
	 */
	private void resetProgress() {
		if (seekBar==null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		if (seekBar!=null)
			seekBar.setProgress(0);
		
		setCurrentTime("0:00");
	}
	
	private void setupSeekBar() {
	    // Looked up afresh on each call; the rest needs both the bar and the audio service.
	    seekBar = (SeekBar)findViewById(R.id.seekbar);

	    if (seekBar != null && audioService != null) {
    		boolean playingCurrent = false;

    		if (playlist != null) {
    			Playlist servicePlaylist = audioService.getPlaylist();
    			playingCurrent = playlist.isSameAs(servicePlaylist);
    		}
    		
    		// When the service is prepared on this playlist and episode, the bar takes the
    		// service's duration in milliseconds and its live position, and the updater starts if
    		// playing. Otherwise it shows the cached resume position, or 0 when there is none.
    		if (audioService.isPrepared() && (playingCurrent && audioService.currentTrackIndex == trackIndex)) {
                seekBar.setMax(audioService.getDuration());
                
	        	int currentPosition = audioService.getCurrentPosition();
	        	if (currentPosition > 0) {
	        		seekBar.setProgress(currentPosition);
	        		setCurrentTime(TimeFormatter.formatMillis(currentPosition));
	        	}
	        	else {
	        		seekBar.setProgress(0);
	        		setCurrentTime("0:00");
	        	}
	        	
	        	int totalDuration = audioService.getDuration();
	        	if (totalDuration > 0)
	    			setTotalTime(TimeFormatter.formatMillis(totalDuration));
	        	else
	    			setTotalTime("0:00");
	        	
    			if (audioService.isPlaying())
    				seekBar.postDelayed(progressUpdater, 1000);
            }
	        else {
	        	AudioItem audioItem = null;
	        	if (playlist != null)
	        		audioItem = playlist.getItem(trackIndex);

	        	if (cacheService != null && audioItem != null) {
	        		int savedPosition = cacheService.getPosition(audioItem.uri);
	        		if (savedPosition > 0) {
	        			seekBar.setProgress(savedPosition);
	            		setCurrentTime(TimeFormatter.formatMillis(savedPosition));
	        		}
	        		else {
	        			seekBar.setProgress(0);
	            		setCurrentTime("0:00");
	        		}
	        	}
	        	else {
	    	        seekBar.setProgress(0);
	        	}
	        }
	        
	        // Only changes made by the user are handled. The service seeks only when it is on this
	        // track. The chosen position is always saved as cache position, so the next play
	        // starts there.
	        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		        @Override
		        public final void onStopTrackingTouch(SeekBar seekBar) {
		        }
		        
		        @Override
		        public final void onProgressChanged(SeekBar seekBar, int progress, 
		        	boolean fromUser) {
		        	if (fromUser && audioService != null) {
		            	boolean playingCurrent = false;
	
		            	if (playlist != null) {
				    		Playlist servicePlaylist = audioService.getPlaylist();
				    		playingCurrent = playlist.isSameAs(servicePlaylist);
		            	}
		            	
		            	if (playingCurrent && audioService.currentTrackIndex == trackIndex) {
		    	    	    audioService.seekTo(progress);
		            	}

		                setCurrentTime(TimeFormatter.formatMillis(progress));
			    		if (cacheService != null)
			    			cacheService.setPosition(getCurrentUri(), progress);
		        	}
		        }
		        @Override
		        public final void onStartTrackingTouch(SeekBar seekBar) {
		        }
	        });

	    	// The pause button shows only when the service is playing this playlist at this
	    	// episode.
	    	boolean playing = audioService.isPlaying();

        	if (!playing || !playingCurrent) {
        		playing = false;
        	}
        	else {
        		playing = audioService.currentTrackIndex == trackIndex;
        	}

	        showPlayButton(playing);
	    }
	}
	
	/**
	 * Exactly one of play and pause is visible, and buttonsView gets the listener that matches.
	 */
	private void showPlayButton(boolean playing) {
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
	    if (buttonsView != null) buttonsView.setOnClickListener(playing ? pauseListener : playListener);
        if (playButton != null) playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton != null) pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Looked up once and then reused.
	 */
	private void setTotalTime(String time) {
		if (totalTimeText == null)
			totalTimeText = (TextView)findViewById(R.id.time_total);
		
		if (totalTimeText != null)
			totalTimeText.setText(time);
	}

	/**
	 * Also the view the blinker toggles.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeText == null)
			currentTimeText = (TextView)findViewById(R.id.time_current);
		
		if (currentTimeText != null)
			currentTimeText.setText(time);
	}

	/**
	 * Starts the service so playback runs on its own. When not yet bound, it binds and the
	 * connection sets up the bar; when already bound, no new callback arrives, so the bar is
	 * refreshed here.
	 */
	private void startAudioService(Intent intent) {
        startService(intent);
        
        if (!audioBound) {
        	audioBinding = true;
        	bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else setupSeekBar();
	}

	/**
	 * Safe to call repeatedly.
	 */
	private void startBlink() {
		if (blinker != null)
			blinker.start();
	}

	/**
	 * Stopping also forces the time visible, so a blink never leaves it hidden. Nothing happens
	 * before the time view has been found.
	 */
	private void stopBlink() {
		if (blinker != null) {
			if (currentTimeText != null) {
				blinker.stop();
				currentTimeText.setVisibility(View.VISIBLE);
			}
		}
	}
}
