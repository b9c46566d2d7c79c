/*
 * A mutable cache entry with volatile fields, so threads see each other's writes. A new entry
 * starts READY with an empty path, zero progress and not retained.
 */
package com.norrotro.Hi1Music;

/**
 * One entry of the audio cache: where the track's file is, how far its download got, and whether
 * the file is kept.
 */
public final class CacheItem {
	public enum CacheStatus {
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR
	}
	
	volatile String path = "";
	volatile CacheStatus status = CacheStatus.READY;
	volatile int progress;
	volatile boolean retained;
	
	static CacheItem empty() {
		return new CacheItem();
	}
}
