/*
 * An intent service that loads one cache file per intent and answers with a broadcast carrying the
 * intent's extras. It sends LOADED after registering the map with AudioCacheService, CANCELLED if
 * it is destroyed during the read, and FILE_NOT_FOUND or ERROR on failure.
 */
package com.norrotro.Hi1Music;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private cache file FILENAME into a new map and registers it under that name. A
 * file that a merge has marked not found is not read again.
 */
public class AudioCacheLoader extends AudioCacheWorker {
	public AudioCacheLoader() {
		super("AudioCacheLoader", false);
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		final String filename = intent.getStringExtra(EXTRA + "FILENAME");
		
		try {
			// With MERGE_AND_DELETE, a file the service already knows to be missing is reported
			// not found without reading storage.
			if (intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false)
					&& AudioCacheService.isNotFound(this, filename)) {
				throw new FileNotFoundException(filename);
			}
			
			final AudioCacheMap map = AudioCacheMap.readFile(this, filename);
			
			if (cancelled) {
				broadcast("CANCELLED", intent.getExtras());
			} else {
				AudioCacheService.registerCache(filename, map);
				broadcast("LOADED", intent.getExtras());
			}
		} catch (FileNotFoundException e) {
			broadcast("FILE_NOT_FOUND", intent.getExtras());
		} catch (IOException e) {
			broadcast("ERROR", intent.getExtras());
		}
	}
}
