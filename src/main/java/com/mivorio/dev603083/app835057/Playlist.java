/*
 * Holds an ordered list of audio items with a current index and the repeat mode that decides where
 * next and previous move; both step through the list by index. PlaylistBuilder makes a Playlist
 * from parallel resource arrays on a worker thread, fetching and parsing an RSS feed through
 * HttpUtils for each feed entry, and checks a volatile cancel flag between entries and between XML
 * events. PlaylistLoader writes a playlist to a private JSON file and reads it back; readFile must
 * run before parse, because parse reads the JSON object that readFile keeps. Both helpers expose
 * state flags that other threads read, and a loader that is cancelled stays cancelled.
 */
package com.mivorio.dev603083.app835057;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * The tracks of a podcast screen, with the current track and the repeat and shuffle modes. Its id
 * is the storage key "OwnerScreen/name"; the owner screen is the list screen that shows it.
 */
public class Playlist {
    public enum PlaylistKind { MANUAL }

    /**
     * At the end of a track, OFF stops after the last item, ONE_TRACK stays on the current item
     * and ALL_TRACKS wraps to the first; see next.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Why the playlist moves on: the listener asked, or the track ended. */
    public enum AdvanceReason { MANUAL, END_OF_TRACK }

    /** The track type token of a feed entry, which expands into the feed's episodes. */
    static final String FEED = "feed";

