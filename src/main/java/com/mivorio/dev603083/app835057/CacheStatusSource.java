package com.mivorio.dev603083.app835057;

/**
 * Tells the state and the stored playback position of each uri.
 */
public interface CacheStatusSource {
    int getPosition(String fromUri);

    CacheItem.CacheState getStatus(String fromUri);
}
