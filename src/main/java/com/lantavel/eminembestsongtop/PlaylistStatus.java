package com.lantavel.eminembestsongtop;

/**
 * Where a playlist manager is with its playlist; kept by name in the manager's shared preferences.
 */
public enum PlaylistStatus {
    /**
     * Stored by name, so renaming or removing a constant leaves stored names that no longer match.
     */
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
