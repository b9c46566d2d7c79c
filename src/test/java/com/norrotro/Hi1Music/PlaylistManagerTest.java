/*
 * Tests run Audio527599_PlaylistManager through Host against the stub server and read the results
 * from its broadcasts, their status extra, readStatus and the current playlist. expandAndSave
 * builds the playlist from the resource arrays and saves it as pl. describe flattens a playlist
 * into one line per item, so playlists compare as lists of strings.
 */
package com.norrotro.Hi1Music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String BROADCAST = Audio527599_PlaylistManager.getActionPrefix() + "broadcast.";
	private static final String EXTRA = "com.example.Hi1Music.PlaylistManager.extra.";
	
	private StubServer stub;
	private Host host;
	
	@Before
	public void setUp() throws Exception {
		stub = StubServer.start(new File("stubs/media"), 8089);
		host = new Host().watch(BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED",
				BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "PLAYLIST_SAVED", BROADCAST + "ERROR");
	}
	
	@After
	public void tearDown() {
		stub.stop();
	}
	
	private static List<String> describe(final Playlist playlist) {
		final List<String> lines = new ArrayList<>();
		
		for (final AudioItem item : playlist.items) {
			lines.add(item.type + " " + item.file + " " + item.title + " " + item.description);
		}
		
		return lines;
	}
	
	private void expandAndSave() {
		// Expansion is checked on the current playlist, which this line first sets to an empty
		// one.
		Audio527599_PlaylistManager.setCurrentPlaylist(new Playlist("builtin", "Hi1Music"));
		host.app.startService(Audio527599_PlaylistManager.createExpandIntent(host.app, R.array.playlist_files,
				R.array.playlist_titles, R.array.playlist_descriptions, R.array.playlist_track_types, "pl", true));
		// Both broadcasts are awaited, so the file pl exists once this method returns.
		host.await(BROADCAST + "PLAYLIST_EXPANDED");
		host.await(BROADCAST + "PLAYLIST_SAVED");
	}
	
	@Test
	public void expandSavesAPlaylistThatLoadsBack() {
		expandAndSave();
		
		final List<String> expanded = describe(Audio527599_PlaylistManager.getCurrentPlaylist());
		
		// With the stub up, the station's .pls entry becomes a stream entry with the same title
		// and description; compare the unfetchable test below.
		assertEquals("stream http://localhost:8089/stream Stub Radio The stub station", expanded.get(0));
		assertEquals("file http://localhost:8089/evening.mp3 Evening A track on the stub host", expanded.get(1));
		assertEquals(3, expanded.size());
		// The expanded playlist is handed to AudioService as well.
		assertEquals(expanded, describe(AudioService.playlist));
		
		// Cleared so that only the load from the file can fill it again.
		Audio527599_PlaylistManager.setCurrentPlaylist(null);
		host.app.startService(Audio527599_PlaylistManager.createLoadIntent(host.app, "pl"));
		host.await(BROADCAST + "PLAYLIST_LOADED");
		
		assertEquals(expanded, describe(Audio527599_PlaylistManager.getCurrentPlaylist()));
		// A file that was just written loads as FRESH.
		assertEquals(PlaylistStatus.FRESH, Audio527599_PlaylistManager.readStatus(host.app));
	}
	
	@Test
	public void unfetchablePlaylistEntryStaysAsItIs() throws Exception {
		// With the stub stopped, the .pls cannot be fetched, and expansion keeps the entry as it
		// was.
		stub.stop();
		expandAndSave();
		
		assertEquals("pls http://localhost:8089/station.pls Stub Radio The stub station",
				describe(Audio527599_PlaylistManager.getCurrentPlaylist()).get(0));
		// Restarted so tearDown has a running server to stop.
		stub = StubServer.start(new File("stubs/media"), 8089);
	}
	
	@Test
	public void missingOrStaleFileIsNotLoaded() throws Exception {
		host.app.startService(Audio527599_PlaylistManager.createLoadIntent(host.app, "none"));
		// A file that does not exist gives PLAYLIST_NOT_LOADED with the status NOT_FOUND.
		assertEquals("NOT_FOUND", host.await(BROADCAST + "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		
		expandAndSave();
		// Cleared so the await below cannot find the earlier PLAYLIST_NOT_LOADED.
		host.broadcasts.clear();
		// Five milliseconds make the saved file older than the 1 ms maximum age given below, so it
		// reports STALE.
		Thread.sleep(5);
		host.app.startService(Audio527599_PlaylistManager.createLoadIntent(host.app, "pl")
				.putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
		assertEquals("STALE", host.await(BROADCAST + "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
	}
	
	@Test
	public void cancelDuringALoadReportsCancelled() {
		final IntentServiceController<Audio527599_PlaylistManager> manager = Robolectric.buildIntentService(
				Audio527599_PlaylistManager.class, Audio527599_PlaylistManager.createLoadIntent(host.app, "pl")).create();
		
		// The cancel intent reaches onStartCommand before handleIntent runs the load, so the load
		// reports CANCELLED_LOADING instead of PLAYLIST_LOADED.
		manager.get().onStartCommand(Audio527599_PlaylistManager.createCancelIntent(host.app), 0, 2);
		manager.handleIntent();
		
		assertEquals("CANCELLED_LOADING", host.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "STATUS"));
		assertNull(host.lastBroadcast(BROADCAST + "PLAYLIST_LOADED"));
	}
	
	@Test
	public void saveWithoutAPlaylistIsAnError() {
		// Host's constructor cleared the current playlist, so there is nothing to save.
		host.app.startService(Audio527599_PlaylistManager.createSaveIntent(host.app, "pl"));
		
		assertEquals("ERROR_SAVING", host.await(BROADCAST + "ERROR").getStringExtra(EXTRA + "STATUS"));
		assertEquals(PlaylistStatus.ERROR_SAVING, Audio527599_PlaylistManager.readStatus(host.app));
	}
}
