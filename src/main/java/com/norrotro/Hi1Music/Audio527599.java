/*
 * Shows the current playlist as a list of titles and keeps it in step with the playlist service
 * through local broadcasts. A not-loaded answer installs an empty built-in playlist and starts its
 * expansion from the resource arrays; any other answer redraws the list. A tap puts up progress
 * dialog 3 and arms a timeout, then one of three paths fills the track fields and replaces it with
 * info dialog 2: a stream's status page, a cached file's tags, or the item's own title and
 * description. The audio cache service is bound for long-press download or delete and for the
 * cached check; until it connects, cacheService is null and those paths are skipped.
 */
package com.norrotro.Hi1Music;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: the header art over the playlist. A tap shows an item's track info, a long
 * press downloads it into the audio cache or deletes it from there.
 */
public class Audio527599 extends Activity {
	private static final String TAG = "Audio527599";
	static final String PLAYLIST_FILENAME = "playlist";
	static final String CACHE_FILENAME = "audio_cache";
	/**
	 * How long dialog 3 may wait for a result before TrackInfoTimeout removes it and shows a
	 * toast.
	 */
	private static final long TRACK_INFO_TIMEOUT_MILLISECS = 15000;
	/**
	 * How long dialog 2 stays up before trackInfoDisplayTimer removes it.
	 */
	private static final long TRACK_INFO_DISPLAY_MILLISECS = 10000;
	
	/**
	 * Set only by StreamTrackInfoListener.onError, with the text that came with a too-few-fields
	 * or no-body error.
	 */
	String lastBadHtml;
	/**
	 * Fields shown by dialog 2. Every path that shows it sets all six before showDialog(2),
	 * because onPrepareDialog reads them again each time the cached dialog is reshown.
	 */
	String trackInfoTitle = "";
	String trackInfoArtist = "";
	String trackInfoAlbum = "";
	String trackInfoYear = "";
	String trackInfoShoutcast = "";
	String trackInfoDescription = "";
	/**
	 * True from when dialog 2 is shown until trackInfoDisplayTimer runs; pressing OK closes the
	 * dialog but leaves this flag set.
	 */
	boolean showingTrackInfo;
	
	/**
	 * A main-looper handler for both timers and the title-only path; onDestroy clears everything
	 * posted to it.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Kept in the same order as the adapter's titles, so a list position indexes straight into it.
	 */
	private final List<AudioItem> shownItems = new ArrayList<>();
	private ArrayAdapter<String> adapter;
	/**
	 * The timeout armed by the latest tap. A new tap replaces this reference, so
	 * stopTrackInfoTimer cancels only that latest one.
	 */
	private Runnable trackInfoTimeout;
	private final Runnable trackInfoDisplayTimer = () -> {
		removeDialog(2);
		showingTrackInfo = false;
	};
	private AudioCacheService cacheService;
	
