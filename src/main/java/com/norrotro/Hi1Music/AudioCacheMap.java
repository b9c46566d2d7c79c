/*
 * Keeps cache entries per track key in a concurrent map and creates an empty entry on first write,
 * so setters never see null. Status changes are pushed to statusListener. Un-retaining an entry
 * deletes its file on a background task and reports the outcome to deleteListener. readFile and
 * writeFile share one binary layout: an entry count, then each entry's key, path, status name,
 * progress and retained flag.
 */
package com.norrotro.Hi1Music;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: a track's URL to its cache entry. Safe to read off the main thread; saved to
 * and loaded from an app-private file.
 */
public class AudioCacheMap {
	interface DeleteListener {
		void onDeleted(String filename, String path, boolean ok);
	}
	
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);
	
	/**
	 * The folder that downloads go to; AudioCacheService hands it in.
	 */
	static volatile String directory = "";
	
	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
	volatile StatusListener statusListener;
	volatile DeleteListener deleteListener;
	
	AudioCacheMap(final DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}
	
	/**
	 * computeIfAbsent makes creation atomic, so two threads setting the same new key share one
	 * entry.
	 */
	private CacheItem item(final String key) {
		return items.computeIfAbsent(key, k -> new CacheItem());
	}
	
	void setStatus(final String key, final CacheItem.CacheStatus status) {
		item(key).status = status;
		
		// The listener is read once into a local, so a reset to null between the test and the call
		// can't cause a NullPointerException.
		final StatusListener listener = statusListener;
		
		if (listener != null) {
			listener.onStatusChanged(key, status);
		}
	}
	
	void setProgress(final String key, final int progress) {
		item(key).progress = progress;
	}
	
	void setPath(final String key, final String path) {
		item(key).path = path;
	}
	
	/**
	 * Un-retaining an entry whose file is there deletes the file.
	 */
	void setRetained(final String key, final boolean retained) {
		// The path is captured before anything changes and is handed to the task, so a later
		// setPath doesn't change which file is deleted.
		final CacheItem item = item(key);
		final String path = item.path;
		
		item.retained = retained;
		
		if (!retained && !path.isEmpty() && new File(path).exists()) {
			new FileDeleteTask(ok -> {
				final DeleteListener listener = deleteListener;
				
				if (listener != null) {
					listener.onDeleted(key, path, ok);
				}
			}).execute(path);
		}
	}
	
	boolean isCached(final String key) {
		final CacheItem item = items.get(key);
		
		// An entry counts as cached only when it is retained and has a path; its status is not
		// checked.
		return ((item != null) && item.retained && !item.path.isEmpty());
	}
	
	String getFilePath(final String key) {
		final CacheItem item = items.get(key);
		
		return (item != null) ? item.path : "";
	}
	
	CacheItem getItem(final String key) {
		final CacheItem item = items.get(key);
		
		// A missing key gets a fresh empty item that is not stored. Callers can read its fields
		// without a null check, but writes to it are lost.
		return (item != null) ? item : CacheItem.empty();
	}
	
	boolean contains(final String key) {
		return items.containsKey(key);
	}
	
	/**
	 * Takes in the other map's entries; they win over this map's.
	 */
	void merge(final AudioCacheMap other) {
		items.putAll(other.items);
	}
	
	String getDirectory() {
		return directory;
	}
	
	String generateTempPath(final String key) {
		// Returns a random UUID name under the download folder. The key is not used, so two calls
		// for the same key give different paths.
		return new File(getDirectory(), UUID.randomUUID().toString()).getPath();
	}
	
	/**
	 * Reads the app-private file; a missing one throws FileNotFoundException.
	 */
	static AudioCacheMap readFile(final Context context, final String filename) throws IOException {
		final AudioCacheMap map = new AudioCacheMap(null);
		
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(
				context.openFileInput(filename)))) {
			// The stored count drives the loop. A file cut short throws EOFException, which is an
			// IOException, from the reads.
			for (int count = in.readInt(); count > 0; count--) {
				final CacheItem item = new CacheItem();
				final String key = in.readUTF();
				
				item.path = in.readUTF();
				// An unknown status name makes valueOf throw IllegalArgumentException, which the
				// catch below turns into an IOException so callers see one failure type.
				item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
				item.progress = in.readInt();
				item.retained = in.readBoolean();
				map.items.put(key, item);
			}
		} catch (IllegalArgumentException e) {
			throw new IOException("Broken cache file " + filename, e);
		}
		
		return map;
	}
	
	void writeFile(final Context context, final String filename) throws IOException {
		// Written from a copy so the count matches the entries actually written, even if the map
		// changes meanwhile.
		final Map<String, CacheItem> snapshot = new HashMap<>(items);
		
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
				context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
			out.writeInt(snapshot.size());
			
			for (final Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
				final CacheItem item = entry.getValue();
				
				out.writeUTF(entry.getKey());
				out.writeUTF(item.path);
				out.writeUTF(item.status.name());
				out.writeInt(item.progress);
				out.writeBoolean(item.retained);
			}
		}
	}
}
