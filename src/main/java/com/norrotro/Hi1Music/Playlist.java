/*
 * Holds an ordered list of AudioItems plus where playback stands: current index, shuffle, repeat
 * mode and position. PlaylistFile moves that state to and from a binary app-private file.
 * PlaylistExpander builds it from parallel string arrays, fetching .pls entries and splitting them
 * into streams. Both hand their result on, through the Playlist constructor and build()
 * respectively. readTrackInfo reads a file's tags on its own thread and calls back on the main
 * thread.
 */
package com.norrotro.Hi1Music;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist with its playback state. PlaylistFile reads and writes it, PlaylistExpander builds
 * it from the built-in string arrays.
 */
public class Playlist {
	final String id;
	final String name;
	final List<AudioItem> items = new ArrayList<>();
	int currentIndex;
	boolean shuffleMode;
	int repeatMode;
	long position;
	
	Playlist(final String id, final String name) {
		this.id = id;
		this.name = name;
	}
	
	/**
	 * Copies the file's items and state into this playlist's own list, so later changes to the
	 * file's list don't reach it.
	 */
	Playlist(final PlaylistFile file, final Context context) {
		this(file.id, file.name);
		items.addAll(file.items);
		currentIndex = file.currentIndex;
		shuffleMode = file.shuffleMode;
		repeatMode = file.repeatMode;
		position = file.position;
	}
	
	/**
	 * Reads the artist, album and year tags of a file off the main thread and answers on it.
	 */
	static void readTrackInfo(final String path, final PlaylistCallback callback) {
		// Starts a fresh thread per call. Posting the result through a main-looper handler means
		// the callback may touch views.
		new Thread(() -> {
			TrackInfo trackInfo = null;
			final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			
			try {
				retriever.setDataSource(path);
				final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
				final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
				final String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
				
				// A file with none of the three tags yields null, and the callback then shows
				// empty artist, album and year. A file with only a year gives TrackInfo("", "",
				// year).
				if ((artist != null) || (album != null) || (year != null)) {
					trackInfo = new TrackInfo((artist != null) ? artist : "",
							(album != null) ? album : "", (year != null) ? year : "");
				}
			} catch (RuntimeException e) {
				// An unreadable file has no tags
			} finally {
				// The retriever is released on every path, including after a failed setDataSource.
				try {
					retriever.release();
				} catch (IOException ignored) {
				}
			}
			
			// Copied into a final local so the lambda can capture it.
			final TrackInfo result = trackInfo;
			
			new Handler(Looper.getMainLooper()).post(() -> callback.onTrackInfo(result));
		}).start();
	}
	
	/**
	 * A playlist as stored in the app's private file: PlaylistFile() loads one,
	 * PlaylistFile(Playlist) writes one.
	 */
	static final class PlaylistFile {
		enum PlaylistFileState {
			READING,
			WRITING,
			DONE,
			FAILED,
			CANCELLED
		}
		
		/**
		 * Volatile so another thread can set CANCELLED while load runs.
		 */
		volatile PlaylistFileState state;
		/**
		 * When the file was written.
		 */
		long timestamp;
		private String id;
		private String name;
		private final List<AudioItem> items = new ArrayList<>();
		private int currentIndex;
		private boolean shuffleMode;
		private int repeatMode;
		private long position;
		
		PlaylistFile() {
		}
		
		PlaylistFile(final Playlist playlist) {
			id = playlist.id;
			name = playlist.name;
			items.addAll(playlist.items);
			currentIndex = playlist.currentIndex;
			shuffleMode = playlist.shuffleMode;
			repeatMode = playlist.repeatMode;
			position = playlist.position;
		}
		
		boolean isCancelled() {
			return (state == PlaylistFileState.CANCELLED);
		}
		
		/**
		 * Throws FileNotFoundException when there is no such file and IOException when it is
		 * broken; setting state to CANCELLED stops the read.
		 */
		void load(final Context context, final String filename) throws IOException {
			// Fields are read in exactly the order write puts them; changing one means changing
			// the other.
			state = PlaylistFileState.READING;
			
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(
					context.openFileInput(filename)))) {
				timestamp = in.readLong();
				id = in.readUTF();
				name = in.readUTF();
				currentIndex = in.readInt();
				shuffleMode = in.readBoolean();
				repeatMode = in.readInt();
				position = in.readLong();
				
				// Each entry is four UTF strings: file, title, description, type. A cancel stops
				// between entries, leaving items partly filled.
				for (int count = in.readInt(); (count > 0) && !isCancelled(); count--) {
					items.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
				}
			} catch (IOException e) {
				// FAILED is set before rethrowing, also for FileNotFoundException, which is an
				// IOException.
				state = PlaylistFileState.FAILED;
				throw e;
			}
			
