/*
 * UNKNOWN plus the running and finished steps of loading, expanding and saving; only saving has no
 * cancelled value.
 */
package com.mivorio.dev130378.app157393;

/**
 * Status of a playlist manager's last request, stored by name in its shared preferences.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
