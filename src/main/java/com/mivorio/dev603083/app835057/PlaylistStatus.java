package com.mivorio.dev603083.app835057;

/**
 * What a playlist manager is doing or last did with its playlist file; stored and sent by name.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, EXPANDING, SAVING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDED,
    ERROR_EXPANDING, CANCELLED_EXPANDING, SAVED, ERROR_SAVING
}
