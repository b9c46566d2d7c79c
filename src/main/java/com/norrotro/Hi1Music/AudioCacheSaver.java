/*
 * Looks up the map before checking for cancel. A missing map is reported as ERROR, the same as a
 * failed write, and SAVED follows only a complete write. Every answer carries the start intent's
 * extras.
 */
package com.norrotro.Hi1Music;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app-private file of that name.
 */
public class AudioCacheSaver extends AudioCacheWorker {
	public AudioCacheSaver() {
		super("AudioCacheSaver", true);
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		final String filename = intent.getStringExtra(EXTRA + "FILENAME");
		final AudioCacheMap map = AudioCacheService.getCache(filename);
		
		if (cancelled) {
			broadcast("CANCELLED", intent.getExtras());
			return;
		}
		
		try {
			if (map == null) {
				throw new IOException("No cache map under " + filename);
			}
			
			map.writeFile(this, filename);
			broadcast("SAVED", intent.getExtras());
		} catch (IOException e) {
			broadcast("ERROR", intent.getExtras());
		}
	}
}
