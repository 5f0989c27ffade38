/*
 * Steps of loading, expanding and saving a playlist, with their outcomes; loading and expanding
 * can also end cancelled, but saving cannot.
 */
package com.ixtaren.yelyelpramuka;

/**
 * Where Audio210726_PlaylistManager stands with the playlist; kept in its preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
