/*
 * Single-method interface, so a caller can pass a lambda as the handler for the answer.
 */
package com.norrotro.Hi1Music;

/**
 * Answer to Playlist.readTrackInfo, on the main thread; trackInfo is null when no tag was read.
 */
interface PlaylistCallback {
	void onTrackInfo(TrackInfo trackInfo);
}