    public String id;
    public String title;
    public String author;
    public String imageUrl;
    public String description;
    public String link;
    /** The asset folder of the owner screen. */
    public String folder;
    public PlaylistKind kind = PlaylistKind.MANUAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    public String ownerClassName;
    public String ownerName;
    /** The resource arrays the playlist was built from. */
    public String[] files, titles, descriptions, trackTypes;
    /**
     * The constructor keeps the list it is given as is, and save writes this same list.
     */
    private final List<AudioItem> items;
    /**
     * Either -1, meaning no current track, or a valid index; setCurrentIndex keeps it that way.
     */
    private int currentIndex = -1;

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = items;
        // Takes the text before the first slash: "Episodes/main" gives "Episodes". A null id, an
        // id with no slash, or an id that starts with a slash gives "".
        ownerName = id != null && id.indexOf('/') > 0 ? id.substring(0, id.indexOf('/')) : "";
        // With an empty owner name, the class name is the package name followed by a dot.
        ownerClassName = Playlist.class.getPackage().getName() + "." + ownerName;
        folder = ownerName;
    }

    /**
     * True when the track arrays hold a feed entry, so the playlist is built by expanding it.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        String[] types = context.getResources().getStringArray(typesResId);
        int files = context.getResources().getStringArray(filesResId).length;
        // Only indices present in both arrays are checked, so a "feed" type beyond the end of the
        // files array does not count; the trim lets " feed " match.
        for (int i = 0; i < types.length && i < files; i++) {
            if (FEED.equals(types[i].trim())) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null for an index out of range. */
    public AudioItem getItem(int index) {
        // Also gives null for -1, so getCurrentItem is null when there is no current track.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An index out of range is not clamped: 5 in a three-item list clears the current track to
        // -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check keeps isCurrentIndex(-1) false when no track is current.
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        return item != null ? indexOfUri(item.uri) : -1;
    }

    /**
     * The first match wins, so when a uri appears twice, the earlier index is returned.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same playlist: the other one has the same id, whatever its tracks.
     */
    public boolean isSameAs(Playlist other) {
        // Two playlists whose ids are both null are never the same.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Moves to the next track and returns false when there is none. A listener's next wraps
     * around; at the end of a track, ONE_TRACK stays on it and only ALL_TRACKS wraps.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // With no current track this case is skipped, so ONE_TRACK still moves to the first item.
        if (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        // For three items at index 2 after END_OF_TRACK: OFF returns false and stays at 2,
        // ALL_TRACKS moves to 0, and MANUAL always moves to 0. From -1, any reason moves to 0.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        } else {
            return false;
        }
        return true;
    }

    /** Moves to the previous track, from the first to the last. */
    public void previous() {
        if (!items.isEmpty()) {
            // From the first item, or from -1, this goes to the last: with three items, index 0
            // becomes 2.
            currentIndex = currentIndex > 0 ? currentIndex - 1 : items.size() - 1;
        }
    }

    /**
     * Builds a playlist from the track arrays: one item per entry, or the episodes of a feed
     * entry, which build fetches. It runs on a worker thread, where cancel may stop it.
     */
    public static class PlaylistBuilder {
        public String storageKey;
        public PlaylistKind kind = PlaylistKind.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** The class of the episode screen of the tracks. */
        public String detailActivity;
        public String author, imageUrl, description, link;
        public String[] files, titles, descriptions, trackTypes;
        private String id;
        private String title;
        /**
         * These are volatile because cancel and the isPending and isRunning checks come from
         * threads other than the one running build.
         */
        private volatile boolean running, done, cancelled;

        public PlaylistBuilder(Context context) {
            // Any other context leaves the title null, so readFeed can fill it from the channel
            // title.
            if (context instanceof Activity) {
                title = String.valueOf(((Activity) context).getTitle());
            }
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId), res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        public boolean isPending() {
            return !running && !done;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }

        /**
         * Returns null when a feed can't be fetched or read, or when cancelled.
         */
        public Playlist build() {
            running = true;
            try {
                List<AudioItem> items = new ArrayList<>();
                // Entry i takes titles[i], descriptions[i] and trackTypes[i], so these arrays must
                // be at least as long as files. Null files gives a playlist with no items.
                // Cancelling stops the loop before the next entry.
                for (int i = 0; files != null && i < files.length && !cancelled; i++) {
                    if (FEED.equals(trackTypes[i].trim())) {
                        readFeed(files[i], items);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromToken(trackTypes[i])));
                    }
                }
                // Cancelling during the loop or inside readFeed returns null instead of a partial
                // playlist.
                if (cancelled) {
                    return null;
                }
                // An id given to the constructor takes precedence over storageKey.
                Playlist playlist = new Playlist(id != null ? id : storageKey, items);
                playlist.title = title;
                playlist.author = author;
                playlist.imageUrl = imageUrl;
                playlist.description = description;
                playlist.link = link;
                playlist.kind = kind;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                playlist.files = files;
                playlist.titles = titles;
                playlist.descriptions = descriptions;
                playlist.trackTypes = trackTypes;
                return playlist;
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                return null;
            } finally {
                // This runs on every path, so after one call to build, isPending stays false.
                running = false;
                done = true;
            }
        }

        /**
         * Adds an item per episode of the RSS feed: its enclosure, title, description, date and
         * duration. The channel gives the playlist's title, author, image and link where they
         * are not set.
         */
        private void readFeed(String url, List<AudioItem> items) throws IOException, XmlPullParserException {
            // Uses a 30 s connect timeout and a 60 s read timeout, and sends no User-Agent.
            HttpURLConnection connection = HttpUtils.openConnection(url, "application/rss+xml, application/xml, text/xml", null, 30000, 60000);
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding leaves the parser to take the encoding from the document.
                parser.setInput(in, null);
                AudioItem item = null;
                String channelTitle = null;
                boolean channel = false;
                // The cancel flag is checked before each event, so a long feed stops promptly. The
                // loop then ends without a channel seen, which throws below, and build returns
                // null.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    // Xml's parser processes namespaces: itunes:duration is "duration" in "itunes".
                    String tag = parser.getPrefix() != null ? parser.getPrefix() + ":" + parser.getName() : parser.getName();
                    // An episode without an enclosure url is dropped. Kept episodes take the
                    // channel title as their album.
                    if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        if (item.uri != null) {
                            item.album = channelTitle;
                            items.add(item);
                        }
                        item = null;
                    } else if (event == XmlPullParser.START_TAG) {
                        // Once a channel tag is seen, the flag stays true for the rest of the
                        // document.
                        channel |= "channel".equals(tag);
                        if ("item".equals(tag)) {
                            item = new AudioItem(null, null, null, AudioItem.Type.REMOTE);
                            // This is the builder's author, either as set by the caller or as read
                            // from a channel-level itunes:author that came earlier; an item-level
                            // itunes:author replaces it.
                            item.artist = author;
                        } else if ("enclosure".equals(tag) && item != null) {
                            item.uri = parser.getAttributeValue(null, "url");
                        } else if ("itunes:image".equals(tag) && imageUrl == null) {
                            imageUrl = parser.getAttributeValue(null, "href");
                        } else if (item != null) {
                            readItemField(parser, tag, item);
                        } else if ("title".equals(tag) && channelTitle == null) {
                            // Only the first title outside an item is taken, so a later nested
                            // title such as the image's does not replace it. The playlist title
                            // takes it only when the title is null or empty.
                            channelTitle = parser.nextText();
                            title = title == null || title.isEmpty() ? channelTitle : title;
                        } else if ("itunes:author".equals(tag) && author == null) {
                            author = parser.nextText();
                        } else if ("link".equals(tag) && link == null) {
                            link = parser.nextText();
                        } else if ("description".equals(tag) && description == null) {
                            description = parser.nextText();
                        } else if ("url".equals(tag) && imageUrl == null) {
                            imageUrl = parser.nextText();
                        }
                    }
                }
                // A document without a channel element is rejected, and build turns this into
                // null.
                if (!channel) {
                    throw new XmlPullParserException("Not an RSS feed: " + url);
                }
            } finally {
                connection.disconnect();
            }
        }

        private static void readItemField(XmlPullParser parser, String tag, AudioItem item) throws IOException, XmlPullParserException {
            if ("title".equals(tag)) {
                item.title = parser.nextText();
            } else if ("description".equals(tag)) {
                item.description = parser.nextText();
            } else if ("pubDate".equals(tag)) {
                item.date = parser.nextText();
            } else if ("itunes:author".equals(tag)) {
                item.artist = parser.nextText();
            } else if ("itunes:duration".equals(tag)) {
                // Seconds, or [hh:]mm:ss.
                int seconds = 0;
                try {
                    // "1:02:03" gives ((0*60+1)*60+2)*60+3 = 3723 and "45" gives 45. A part that
                    // is not a number leaves the item's duration unchanged.
                    for (String part : parser.nextText().trim().split(":")) {
                        seconds = seconds * 60 + Integer.parseInt(part.trim());
                    }
                    item.duration = seconds;
                } catch (NumberFormatException e) {
                    // A duration that can't be read, such as an empty one, leaves 0.
                }
            }
        }
    }

    /**
     * Saves a playlist to a JSON file in the app's files, with the time it was saved, and reads
     * it back. The state may be set to CANCELLED from another thread.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * This is volatile because CANCELLED may be set from another thread while a read or save
         * runs.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file read was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        private void setState(LoaderState newState) {
            // Once the state is CANCELLED, later steps cannot change it, so a cancel is not
            // overwritten by DONE or FAILED.
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        /**
         * Reads the file and its time stamp; parse then makes the playlist of it.
         */
        public void readFile(Context context, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, count);
                }
                // The parsed object is kept for parse, and timestamp can be read before parse
                // runs.
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
            } catch (JSONException | IOException e) {
                setState(LoaderState.FAILED);
                // An IOException is rethrown as it is; a JSONException is wrapped, so callers
                // catch only IOException.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /**
         * Requires a successful readFile first, because it reads the JSON object that readFile
         * stored.
         */
        public Playlist parse(Context context) throws IOException {
            try {
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject entry = array.getJSONObject(i);
                    AudioItem item = new AudioItem(entry.getString("uri"), entry.optString("title", null),
                            entry.optString("description", null), AudioItem.Type.valueOf(entry.getString("type")));
                    item.artist = entry.optString("artist", null);
                    item.album = entry.optString("album", null);
                    item.date = entry.optString("date", null);
                    // A missing duration reads as 0.
                    item.duration = entry.optInt("duration");
                    items.add(item);
                }
                playlist = new Playlist(json.getString("id"), items);
                playlist.title = json.optString("title", null);
                playlist.author = json.optString("author", null);
                playlist.imageUrl = json.optString("imageUrl", null);
                playlist.description = json.optString("description", null);
                playlist.link = json.optString("link", null);
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                // setCurrentIndex turns a saved index that no longer fits the items into -1.
                playlist.setCurrentIndex(json.getInt("currentIndex"));
                setState(LoaderState.DONE);
                return playlist;
            } catch (JSONException | IllegalArgumentException e) {
                setState(LoaderState.FAILED);
                throw new IOException(e);
            }
        }

        /**
         * Needs the playlist given to the constructor, since it reads that playlist's fields and
         * items.
         */
        public void save(Context context, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            try {
                JSONArray items = new JSONArray();
                // Reads the outer class's private item list directly, so every item is saved in
                // list order.
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
                            .put("artist", item.artist).put("album", item.album).put("date", item.date)
                            .put("duration", item.duration).put("type", item.type.name()));
                }
                // The timestamp is the time of saving, which readFile later exposes.
                JSONObject json = new JSONObject().put("timestamp", System.currentTimeMillis()).put("id", playlist.id)
                        .put("title", playlist.title).put("author", playlist.author).put("imageUrl", playlist.imageUrl)
                        .put("description", playlist.description).put("link", playlist.link)
                        .put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("currentIndex", playlist.currentIndex).put("items", items);
                // MODE_PRIVATE replaces any earlier file of the same name.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                setState(LoaderState.DONE);
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException(e);
            }
        }
    }
}