	/**
	 * Handles the three playlist broadcasts registered in onCreate. On PLAYLIST_NOT_LOADED it
	 * installs an empty playlist and starts expansion of the built-in arrays into
	 * PLAYLIST_FILENAME. PLAYLIST_LOADED and PLAYLIST_EXPANDED both redraw the list from the
	 * current playlist.
	 */
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Matched by suffix because the full action begins with the manager's prefix.
			if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
				Audio527599_PlaylistManager.setCurrentPlaylist(new Playlist("builtin", getString(R.string.app_name)));
				startService(Audio527599_PlaylistManager.createExpandIntent(Audio527599.this,
						R.array.playlist_files, R.array.playlist_titles, R.array.playlist_descriptions,
						R.array.playlist_track_types, PLAYLIST_FILENAME, true));
			} else {
				showPlaylist(Audio527599_PlaylistManager.getCurrentPlaylist());
			}
		}
	};
	
	/**
	 * Once bound, points the cache service at CACHE_FILENAME. Clearing it on disconnect makes
	 * downloadOrDelete and the cached-file path fall back.
	 */
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(final ComponentName name, final IBinder binder) {
			cacheService = ((ServiceBinder<AudioCacheService>)binder).getService();
			cacheService.switchToFile(CACHE_FILENAME, false);
		}
		
		@Override
		public void onServiceDisconnected(final ComponentName name) {
			cacheService = null;
		}
	};
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		
		final ListView list = findViewById(R.id.playlist);
		
		list.setAdapter(adapter);
		list.setOnItemClickListener((parent, view, position, id) -> showTrackInfoOf(shownItems.get(position)));
		list.setOnItemLongClickListener((parent, view, position, id) -> downloadOrDelete(shownItems.get(position)));
		
		final String prefix = Audio527599_PlaylistManager.getActionPrefix() + "broadcast.";
		final IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
		
		filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
		filter.addAction(prefix + "PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		
		startService(Audio527599_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
		// The cache service is both started and bound, so it keeps running after this activity
		// unbinds in onDestroy.
		startService(new Intent("com.exampledev.Hi1Music.AudioCache.action.START", null, this,
				AudioCacheService.class));
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	protected void onStop() {
		if (!Audio527599_PlaylistManager.isSavingOrExpanding(this)) {
			startService(Audio527599_PlaylistManager.createSaveIntent(this, PLAYLIST_FILENAME));
		}
		
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		if (Audio527599_PlaylistManager.isLoadingOrExpanding(this)) {
			startService(Audio527599_PlaylistManager.createCancelIntent(this));
		}
		
		handler.removeCallbacksAndMessages(null);
		unbindService(cacheConnection);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		super.onDestroy();
	}
	
	/**
	 * Rebuilds both lists from scratch; a null playlist leaves the list empty.
	 */
	private void showPlaylist(final Playlist playlist) {
		shownItems.clear();
		adapter.clear();
		
		if (playlist != null) {
			shownItems.addAll(playlist.items);
			
			for (final AudioItem item : playlist.items) {
				adapter.add(item.title);
			}
		}
	}
	
	/**
	 * Picks the source by item type. A "stream" asks its status page through TrackInfoLoader, and
	 * a "file" that the cache holds has its cached file's tags read. Anything else shows only the
	 * title and description: a pls or m3u entry, an uncached file, or any item while the cache
	 * service is not yet bound. That last path is posted rather than run, so it executes after
	 * showDialog(3) and the timeout are in place.
	 */
	private void showTrackInfoOf(final AudioItem item) {
		showDialog(3);
		trackInfoTimeout = new TrackInfoTimeout(this);
		handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MILLISECS);
		
		if ("stream".equals(item.type)) {
			new TrackInfoLoader(item.file, new StreamTrackInfoListener(this, item)).start();
		} else if ("file".equals(item.type) && (cacheService != null) && cacheService.isCached(item.file)) {
			Playlist.readTrackInfo(cacheService.getFilePath(item.file), new CachedTrackInfoCallback(this, item));
		} else {
			handler.post(new ShowTitleAndDescription(this, item));
		}
	}
	
	/**
	 * A long press toggles the item: a cached file is deleted and anything else is queued for
	 * download. While the service is unbound it returns false, so the long press is not consumed.
	 */
	private boolean downloadOrDelete(final AudioItem item) {
		if (cacheService == null) {
			return false;
		}
		
		if (cacheService.isCached(item.file)) {
			cacheService.deleteCachedFile(item.file);
		} else {
			cacheService.queueDownload(item.file);
		}
		
		return true;
	}
	
	/**
	 * Handles a stream result. The song title goes into the shoutcast line, and artist, album and
	 * year are cleared so values from an earlier cached item don't carry over.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult result) {
		removeDialog(3);
		stopTrackInfoTimer();
		trackInfoTitle = item.title;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoShoutcast = result.songTitle;
		trackInfoDescription = item.description;
		logTrackInfo();
		showingTrackInfo = true;
		startTrackInfoTimer();
		showDialog(2);
	}
	
	/**
	 * Cancels both the pending timeout and the display timer.
	 */
	void stopTrackInfoTimer() {
		handler.removeCallbacks(trackInfoTimeout);
		handler.removeCallbacks(trackInfoDisplayTimer);
	}
	
	/**
	 * Every show path calls stopTrackInfoTimer first, so only one display timer is ever pending.
	 */
	void startTrackInfoTimer() {
		handler.postDelayed(trackInfoDisplayTimer, TRACK_INFO_DISPLAY_MILLISECS);
	}
	
	void logTrackInfo() {
		Log.d(TAG, "title=" + trackInfoTitle + " artist=" + trackInfoArtist + " album=" + trackInfoAlbum
				+ " year=" + trackInfoYear + " shoutcast=" + trackInfoShoutcast
				+ " description=" + trackInfoDescription);
	}
	
	/**
	 * The fields of dialog 2 that aren't empty, a line each.
	 */
	private String trackInfoText() {
		final StringBuilder text = new StringBuilder();
		
		for (final String field : new String[] { trackInfoArtist, trackInfoAlbum, trackInfoYear,
				trackInfoShoutcast, trackInfoDescription }) {
			// Example: artist "A", empty album and year, shoutcast "S" and description "D" give
			// "A\nS\nD". The title is left out because dialog 2 shows it as its title.
			if ((field != null) && !field.isEmpty()) {
				text.append((text.length() > 0) ? "\n" : "").append(field);
			}
		}
		
		return text.toString();
	}
	
	@Override
	protected Dialog onCreateDialog(final int id) {
		if (id == 2) {
			return new AlertDialog.Builder(this).setTitle(trackInfoTitle).setMessage(trackInfoText())
					.setPositiveButton(android.R.string.ok, null).create();
		} else if (id == 3) {
			final ProgressDialog dialog = new ProgressDialog(this);
			
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			
			return dialog;
		}
		
		return super.onCreateDialog(id);
	}
	
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		// A reshown dialog 2 would otherwise keep the title and message from when it was created.
		if (id == 2) {
			dialog.setTitle(trackInfoTitle);
			((AlertDialog)dialog).setMessage(trackInfoText());
		}
	}
	
	/**
	 * Receives TrackInfoLoader's answer for a stream item. On error nothing here closes dialog 3;
	 * the pending TrackInfoTimeout does that.
	 */
	static final class StreamTrackInfoListener implements TrackInfoLoader.LoadListener {
		final Audio527599 activity;
		
		final AudioItem audioItem;
		
		StreamTrackInfoListener(final Audio527599 activity, final AudioItem audioItem) {
			this.activity = activity;
			this.audioItem = audioItem;
		}
		
		@Override
		public final void onLoaded(final LoadResult result) {
			this.activity.showTrackInfo(this.audioItem, result);
		}
		
		@Override
		public final void onError(final String s, int errorCode) {
			// Only a page with too few fields or no body is kept in lastBadHtml; other errors are
			// dropped without any effect.
			if ((errorCode == TrackInfoLoader.ERROR_TOO_FEW_FIELDS)
					|| (errorCode == TrackInfoLoader.ERROR_NO_BODY)) {
				this.activity.lastBadHtml = s;
			}
		}
	}
	
	/**
	 * Gets the tags that Playlist.readTrackInfo reads, on the main thread, and shows them with the
	 * item's description.
	 */
	static final class CachedTrackInfoCallback implements PlaylistCallback {
		final Audio527599 activity;
		
		final AudioItem audioItem;
		
		CachedTrackInfoCallback(final Audio527599 activity, final AudioItem audioItem) {
			this.activity = activity;
			this.audioItem = audioItem;
		}
		
		@Override
		public final void onTrackInfo(final TrackInfo trackInfo) {
			// Dialog 3 is removed and all track fields are set before showDialog(2) is called.
			this.activity.removeDialog(3);
			
			this.activity.stopTrackInfoTimer();
			this.activity.trackInfoTitle = this.audioItem.title;
			
			// A null trackInfo still shows the dialog, with empty artist, album and year.
			if (trackInfo != null) {
				this.activity.trackInfoArtist = trackInfo.artist;
				this.activity.trackInfoAlbum = trackInfo.album;
				this.activity.trackInfoYear = trackInfo.year;
			} else {
				this.activity.trackInfoArtist = "";
				this.activity.trackInfoAlbum = "";
				this.activity.trackInfoYear = "";
			}
			
			this.activity.trackInfoShoutcast = "";
			this.activity.trackInfoDescription = this.audioItem.description;
			
			this.activity.logTrackInfo();
			
			this.activity.showingTrackInfo = true;
			
			this.activity.startTrackInfoTimer();
			
			this.activity.showDialog(2);
		}
	}
	
	/**
	 * Shows dialog 2 with only the item's title and description; every other track field is cleared.
	 */
	static final class ShowTitleAndDescription implements Runnable {
		final Audio527599 activity;
		
		final AudioItem audioItem;
		
		ShowTitleAndDescription(final Audio527599 activity, final AudioItem audioItem) {
			this.activity = activity;
			this.audioItem = audioItem;
		}
		
		@Override
		public final void run() {
			this.activity.removeDialog(3);
			
			// The timer is stopped before it is started, so a running one is restarted rather than
			// doubled.
			this.activity.stopTrackInfoTimer();
			this.activity.startTrackInfoTimer();
			
			this.activity.trackInfoTitle = this.audioItem.title;
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
			this.activity.trackInfoShoutcast = "";
			this.activity.trackInfoDescription = this.audioItem.description;
			
			this.activity.logTrackInfo();
			
			this.activity.showingTrackInfo = true;
			
			this.activity.showDialog(2);
		}
	}
	
	/**
	 * Posted by showTrackInfoOf. Each show path removes it through stopTrackInfoTimer, so it fires
	 * only when no result was shown within the timeout.
	 */
	static final class TrackInfoTimeout implements Runnable {
		final Audio527599 activity;
		
		TrackInfoTimeout(final Audio527599 activity) {
			this.activity = activity;
		}
		
		@Override
		public final void run() {
			// Removes dialog 3 and reports with a long toast that no track info could be had.
			this.activity.removeDialog(3);
			
			Toast.makeText(this.activity, R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG).show();
		}
	}
}
