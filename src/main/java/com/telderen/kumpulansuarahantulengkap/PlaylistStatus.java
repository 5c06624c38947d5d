/*
 * Lists a manager's states by phase. Loading ends in FRESH, STALE, NOT_FOUND, an error or a
 * cancel. Expanding and saving each have running, done and error states.
 */
package com.telderen.kumpulansuarahantulengkap;

/**
 * Where a playlist manager stands. The names are kept in preferences and sent in broadcasts, and
 * read back with valueOf.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
