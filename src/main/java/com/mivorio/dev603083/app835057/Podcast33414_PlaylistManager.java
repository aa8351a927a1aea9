/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a LocalBroadcastManager broadcast. Callers send an action intent.
 * onHandleIntent dispatches on that action, while onStartCommand runs on the main thread and
 * catches a cancel intent before it is queued, so it can reach the running job through the
 * volatile cancelled, loader and expander fields. Each phase change goes through setStatus, which
 * also commits the status to SharedPreferences so the static helpers such as isLoadingOrExpanding
 * can read it from other components. A successful load or expand replaces the static
 * currentPlaylist, which expand and save then read as their input, so these need an earlier load
 * or a call to setCurrentPlaylist.
 */
package com.mivorio.dev603083.app835057;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands or saves a playlist in the background
 */
public class Podcast33414_PlaylistManager extends IntentService
    {
    /**
     * Prefix shared by the request actions and the broadcast actions; getActionPrefix hands it out
     * so receivers can match either kind.
     */
    private static final String ACTION = "com.mivorio.dev603083.app835057.Podcast33414.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION + "action.CANCEL";

    /**
     * Extra keys lack the Podcast33414 segment that ACTION has, so they cannot be built from
     * getActionPrefix and must be used through these constants.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev603083.app835057.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev603083.app835057.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev603083.app835057.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev603083.app835057.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev603083.app835057.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev603083.app835057.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * A long in milliseconds; loadPlaylist only checks staleness when this is greater than 0.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev603083.app835057.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.mivorio.dev603083.app835057.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev603083.app835057.PlaylistManager.extra.PLAYLIST_ID";

    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = ACTION + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = ACTION + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = ACTION + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = ACTION + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ACTION_ERROR = ACTION + "broadcast.ERROR";

    /**
     * Preferences file that holds only PREF_STATUS; readStatus opens the same name so other
     * components see what setStatus wrote.
     */
    private static final String PREFERENCES = "com.mivorio.dev603083.app835057.Podcast33414.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread by setStatus and read on the main thread in onDestroy, hence
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the current load, or of the current save once savePlaylist runs, so the
     * main thread can flag it as cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Only ever set to true here, so after a cancel, each later load or expand handled by the same
     * service instance reports cancellation.
     */
    private volatile boolean cancelled;

    // The Playlist that was most recently loaded or expanded OK
    private static Playlist currentPlaylist;


    public Podcast33414_PlaylistManager()
        {
        // Name given to the IntentService worker thread.
        super("Podcast33414_PlaylistManager");
        }


    /**
     * Lets other code supply the playlist that a later expand or save will use.
     */
    static void setCurrentPlaylist(Playlist playlist)
        {
        currentPlaylist = playlist;
        }

    static Playlist getCurrentPlaylist()
        {
        return currentPlaylist;
        }

    @Override
    public void onCreate()
        {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast path uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        }

    @Override
    public void onDestroy()
        {
        // Cancel any active loading process, unless saving.
        if (status != PlaylistStatus.SAVING)
            {
            // The SAVING check above keeps this from flagging the loader that savePlaylist uses
            // for writing, so a save in progress is not cut off.
            if (loader != null && (loader.isPending() || loader.isRunning()))
                {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }

        // Stop the expander, if any
        if (expander != null && (expander.isPending() || expander.isRunning()))
            {
            // Runs whatever the status, including during a save.
            expander.cancel();
            }

        super.onDestroy();
        }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
        {
        // Intercept cancellation requests
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
            {
            // onHandleIntent runs queued intents one after another, so a cancel handled there
            // would wait behind the job it should stop; here it takes effect at once.
            cancelled = true;

            // Cancel the loading operation, if any
            if (loader != null)
                {
                // Unlike onDestroy, this flags the loader even while saving.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

            // Stop the expander, if any
            if (expander != null)
                {
                expander.cancel();
                }

            // stopSelf leads to onDestroy, which repeats the cancel checks on loader and expander.
            stopSelf();
            }

        // The cancel intent is still passed on and queued, and reaches the empty ACTION_CANCEL
        // branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
        }

    @Override
    protected void onHandleIntent(Intent intent)
        {
        if (intent != null)
            {
            final String action = intent.getAction();

            // Load playlist if fresh enough
            if (ACTION_LOAD.equals(action))
                {
                // LOADING is committed first so isLoadingOrExpanding reports it during the file
                // read.
                setStatus(PlaylistStatus.LOADING);

                // Extract parameters specifying playlist file to load
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default max age is one day. createLoadIntent passes 0, which turns the
                // staleness check off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null or empty filename skips loading and ends in ERROR_LOADING with an error
                // broadcast.
                if (filename != null && !"".equals(filename))
                    {
                    // Load from input file
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // If canceled, don't notify the client
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                        {
                        // Cancellation is tested before the result, so a job cancelled after
                        // parsing still reports CANCELLED_LOADING, and currentPlaylist keeps its
                        // old value.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        }
                    else if (playlist != null)
                        {
                        // Notify listeners that the playlist is loaded
                        final Intent msg = new Intent();
                        msg.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, so receivers that call getCurrentPlaylist
                        // get the new playlist; status stays FRESH from loadPlaylist.
                        currentPlaylist = playlist;
                        msg.putExtra(EXTRA_FILENAME, filename);
                        msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(msg);
                        }
                    else
                        {
                        // Load failed; notify listeners
                        final Intent msg = new Intent();
                        msg.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        // Tells receivers why there is no playlist: STALE, NOT_FOUND or
                        // ERROR_LOADING from loadPlaylist, or still LOADING when the loader
                        // reported failure without throwing.
                        msg.putExtra(EXTRA_STATUS, status.name());
                        msg.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(msg);
                        }
                    }
                else
                    {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    }
                }
            else if (ACTION_EXPAND.equals(action))
                {
                // Stays null unless build runs, which sends the request to ERROR_EXPANDING below.
                Playlist playlist = null;
                setStatus(PlaylistStatus.EXPANDING);

                // Expand the current playlist using the resource IDs passed
                final Playlist p = currentPlaylist;

                if (p != null)
                    {
                    // Missing extras default to 0; each of the four ids passed to getStringArray
                    // must name a string array resource.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Needs the save flag to be true and a filename that is not empty; a null
                    // filename passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean save = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);


                    if (cancelled)
                        {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        }
                    else
                        {
                        // Expand from the string array resources
                        final Resources res = getResources();

                        // When res is null, playlist stays null and the request ends in
                        // ERROR_EXPANDING.
                        if (res != null)
                            {
                            // Create a PlaylistBuilder that we can expose to other threads for cancellation
                            expander = new Playlist.PlaylistBuilder(p.id, p.title);

                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);

                            // Copy across fields from the existing playlist
                            expander.files = p.files;
                            // Together with files above, this puts p's existing track lists into
                            // the builder before addTracks receives the resource arrays.
                            expander.titles = p.titles;
                            expander.descriptions = p.descriptions;
                            expander.trackTypes = p.trackTypes;

                            playlist = expander
                                .addTracks(files, titles, descriptions, trackTypes)
                                .build();
                            }
                        }

                    // The main thread can cancel the builder during addTracks or build; this check
                    // comes before the null test, so a cancelled result is dropped.
                    if (expander != null && expander.isCancelled())
                        {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                        }
                    else if (playlist != null)
                        {
                        // EXPANDED is set before AudioService and the listeners are told.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify the AudioService
                        AudioService.onPlaylistExpanded(playlist);

                        // Notify listeners that the playlist is ready to use
                        final Intent msg = new Intent();
                        msg.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, so receivers see the expanded playlist.
                        currentPlaylist = playlist;

                        msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(msg);

                        // Save the playlist if requested
                        if (save)
                            {
                            // Runs after the EXPANDED broadcast, so listeners get that first and
                            // then SAVED or ERROR.
                            savePlaylist(playlist, filename);
                            }
                        }
                    else
                        {
                        // Expand failed; notify listeners
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, p.id);
                        }
                    }
                else
                    {
                    // No playlist to expand, so the error broadcast carries neither filename nor
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    }
                }
            else if (ACTION_SAVE.equals(action))
                {
                // SAVING is committed before savePlaylist checks its inputs, so
                // isSavingOrExpanding reports saving even for a request that then fails.
                setStatus(PlaylistStatus.SAVING);

                final Playlist p = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // p may be null if nothing was loaded; savePlaylist then reports ERROR_SAVING.
                savePlaylist(p, filename);
                }
            else if (ACTION_CANCEL.equals(action))
                {
                // Cancellation is handled in onStartCommand
                }
            }
        }

    /**
     * Returns the parsed playlist only if the read succeeded, was not cancelled and was fresh
     * enough; otherwise it returns null and leaves a status saying why. The loader is stored in
     * the field before reading so onStartCommand can cancel it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge)
        {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        try
            {
            // Allow us to detect whether a playlist is out-of-date
            final long now = System.currentTimeMillis();

            // Try loading the playlist data
            loader.readFile(this, filename);

            if (!loader.isCancelled() && !loader.hasFailed())
                {
                // Skip loading if stale
                final long age = now - loader.timestamp;

                // Example: maxAge is one day (86,400,000 ms) and the file timestamp is two days
                // old, so age 172,800,000 exceeds maxAge and the result is STALE; a timestamp in
                // the future gives a negative age and is also STALE.
                if (maxAge > 0 && (age < 0 || age > maxAge))
                    {
                    setStatus(PlaylistStatus.STALE);
                    }
                else
                    {
                    playlist = loader.parse(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist here, before onHandleIntent decides
                    // whether to broadcast it.
                    AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
        catch (FileNotFoundException e)
            {
            // FileNotFoundException is an IOException, so this catch must come first to yield
            // NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
            }
        catch (IOException e)
            {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            }

        return playlist;
        }

    /**
     * On success it sets SAVED and broadcasts PLAYLIST_SAVED; a null playlist, a null or empty
     * filename, or an IOException ends in ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist p, String filename)
        {
        // Write the playlist to the file
        if (p != null && filename != null && !"".equals(filename))
            {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is reused for writing, which is why onDestroy leaves it alone while
            // the status is SAVING.
            loader = new Playlist.PlaylistLoader(p);

            try
                {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the catch-all error report below.
                return;
                }
            catch (IOException e)
                {
                e.printStackTrace();
                }
            }

        // Catch-all error reporting for the saving operation
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
        }

    /**
     * Sets the current status and persists it for other code to use.
     * @param status the status
     */
    private void setStatus(PlaylistStatus status)
        {
        this.status = status;
        // Persisted on each change so the static readers always see the latest phase.
        persistStatus(PREF_STATUS, status);
        }

    private void persistStatus(final String preference, final PlaylistStatus status)
        {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);

        if (prefs != null)
            {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
                {
                editor.putString(preference, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the next step of the job.
                editor.commit();
                }
            }
        }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise the stored name is parsed back
     * with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
        {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREF_STATUS))
            {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }

        return status;
        }

    /**
     * These helpers read the persisted status, so any component with a context can query it
     * without reaching the service.
     */
    static boolean isExpanding(ContextWrapper context)
        {
        return readStatus(context) == PlaylistStatus.EXPANDING;
        }

    static boolean isLoadingOrExpanding(ContextWrapper context)
        {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
        }

    static boolean isSavingOrExpanding(ContextWrapper context)
        {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
        }

    /**
     * Builds an explicit ACTION_LOAD intent for this service with max age 0; the caller still has
     * to start it.
     */
    static Intent createLoadIntent(Context context, String filename)
        {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast33414_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
        }

    private void broadcastPlaylistSaved(String filename)
        {
        // Notify listeners that the playlist was saved
        final Intent msg = new Intent();
        msg.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        msg.addCategory(Intent.CATEGORY_DEFAULT);

        msg.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(msg);
        }

    /**
     * Sends the status the caller has just set, for example CANCELLED_EXPANDING, so receivers know
     * which phase failed; filename and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId)
        {
        // Error reporting broadcast
        final Intent msg = new Intent();
        msg.setAction(BROADCAST_ACTION_ERROR);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            {
            msg.putExtra(EXTRA_FILENAME, filename);
            }

        if (playlistId != null)
            {
            msg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
            }

        broadcastManager.sendBroadcast(msg);
        }

    /**
     * Gives receivers the shared prefix of the action and broadcast names.
     */
    public static String getActionPrefix()
        {
        return ACTION;
        }
    }
