/*
 * Receives the cache entry's filename together with its new status.
 */
package com.norrotro.Hi1Music;

/**
 * Told of each status change of a cache entry.
 */
interface StatusListener {
	void onStatusChanged(String filename, CacheItem.CacheStatus status);
}
