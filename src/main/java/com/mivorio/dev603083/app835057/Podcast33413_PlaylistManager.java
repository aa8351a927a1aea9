/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while a CANCEL request is caught in onStartCommand on the main thread so it can flag the running
 * loader or builder at once. Each step records a PlaylistStatus both in a volatile field and in
 * private SharedPreferences, so the static readStatus helpers let other components poll progress.
 * Results go out as app-local broadcasts through LocalBroadcastManager. A loaded or expanded
 * playlist is kept in the static lastPlaylist, which later EXPAND and SAVE requests read, so a
 * load or expand must succeed before either does useful work.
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

public class Podcast33413_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name is this prefix plus a suffix such as "action.LOAD"; extras
     * use their own fixed prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev603083.app835057.Podcast33413.PlaylistManager.";
    }

    // the last loaded or expanded playlist
    private static Playlist lastPlaylist = null;
    /**
     * Static, so it lives in the process rather than in one service instance; EXPAND and SAVE both
     * start from it, and the package can set it directly.
     */
    static void setLastPlaylist(Playlist playlist) { lastPlaylist = playlist; }
    static Playlist getLastPlaylist() { return lastPlaylist; }

    /**
     * Volatile because onStartCommand and onDestroy read or write these on the main thread while
     * onHandleIntent works on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;

    public Podcast33413_PlaylistManager() {
        super("Podcast33413_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, loader holds the save job rather than a read, so it is left alone;
        // otherwise a pending or running read is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here rather than in onHandleIntent because that queue is busy with the job
            // being cancelled; the flags let the worker see the cancel at its next check. The
            // intent still goes to super, so it is also queued and later reaches the empty CANCEL
            // branch.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final String action = intent.getAction();
        if ((getActionPrefix() + "action.LOAD").equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.mivorio.dev603083.app835057.PlaylistManager.extra.FILENAME");
            // The default age limit is one day. Zero or less disables the check.
            long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev603083.app835057.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            // A missing or empty filename fails at once with ERROR_LOADING and no read is tried.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);
            } else {
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Any of the three cancel signals wins over the load result, so a playlist parsed
                // just before a cancel is reported as CANCELLED_LOADING and never stored in
                // lastPlaylist.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                } else {
                    // A null playlist covers every path where loadPlaylist gave nothing back;
                    // receivers tell them apart by the STATUS extra, which carries whatever status
                    // loadPlaylist left.
                    if (playlist != null)
                        sendLoadedBroadcast(playlist, filename);
                    else
                        sendNotLoadedBroadcast(filename);
                }
            }
        } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion rebuilds the last loaded playlist with track arrays from resources, so
            // without an earlier load there is nothing to expand.
            Playlist playlist = lastPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
                return;
            }
            // Kept in a local so the error broadcasts below carry the id of the playlist being
            // expanded.
            String playlistId = playlist.id;
            int filesResId = intent.getIntExtra("com.mivorio.dev603083.app835057.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.mivorio.dev603083.app835057.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.mivorio.dev603083.app835057.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.mivorio.dev603083.app835057.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String filename = intent.getStringExtra("com.mivorio.dev603083.app835057.PlaylistManager.extra.FILENAME");
            // Saving needs SAVE_AFTER_EXPANDING set to true and a filename that is not empty; a
            // null filename passes this test, but savePlaylist then reports ERROR_SAVING.
            boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev603083.app835057.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist newPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, playlist.id);
                return;
            } else {
                Resources res = getResources();
                if (res != null) {
                    // Stored in the field before the build so a CANCEL arriving on the main thread
                    // can call cancel() on it partway through.
                    expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                    // Each of the four ids from the intent must name a string-array resource; the
                    // default 0 names none.
                    String[] files = res.getStringArray(filesResId);
                    String[] titles = res.getStringArray(titlesResId);
                    String[] descriptions = res.getStringArray(descriptionsResId);
                    String[] trackTypes = res.getStringArray(trackTypesResId);
                    // Header fields are copied from the old playlist so only the track list
                    // changes.
                    expander.author = playlist.author;
                    expander.imageUrl = playlist.imageUrl;
                    expander.description = playlist.description;
                    expander.link = playlist.link;
                    newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                }
            }
            // Checked before newPlaylist so a build cancelled partway is reported as cancelled
            // even if build() still returned a playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, playlistId);
            } else if (newPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told first, then the expanded broadcast goes out, and the
                // optional save runs last, so a failed save sends an error broadcast after the
                // expansion was already reported.
                AudioService.onPlaylistExpanded(newPlaylist);
                sendExpandedBroadcast(newPlaylist);
                if (shouldSave)
                    savePlaylist(newPlaylist, filename);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, playlistId);
            }
        } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra("com.mivorio.dev603083.app835057.PlaylistManager.extra.FILENAME");
            // Saves whatever lastPlaylist holds; when it is null, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(lastPlaylist, filename);
        } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            // handled in onStartCommand
        }
    }

    /**
     * Returns the parsed playlist only when the read finished uncancelled and without failing, and
     * the file passed the age test; every other path returns null after setting a status that says
     * why.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        try {
            // age of the saved file
            long now = System.currentTimeMillis();
            // now is taken before the read, so time spent reading does not count toward the age.
            loader.readFile(this, filename);
            // If the read was cancelled or failed without throwing, status stays LOADING and null
            // is returned.
            if (!loader.isCancelled() && !loader.hasFailed()) {
                long age = now - loader.timestamp;
                // With the default limit of 86,400,000 ms, a file stamped 90,000,000 ms ago is
                // STALE and not parsed; a timestamp later than now gives a negative age and is
                // also STALE. A limit of 0, as createLoadIntent sends, skips both tests.
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
                    setStatus(PlaylistStatus.STALE);
                else {
                    playlist = loader.parse(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            // Kept apart from other I/O errors so the NOT_LOADED broadcast can say the file is
            // absent.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename falls through to the ERROR_SAVING path
        // below, as does an IOException; only a completed save returns early.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The save reuses the loader field, which is why onDestroy leaves the loader alone
            // while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // Written to preferences on every change so readStatus can report it from any component,
        // even after this service has stopped.
        persistStatus("STATUS", newStatus);
    }

    private void persistStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev603083.app835057.Podcast33413.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously on the worker thread, so the stored value is
                // current before any broadcast that follows setStatus.
                editor.commit();
            }
        }
    }

    /**
     * Gives UNKNOWN when no status was ever stored; otherwise the last value setStatus wrote,
     * which may belong to a run that has already ended.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev603083.app835057.Podcast33413.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Sends a max age of 0, so any existing file is parsed however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Podcast33413_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev603083.app835057.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev603083.app835057.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // 0 disables the age check
        return intent;
    }

    private void sendLoadedBroadcast(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Only a successful load or expand replaces lastPlaylist, and it is set before the
            // broadcast so receivers can already read it through getLastPlaylist.
            lastPlaylist = playlist;
            intent.putExtra("com.mivorio.dev603083.app835057.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.mivorio.dev603083.app835057.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private void sendNotLoadedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the state loadPlaylist left, such as STALE or NOT_FOUND.
        intent.putExtra("com.mivorio.dev603083.app835057.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev603083.app835057.PlaylistManager.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void sendExpandedBroadcast(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            lastPlaylist = playlist;
            intent.putExtra("com.mivorio.dev603083.app835057.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev603083.app835057.PlaylistManager.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used by all three actions; filename and id are added only when given, so receivers must
     * expect either, both or neither next to the STATUS extra.
     */
    private void sendErrorBroadcast(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev603083.app835057.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.mivorio.dev603083.app835057.PlaylistManager.extra.FILENAME", filename);
        if (id != null)
            intent.putExtra("com.mivorio.dev603083.app835057.PlaylistManager.extra.PLAYLIST_ID", id);
        localBroadcastManager.sendBroadcast(intent);
    }
}
