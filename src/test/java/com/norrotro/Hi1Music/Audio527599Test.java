/*
 * Tests drive the Audio527599 activity against the stub media server on port 8089, with Host
 * running the services the activity starts and idling the main looper. setUp waits until the
 * expanded three-row playlist is shown. Track info is checked through the latest alert dialog,
 * whose title and message dialogText joins with "|", and tap waits for the activity's
 * showingTrackInfo flag. Tests of status-page failures use station, a short-lived local HTTP
 * server.
 */
package com.norrotro.Hi1Music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class Audio527599Test {
	private StubServer stub;
	private Host host;
	private ActivityController<Audio527599> controller;
	private Audio527599 activity;
	private ListView list;
	
	@Before
	public void setUp() throws Exception {
		stub = StubServer.start(new File("stubs/media"), 8089);
		host = new Host();
		controller = Robolectric.buildActivity(Audio527599.class).setup();
		activity = controller.get();
		list = activity.findViewById(R.id.playlist);
		// The three rows appear only after the services started during setup have run, so the wait
		// goes through the host.
		assertTrue(host.runUntil(() -> list.getCount() == 3));
	}
	
	@After
	public void tearDown() {
		stub.stop();
	}
	
	private String dialogText() {
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		
		return shadowOf(dialog).getTitle() + "|" + shadowOf(dialog).getMessage();
	}
	
	/**
	 * A station whose status page is the given text.
	 */
	private static HttpServer station(final String page) throws Exception {
		// Port 0 asks the system for a free port, which callers read back through getAddress; a
		// backlog of 0 takes the system default.
		final HttpServer station = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		final byte[] bytes = page.getBytes(StandardCharsets.UTF_8);
		
		station.createContext("/7.html", exchange -> {
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		station.start();
		
		return station;
	}
	
	private void tap(final int position) {
		// The flag is cleared first, so the wait below passes only once this click has set it
		// again.
		activity.showingTrackInfo = false;
		shadowOf(list).performItemClick(position);
		assertTrue(host.runUntil(() -> activity.showingTrackInfo));
	}
	
	@Test
	public void opensWithTheExpandedPlaylist() {
		final List<Object> rows = new ArrayList<>();
		
		for (int i = 0; i < list.getCount(); i++) {
			rows.add(list.getItemAtPosition(i));
		}
		
		assertEquals(List.of("Stub Radio", "Evening", "Morning"), rows);
	}
	
	@Test
	public void leavingSavesThePlaylist() {
		final File saved = activity.getFileStreamPath(Audio527599.PLAYLIST_FILENAME);
		
		// The file written during setup is removed first, so its presence afterwards proves that
		// pausing and stopping wrote it again, once settle has run the started service.
		assertTrue(saved.delete());
		controller.pause().stop();
		host.settle();
		assertTrue(saved.exists());
	}
	
	@Test
	public void streamShowsTheSongFromItsServer() {
		tap(0);
		
		// The message puts the song title from the stub's status page above the row's description.
		assertEquals("Stub Radio|evening\nThe stub station", dialogText());
	}
	
	@Test
	public void badStatusPageIsKeptAndTheTimeoutTells() throws Exception {
		final HttpServer station = station("<html>off the air</html>");
		
		try {
			final Playlist playlist = new Playlist("bad", "bad");
			
			// A one-item playlist whose stream points at the local station, so the loader asks
			// that server for /7.html.
			playlist.items.add(new AudioItem("http://localhost:" + station.getAddress().getPort() + "/stream",
					"Bad", "", "stream"));
			Audio527599_PlaylistManager.setCurrentPlaylist(playlist);
			// Sent as the playlist service's PLAYLIST_LOADED broadcast with the default category,
			// so the activity takes up the playlist just set.
			LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(
					Audio527599_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED")
					.addCategory(Intent.CATEGORY_DEFAULT));
			host.runUntil(() -> list.getCount() == 1);
			
			shadowOf(list).performItemClick(0);
			// A page with no body leads to the loader's no-body error, which carries the page
			// text, and the activity keeps that text in lastBadHtml.
			assertTrue(host.runUntil(() -> activity.lastBadHtml != null));
			assertEquals("<html>off the air</html>", activity.lastBadHtml);
			// No toast yet: the toast appears only after the timeout below.
			assertNull(ShadowToast.getTextOfLatestToast());
			
			// idleFor moves the looper's virtual clock 20 s ahead and runs the delayed tasks
			// without a real wait. The timeout then shows the toast and clears showingTrackInfo.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
			assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
			assertFalse(activity.showingTrackInfo);
		} finally {
			station.stop(0);
		}
	}
	
	@Test
	public void fileNotCachedShowsTitleAndDescription() {
		tap(1);
		
		// A track that is not cached has no tags, so the message holds only the description.
		assertEquals("Evening|A track on the stub host", dialogText());
		
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertFalse(activity.showingTrackInfo);
	}
	
	@Test
	public void longPressDownloadsThenTapShowsTagsThenLongPressDeletes() {
		final AudioCacheService cache = host.cacheService();
		final String track = "http://localhost:8089/evening.mp3";
		
		// A long press on the uncached row starts its download; the same press on a cached row
		// deletes it, as the end of the test shows.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		assertTrue(host.runUntil(() -> cache.isCached(track)));
		
		final String path = cache.getFilePath(track);
		
		assertTrue(new File(path).isFile());
		// The shadow retriever answers only for this exact path, so the tags are added after the
		// cached file's path is known.
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stub Artist");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "2025");
		tap(1);
		assertEquals("Evening|Stub Artist\n2025\nA track on the stub host", dialogText());
		
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		assertTrue(host.runUntil(() -> !cache.isCached(track)));
		assertFalse(new File(path).exists());
	}
	
	@Test
	public void trackInfoLoaderErrorCodes() throws Exception {
		final HttpServer station = station("<html><body>1,1,1</body></html>");
		final List<Integer> codes = new ArrayList<>();
		final TrackInfoLoader.LoadListener listener = new TrackInfoLoader.LoadListener() {
			@Override
			public void onLoaded(final LoadResult result) {
				codes.add(0);
			}
			
			@Override
			public void onError(final String s, final int errorCode) {
				codes.add(errorCode);
			}
		};
		
		final String url = "http://localhost:" + station.getAddress().getPort() + "/stream";
		
		// The first loader reaches the three-field page and gets ERROR_TOO_FEW_FIELDS. After the
		// station stops, the second loader cannot connect and gets ERROR_IO.
		new TrackInfoLoader(url, listener).start();
		// runUntil idles the main looper, which runs the callbacks the loader thread posted there.
		assertTrue(host.runUntil(() -> codes.size() == 1));
		station.stop(0);
		new TrackInfoLoader(url, listener).start();
		assertTrue(host.runUntil(() -> codes.size() == 2));
		
		assertEquals(List.of(TrackInfoLoader.ERROR_TOO_FEW_FIELDS, TrackInfoLoader.ERROR_IO), codes);
	}
}
