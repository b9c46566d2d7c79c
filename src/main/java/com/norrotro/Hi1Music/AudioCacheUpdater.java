/*
 * Marks one key as downloaded in a cache file. It uses the map the service has registered under
 * that name; failing that it reads the file, and failing that it starts a new map. It then sets
 * the path, retained flag and DOWNLOADED status and saves. It answers SAVED, CANCELLED or ERROR
 * with the intent's extras.
 */
package com.norrotro.Hi1Music;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY at PATH) in the cache file AUDIO_CACHE_FILENAME, which is not
 * the service's current one, and saves that file.
 */
public class AudioCacheUpdater extends AudioCacheWorker {
	static final String ACTION_SET_DOWNLOADED = "com.exampledev.Hi1Music.AudioCacheUpdater.action.SET_DOWNLOADED";
	
	public AudioCacheUpdater() {
		super("AudioCacheUpdater", true);
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		// Intents with any other action are dropped without a broadcast.
		if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
			return;
		}
		
		final String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra(EXTRA + "KEY");
		
		try {
			AudioCacheMap map = AudioCacheService.getCache(filename);
			
			if (map == null) {
				try {
					map = AudioCacheMap.readFile(this, filename);
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(null);
				}
			}
			
			map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
			map.setRetained(key, true);
			// Status is set last, so a status listener sees the entry with its path and retained
			// flag already in place.
			map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
			
			if (cancelled) {
				broadcast("CANCELLED", intent.getExtras());
			} else {
				map.writeFile(this, filename);
				broadcast("SAVED", intent.getExtras());
			}
		} catch (IOException e) {
			broadcast("ERROR", intent.getExtras());
		}
	}
}
