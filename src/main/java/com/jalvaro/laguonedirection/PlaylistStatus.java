/*
 * Names each phase of loading, expanding and saving a playlist, with in-progress, done, error and,
 * for the first two, cancelled values.
 */
package com.jalvaro.laguonedirection;

/**
 * The states of Audio496465_PlaylistManager's jobs, kept by name in its SharedPreferences.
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
