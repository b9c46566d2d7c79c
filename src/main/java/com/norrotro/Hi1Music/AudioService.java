/*
 * Holds, in a static field, the playlist last loaded or expanded; volatile so a write from another
 * thread is seen by readers.
 */
package com.norrotro.Hi1Music;

/**
 * Stand-in for the app's player service, which is not part of this code: it only keeps the
 * playlist handed to it as the one that playback uses. It plays nothing.
 */
final class AudioService {
	static volatile Playlist playlist;
	
	private AudioService() {
	}
	
	static void onPlaylistLoaded(final Playlist loaded) {
		playlist = loaded;
	}
	
	static void onPlaylistExpanded(final Playlist expanded) {
		playlist = expanded;
	}
}
