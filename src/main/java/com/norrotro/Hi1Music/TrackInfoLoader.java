/*
 * Once start is called, runs on its own thread: it fetches the status page, takes the text between
 * the body tags, splits it on commas and posts one callback to the main looper. That callback is
 * onLoaded with the trimmed last field, or onError with a negative code. For I/O errors the string
 * is the exception message; for parse errors it is the whole page.
 */
package com.norrotro.Hi1Music;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Gets a SHOUTCAST v1 stream server's status page ("/7.html" on the stream's host and port) off
 * the main thread and answers on it. The page's body is "currentlisteners,streamstatus,
 * peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
 */
final class TrackInfoLoader extends Thread {
	interface LoadListener {
		void onLoaded(LoadResult result);
		
		void onError(String s, int errorCode);
	}
	
	static final int ERROR_NO_BODY = -1;
	static final int ERROR_IO = -2;
	static final int ERROR_TOO_FEW_FIELDS = -3;
	/**
	 * Number of fields in the body, and also the split limit, so the last field (the song title)
	 * keeps any commas it contains.
	 */
	private static final int FIELD_COUNT = 7;
	
	private final String streamUrl;
	private final LoadListener listener;
	/**
	 * Tied to the main looper when the loader is built, so callbacks land on the main thread
	 * whichever thread creates the loader.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	
	TrackInfoLoader(final String streamUrl, final LoadListener listener) {
		this.streamUrl = streamUrl;
		this.listener = listener;
	}
	
	@Override
	public void run() {
		final String page;
		HttpURLConnection connection = null;
		
		try {
			final URL stream = new URL(streamUrl);
			
			// Only the stream's protocol, host and port are kept, and the status page path
			// replaces its path and query. A stream URL without a port gives -1, which the URL
			// constructor takes as the protocol's default port.
			connection = (HttpURLConnection)new URL(stream.getProtocol(), stream.getHost(),
					stream.getPort(), "/7.html").openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			
			try (InputStream in = connection.getInputStream()) {
				final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				final byte[] buffer = new byte[4096];
				
				for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
					bytes.write(buffer, 0, n);
				}
				
				page = bytes.toString("UTF-8");
			}
		} catch (IOException e) {
			// Reached on a bad URL, a timeout after 10 s, or an HTTP error status, which makes
			// getInputStream throw. The message may be null, and String.valueOf turns it into the
			// text "null".
			mainHandler.post(() -> listener.onError(String.valueOf(e.getMessage()), ERROR_IO));
			return;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		
		// The tags are searched in a lower-case copy so that <BODY> matches too, and the indexes
		// are then applied to the original page so the title keeps its case.
		final String lowerPage = page.toLowerCase();
		final int bodyStart = lowerPage.indexOf("<body>");
		// Searching from bodyStart + 1 puts the end tag after the start tag. When bodyStart is -1
		// the search starts at 0, and the check below still fails.
		final int bodyEnd = lowerPage.indexOf("</body>", bodyStart + 1);
		
		if ((bodyStart < 0) || (bodyEnd < 0)) {
			mainHandler.post(() -> listener.onError(page, ERROR_NO_BODY));
			return;
		}
		
		// Example: the body "12,1,40,100,30,128,Artist - Song, Part 2" gives seven fields, and the
		// last is "Artist - Song, Part 2"; the body "1,1,1" gives three fields and so the
		// too-few-fields error.
		final String[] fields = page.substring(bodyStart + "<body>".length(), bodyEnd).split(",", FIELD_COUNT);
		
		if (fields.length < FIELD_COUNT) {
			mainHandler.post(() -> listener.onError(page, ERROR_TOO_FEW_FIELDS));
		} else {
			mainHandler.post(() -> listener.onLoaded(new LoadResult(fields[FIELD_COUNT - 1].trim())));
		}
	}
}
