package com.mivorio.dev603083.app835057;

/**
 * How an episode that is not in the cache is played: streamed, or downloaded first and played
 * once the download ends. The names are the values of the DEFAULT_PLAY_MODE preference.
 */
public enum PlayMode {
    STREAM, DOWNLOAD
}
