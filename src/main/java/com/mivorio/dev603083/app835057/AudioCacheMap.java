package com.mivorio.dev603083.app835057;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache of one cache file: a CacheItem per uri, at most capacity of them. When it is
 * full the least recently used item goes, with its kept file. Its files live in the app's
 * podcast directory; it is saved to and read from the app's files under the cache file's name.
 */
public class AudioCacheMap {
    public interface Listener {
        void onDeleted(String fromUri, String relativePath, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public StatusListener statusListener;
    public Listener deleteListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, Listener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                File file = new File(absolutePath(eldest.getValue().relativePath));
                if (eldest.getValue().keepFile && file.exists() && AudioCacheMap.this.deleteListener != null) {
                    AudioCacheMap.this.deleteListener.onDeleted(eldest.getKey(), eldest.getValue().relativePath, file.delete());
                }
                return true;
            }
        };
    }

    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Field by field: an entry of other gives its state when it is not NONE, its path and keepFile
     * when it has a path, and its position when it is above 0.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem from = entry.getValue();
                CacheItem to = item(entry.getKey());
                if (from.state != CacheItem.CacheState.NONE) {
                    to.state = from.state;
                }
                if (from.relativePath.length() > 0) {
                    to.relativePath = from.relativePath;
                    to.keepFile = from.keepFile;
                }
                if (from.position > 0) {
                    to.position = from.position;
                }
            }
        }
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    public void setStatus(String uri, CacheItem.CacheState state) {
        synchronized (this) {
            item(uri).state = state;
        }
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, state);
        }
    }

    public synchronized CacheItem.CacheState getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized void setKeepFile(String uri, boolean keepFile) {
        item(uri).keepFile = keepFile;
    }

    public synchronized int getPosition(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.position : 0;
    }

    public synchronized void setPosition(String uri, int position) {
        item(uri).position = position;
    }

    public void setPositionAndStatus(String uri, int position, CacheItem.CacheState state) {
        setPosition(uri, position);
        setStatus(uri, state);
    }

    public synchronized boolean hasPath(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.relativePath.length() > 0;
    }

    public String getDirectory() {
        Context context = MivorioApplication.context;
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PODCASTS);
        return (dir != null ? dir : new File(context.getFilesDir(), Environment.DIRECTORY_PODCASTS)).getAbsolutePath();
    }

    /**
     * The path that a download of the uri goes to: the name of its file, made unique by the
     * uri's hash, in the cache directory.
     */
    public String createFilePath(String uri) {
        return getDirectory() + "/" + Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
    }

    /**
     * A path in the cache directory is kept relative to it; any other path stays absolute.
     */
    public synchronized void setFilePath(String uri, String path) {
        String directory = getDirectory() + "/";
        item(uri).relativePath = path.startsWith(directory) ? path.substring(directory.length()) : path;
    }

    public synchronized String getRelativePath(String uri) {
        return getItem(uri).relativePath;
    }

    /**
     * The absolute path of the uri's file, or "" when it has none.
     */
    public synchronized String getFilePath(String uri) {
        return absolutePath(getItem(uri).relativePath);
    }

    private String absolutePath(String relativePath) {
        if (relativePath.length() == 0 || relativePath.startsWith("/")) {
            return relativePath;
        }
        return getDirectory() + "/" + relativePath;
    }

    /**
     * Reads the cache file of that name from the app's files.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try {
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.item(in.readUTF());
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.keepFile = in.readBoolean();
                item.relativePath = in.readUTF();
                item.position = in.readInt();
            }
        } finally {
            in.close();
        }
        return map;
    }

    /**
     * Writes this map to the app's files under that name.
     */
    synchronized void write(Context context, String fileName) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)));
        try {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                out.writeUTF(entry.getKey());
                out.writeUTF(entry.getValue().state.name());
                out.writeBoolean(entry.getValue().keepFile);
                out.writeUTF(entry.getValue().relativePath);
                out.writeInt(entry.getValue().position);
            }
        } finally {
            out.close();
        }
    }
}
