package com.mivorio.dev603083.app835057;

/**
 * Receives what a lookup found of a track: its artist, album and date; null when nothing.
 */
public interface TrackInfoCallback {
    void onTrackInfo(AudioItem trackInfo);
}