			// A cancel during the read keeps CANCELLED instead of having it overwritten with DONE.
			if (!isCancelled()) {
				state = PlaylistFileState.DONE;
			}
		}
		
		/**
		 * Stamps the current time before writing; the caller owns the stream and closes it.
		 * writeUTF throws on null, so id, name and every item string must be set.
		 */
		void write(final DataOutputStream out) throws IOException {
			timestamp = System.currentTimeMillis();
			out.writeLong(timestamp);
			out.writeUTF(id);
			out.writeUTF(name);
			out.writeInt(currentIndex);
			out.writeBoolean(shuffleMode);
			out.writeInt(repeatMode);
			out.writeLong(position);
			// The count goes before the entries so load knows how many to read.
			out.writeInt(items.size());
			
			for (final AudioItem item : items) {
				out.writeUTF(item.file);
				out.writeUTF(item.title);
				out.writeUTF(item.description);
				out.writeUTF(item.type);
			}
		}
	}
	
	/**
	 * Builds a playlist from parallel arrays; a "pls" entry is fetched and replaced by the streams
	 * that it lists.
	 */
	static final class PlaylistExpander {
		enum ExpandState {
			PENDING,
			RUNNING,
			DONE,
			CANCELLED
		}
		
		/**
		 * Starts PENDING. A cancel can come in any state, and expand moves only from the state it
		 * expects, so CANCELLED is never overwritten.
		 */
		volatile ExpandState state = ExpandState.PENDING;
		final String id;
		final String name;
		int currentIndex;
		boolean shuffleMode;
		int repeatMode;
		long position;
		private final List<AudioItem> items = new ArrayList<>();
		
		PlaylistExpander(final String id, final String name) {
			this.id = id;
			this.name = name;
		}
		
		/**
		 * Synchronized with expand's state changes, so a cancel that falls between one of its
		 * checks and its set is not lost.
		 */
		synchronized void cancel() {
			state = ExpandState.CANCELLED;
		}
		
		boolean isCancelled() {
			return (state == ExpandState.CANCELLED);
		}
		
		PlaylistExpander expand(final String[] files, final String[] titles,
				final String[] descriptions, final String[] trackTypes) {
			synchronized (this) {
				// Only PENDING moves to RUNNING. An expander cancelled before it started skips the
				// loop because of the cancel check.
				if (state == ExpandState.PENDING) {
					state = ExpandState.RUNNING;
				}
			}
			
			// The arrays are indexed in parallel, so titles, descriptions and trackTypes must be
			// at least as long as files.
			for (int i = 0; (i < files.length) && !isCancelled(); i++) {
				// Example: a pls entry listing two streams adds two "stream" items with the same
				// title and description. A pls that can't be fetched, or lists nothing, stays as
				// one "pls" item.
				final List<String> streams = "pls".equals(trackTypes[i]) ? fetchStreams(files[i]) : null;
				
				if ((streams == null) || streams.isEmpty()) {
					items.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
				} else {
					for (final String stream : streams) {
						items.add(new AudioItem(stream, titles[i], descriptions[i], "stream"));
					}
				}
			}
			
			synchronized (this) {
				// A cancelled run keeps CANCELLED, and items then holds only the entries made
				// before the cancel.
				if (state == ExpandState.RUNNING) {
					state = ExpandState.DONE;
				}
			}
			
			// Returns this so that expand(...).build() can be chained.
			return this;
		}
		
		/**
		 * Copies items into a new Playlist, so later changes to the expander don't reach it.
		 */
		Playlist build() {
			final Playlist playlist = new Playlist(id, name);
			
			playlist.items.addAll(items);
			playlist.currentIndex = currentIndex;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.position = position;
			
			return playlist;
		}
		
		/**
		 * The stream URLs that a .pls file lists ("FileN=url"), or null when it can't be fetched.
		 */
		private static List<String> fetchStreams(final String url) {
			final List<String> streams = new ArrayList<>();
			HttpURLConnection connection = null;
			
			try {
				connection = (HttpURLConnection)new URL(url).openConnection();
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(
						connection.getInputStream(), "UTF-8"))) {
					for (String line = reader.readLine(); line != null; line = reader.readLine()) {
						line = line.trim();
						
						if (line.matches("(?i)file\\d+=.+")) {
							streams.add(line.substring(line.indexOf('=') + 1).trim());
						}
					}
				}
			} catch (IOException e) {
				// Any fetch failure returns null so the caller keeps the original entry.
				return null;
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
			
			return streams;
		}
	}
}
