/*
 * Stub server: stands in for the radio station and for the host of the tracks, which can't be
 * reached here. It serves the files of a folder (the station's .pls, the tracks as audio/mpeg),
 * "/stream", the station's stream, which plays the current song, and "/7.html", the SHOUTCAST v1
 * status page that reports it. The current song is the first audio file of the folder.
 *
 * Run: java stubs/StubServer.java [folder, default stubs/media] [port, default 8089]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves a folder's files over HTTP on the loopback address, plus a stream of the first .mp3 by
 * name and a status line, while shared atomic counters track current stream listeners and their
 * peak.
 */
public final class StubServer {
	private static final int MAX_LISTENERS = 32;
	private static final int BITRATE = 128;
	
	private final HttpServer server;
	private final File folder;
	private final AtomicInteger listeners = new AtomicInteger();
	private final AtomicInteger peakListeners = new AtomicInteger();
	
	private StubServer(final File folder, final int port) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}
	
	public static StubServer start(final File folder, final int port) throws IOException {
		return new StubServer(folder, port);
	}
	
	public void stop() {
		server.stop(0);
	}
	
	public static void main(final String[] args) throws IOException {
		final StubServer stub = start(new File((args.length > 0) ? args[0] : "stubs/media"),
				(args.length > 1) ? Integer.parseInt(args[1]) : 8089);
		
		System.out.println("Stub server on http://localhost:" + stub.server.getAddress().getPort() + "/");
	}
	
	/**
	 * The first audio file of the folder by name, or null.
	 */
	private File currentSong() {
		final File[] songs = folder.listFiles((dir, name) -> name.endsWith(".mp3"));
		
		if ((songs == null) || (songs.length == 0)) {
			return null;
		}
		
		Arrays.sort(songs);
		return songs[0];
	}
	
	private void handle(final HttpExchange exchange) throws IOException {
		final String path = exchange.getRequestURI().getPath();
		
		try {
			if ("/7.html".equals(path)) {
				final File song = currentSong();
				final String title = (song == null) ? "" : song.getName().replaceFirst("\\.mp3$", "");
				// The fifth field repeats the peak count, where a SHOUTCAST v1 status page gives
				// unique listeners.
				final String body = listeners.get() + "," + ((song == null) ? 0 : 1) + "," + peakListeners.get()
						+ "," + MAX_LISTENERS + "," + peakListeners.get() + "," + BITRATE + "," + title;
				
				send(exchange, 200, "text/html", ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
			} else if ("/stream".equals(path)) {
				final File song = currentSong();
				
				peakListeners.accumulateAndGet(listeners.incrementAndGet(), Math::max);
				
				try {
					// Sends the whole song once with a fixed length and then closes, unlike a live
					// station stream, which keeps sending audio.
					sendFile(exchange, song);
				} finally {
					listeners.decrementAndGet();
				}
			} else {
				// Only the folder's own files, no sub-folders
				sendFile(exchange, path.lastIndexOf('/') == 0 ? new File(folder, path.substring(1)) : null);
			}
		} finally {
			exchange.close();
		}
	}
	
	private static void sendFile(final HttpExchange exchange, final File file) throws IOException {
		if ((file == null) || !file.isFile()) {
			send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
		} else {
			send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
		}
	}
	
	private static String contentType(final String name) {
		if (name.endsWith(".mp3")) {
			return "audio/mpeg";
		} else if (name.endsWith(".pls")) {
			return "audio/x-scpls";
		} else if (name.endsWith(".m3u")) {
			return "audio/x-mpegurl";
		} else if (name.endsWith(".html")) {
			return "text/html";
		}
		
		return "application/octet-stream";
	}
	
	private static void send(final HttpExchange exchange, final int status, final String type,
			final byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
