/*
 * Loading and expanding each have a running, done, error and cancelled value, while saving has no
 * cancelled value.
 */
package com.norrotro.Hi1Music;

/**
 * Status of the playlist service's last step, as readStatus reports it.
 */
enum PlaylistStatus {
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
