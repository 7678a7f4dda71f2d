package com.evlevan.ahmed;

/**
 * The status of the playlist managers' last load, expansion or save, kept in shared preferences by
 * its name.
 */
public enum PlaylistStatus {
	/**
	 * Stored by name, so renaming a constant breaks reading values already saved.
	 */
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
