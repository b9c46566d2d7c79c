/*
 * An immutable record of one playlist entry. Its file serves both as the audio cache key and as
 * the URL handed to track-info loading and downloads.
 */
package com.norrotro.Hi1Music;

/**
 * One track of a playlist: its URL, title, description and track type ("stream", "file", "pls"
 * or "m3u").
 */
final class AudioItem {
	final String file;
	final String title;
	final String description;
	final String type;
	
	AudioItem(final String file, final String title, final String description, final String type) {
		this.file = file;
		this.title = title;
		this.description = description;
		this.type = type;
	}
}
