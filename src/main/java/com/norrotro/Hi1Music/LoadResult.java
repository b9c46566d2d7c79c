/*
 * Holds the song title that showTrackInfo puts into the shoutcast line.
 */
package com.norrotro.Hi1Music;

/**
 * What a stream server's status page says: the song now playing.
 */
final class LoadResult {
	final String songTitle;
	
	LoadResult(final String songTitle) {
		this.songTitle = songTitle;
	}
}
