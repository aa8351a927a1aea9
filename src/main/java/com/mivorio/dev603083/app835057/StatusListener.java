/*
 * Receives the new cache state of the file a key names.
 */
package com.mivorio.dev603083.app835057;

public interface StatusListener {
    void onStatusChanged(String fileKey, CacheItem.CacheState status);
}
