/*
 * Tests drive the one AudioCacheService bound through Host against the stub server's files. They
 * check results through the cache broadcasts that setUp watches and through the map files written
 * to app storage. Each test starts on the map file cache_a, and download queues the evening track
 * and returns the path from its DOWNLOADED broadcast.
 */
package com.norrotro.Hi1Music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String CACHE = "com.exampledev.Hi1Music.AudioCache.broadcast.";
	private static final String EXTRA = "com.exampledev.Hi1Music.extra.";
	private static final String TRACK = "http://localhost:8089/evening.mp3";
	
	private StubServer stub;
	private Host host;
	private AudioCacheService service;
	
	@Before
	public void setUp() throws Exception {
		stub = StubServer.start(new File("stubs/media"), 8089);
		host = new Host();
		service = host.cacheService();
		service.switchToFile("cache_a", false);
		// settle finishes the work the switch started before the watch begins, so none of its
		// broadcasts are recorded.
		host.settle();
		host.watch(CACHE + "DOWNLOADED", CACHE + "ALREADY_IN_CACHE", CACHE + "ERROR", CACHE + "DELETED",
				CACHE + "SAVED", CACHE + "LOADED");
	}
	
	@After
	public void tearDown() {
		stub.stop();
	}
	
	private String download() {
		assertTrue(service.queueDownload(TRACK));
		// await returns the newest matching broadcast, so a test that downloads twice clears the
		// recorded broadcasts in between.
		return host.await(CACHE + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
	}
	
	@Test
	public void downloadCachesTheFileAndSavesTheMap() throws Exception {
		final String path = download();
		
		assertEquals(16766, new File(path).length());
		assertTrue(service.isCached(TRACK));
		assertEquals(path, service.getFilePath(TRACK));
		assertEquals("cache_a", host.await(CACHE + "SAVED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(AudioCacheMap.readFile(host.app, "cache_a").isCached(TRACK));
		
		// A second request for a cached track answers with ALREADY_IN_CACHE and the same path, and
		// leaves no foreground notification attached.
		assertTrue(service.queueDownload(TRACK));
		assertEquals(path, host.await(CACHE + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(shadowOf(service).isLastForegroundNotificationAttached());
	}
	
	@Test
	public void refusedContentTypeIsAnError() {
		final String page = "http://localhost:8089/7.html";
		
		// The service refuses the status page because of its text/html type: the error message
		// names that type, and the entry ends in ERROR.
		assertTrue(service.queueDownload(page));
		assertTrue(host.await(CACHE + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
		assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(page).status);
		assertFalse(service.isCached(page));
	}
	
	@Test
	public void noNetworkNoDownload() {
		// With no active network the request is refused at once, and the entry keeps its READY
		// status.
		shadowOf((ConnectivityManager)host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		
		assertFalse(service.queueDownload(TRACK));
		assertEquals(CacheItem.CacheStatus.READY, service.getItem(TRACK).status);
		assertFalse(shadowOf(service).isLastForegroundNotificationAttached());
	}
	
	@Test
	public void deleteAndUnretainRemoveTheFile() {
		final String path = download();
		
		assertTrue(service.deleteCachedFile(TRACK));
		assertEquals(path, host.await(CACHE + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(TRACK));
		
		// Cleared so the DELETED awaited below comes from the unretain, not from the delete above.
		host.broadcasts.clear();
		
		final String again = download();
		
		service.setRetained(TRACK, false);
		assertEquals(again, host.await(CACHE + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(new File(again).exists());
	}
	
	@Test
	public void savedCacheFileLoadsBack() {
		download();
		host.await(CACHE + "SAVED");
		
		// as a new process would: nothing registered, the map comes from the file
		AudioCacheService.registerCache("cache_a", null);
		service.switchToFile("cache_a", false);
		// Loading runs in a started service, so the map is still empty right after the switch and
		// fills once LOADED arrives.
		assertFalse(service.isCached(TRACK));
		host.await(CACHE + "LOADED");
		assertTrue(service.isCached(TRACK));
	}
	
	@Test
	public void mergeAndDeleteTakesInAnOldCacheFile() throws Exception {
		final String oldTrack = "http://localhost:8089/morning.mp3";
		// An old map file holding a retained entry for a second track, written under another name.
		final AudioCacheMap old = new AudioCacheMap(null);
		
		old.setPath(oldTrack, new File(host.app.getFilesDir(), "morning").getPath());
		old.setRetained(oldTrack, true);
		old.writeFile(host.app, "old_cache");
		
		// AudioCacheLoader is started directly with the old file's name and the merge-and-delete
		// flag.
		host.app.startService(new Intent(host.app, AudioCacheLoader.class)
				.putExtra(EXTRA + "FILENAME", "old_cache").putExtra(EXTRA + "MERGE_AND_DELETE", true));
		host.await(CACHE + "LOADED");
		
		assertTrue(service.isCached(oldTrack));
		// The old file may be deleted after LOADED arrives, so the test waits for that.
		assertTrue(host.runUntil(() -> !host.app.getFileStreamPath("old_cache").exists()));
		assertTrue(AudioCacheService.isNotFound(host.app, "old_cache"));
		// The merge keeps the service's map registered under cache_a rather than replacing it.
		assertEquals(service.cacheMap, AudioCacheService.getCache("cache_a"));
	}
	
	@Test
	public void downloadForAnotherCacheFileGoesThroughTheUpdater() throws Exception {
		assertTrue(service.queueDownload(TRACK));
		// The switch happens while the download is still queued, so the finished download is
		// recorded in cache_a's file and not in the map now in use.
		service.switchToFile("cache_b", false);
		
		final String path = host.await(CACHE + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
		
		assertFalse(service.isCached(TRACK));
		assertEquals(path, AudioCacheMap.readFile(host.app, "cache_a").getFilePath(TRACK));
		assertTrue(AudioCacheMap.readFile(host.app, "cache_a").isCached(TRACK));
	}
}
