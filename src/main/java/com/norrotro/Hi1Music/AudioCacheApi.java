/*
 * Lets cache clients update a download's progress and read an entry by key.
 */
package com.norrotro.Hi1Music;

/**
 * What the audio cache offers its clients besides status changes.
 */
interface AudioCacheApi extends StatusListener {
	void setProgress(String filename, int progress);
	
	CacheItem getItem(String key);
}
