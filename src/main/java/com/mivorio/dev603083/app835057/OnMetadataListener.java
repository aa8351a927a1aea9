package com.mivorio.dev603083.app835057;

/**
 * Receives the result of a MetadataTask on the main thread; DownloadResult.none() when it found
 * nothing.
 */
public interface OnMetadataListener {
    void onMetadata(DownloadResult result);
}
