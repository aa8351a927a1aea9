package com.mivorio.dev603083.app835057;

import android.content.Context;

/**
 * What the audio cache knows of one uri: its state, its file and the stored playback position.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, READY, CANCELLED, ERROR;

        /**
         * The text shown for this state, from R.array.cache_state_labels in the order of the
         * constants.
         */
        public String getLabel(Context context) {
            return context.getResources().getStringArray(R.array.cache_state_labels)[ordinal()];
        }
    }

    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    /** True while the downloaded file is kept on disk. */
    public boolean keepFile;
    /** The file's path inside the cache directory; empty when there is none. */
    public String relativePath = "";
    /** The stored playback position in milliseconds. */
    public int position;

    /**
     * The item of a uri that the cache does not hold.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
