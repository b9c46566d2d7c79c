/*
 * Streams an HTTP response into a file, checking the status code and content type before writing.
 * Reads go in 8 KB chunks, and PROGRESS is broadcast each time at least PROGRESS_STEP_BYTES more
 * have arrived, plus once at the end. A cancel stops the loop and deletes the partial file. Any
 * IOException also deletes it and adds the message under ERROR_MESSAGE.
 */
package com.norrotro.Hi1Music;

import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Downloads FROM_URI to TO_PATH. Answers DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or
 * ERROR, each with the start intent's extras.
 */
public class FileDownloader extends AudioCacheWorker {
	/**
	 * With 8192-byte reads, a report comes every 8 full reads: at 65536 bytes, 131072 bytes and so
	 * on.
	 */
	private static final long PROGRESS_STEP_BYTES = 65536;
	
	public FileDownloader() {
		super("FileDownloader", false);
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		final Bundle extras = intent.getExtras();
		final File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
		final String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
		final List<String> refusedTypes = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
		HttpURLConnection connection = null;
		
		try {
			connection = (HttpURLConnection)new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
			}
			
			final String contentType = connection.getContentType();
			// Only the media type counts, lowercased: "Audio/MPEG; charset=x" becomes
			// "audio/mpeg". Entries in the refused list must therefore be lower case to match.
			final String mimeType = (contentType == null) ? "" : contentType.split(";")[0].trim().toLowerCase();
			
			if ((refusedTypes != null) && refusedTypes.contains(mimeType)) {
				throw new IOException("Refused content type " + mimeType);
			}
			
			// This is -1 when the server sends no length, and it is passed on unchanged in
			// TOTAL_BYTES.
			final long totalBytes = connection.getContentLengthLong();
			long bytes = 0;
			long reportedBytes = 0;
			
			broadcast("DOWNLOADING", extras);
			
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				final byte[] buffer = new byte[8192];
				
				// The cancelled check sits in the loop condition, so a destroy stops the copy at
				// the next chunk.
				for (int n = in.read(buffer); (n >= 0) && !cancelled; n = in.read(buffer)) {
					out.write(buffer, 0, n);
					bytes += n;
					
					if (bytes - reportedBytes >= PROGRESS_STEP_BYTES) {
						reportedBytes = bytes;
						broadcastProgress(extras, bytes, totalBytes);
					}
				}
			}
			
			if (cancelled) {
				file.delete();
				broadcast("CANCELLED", extras);
			} else {
				broadcastProgress(extras, bytes, totalBytes);
				broadcast("DOWNLOADED", extras);
			}
		} catch (IOException e) {
			file.delete();
			
			// Builds a copy so ERROR_MESSAGE is not added to the shared extras bundle.
			final Bundle error = new Bundle(extras);
			
			error.putString(EXTRA + "ERROR_MESSAGE", e.getMessage());
			broadcast("ERROR", error);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
	
	private void broadcastProgress(final Bundle extras, final long bytes, final long totalBytes) {
		// Builds a copy per report so the byte counts stay out of the shared extras bundle.
		final Bundle progress = new Bundle(extras);
		
		progress.putLong(EXTRA + "PROGRESS_BYTES", bytes);
		progress.putLong(EXTRA + "TOTAL_BYTES", totalBytes);
		broadcast("PROGRESS", progress);
	}
}
