/*
 * Immutable value: the constructor sets the three fields once, and callers read them directly with
 * no getters.
 */
package com.norrotro.Hi1Music;

/**
 * Tags read from a cached track.
 */
final class TrackInfo {
	final String artist;
	final String album;
	final String year;
	
	TrackInfo(final String artist, final String album, final String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
