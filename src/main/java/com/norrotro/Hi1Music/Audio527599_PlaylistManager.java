/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome as a local broadcast. Every status change is kept in a field and also committed to
 * private SharedPreferences, so the static is... helpers can read it without a running service. A
 * static currentPlaylist links the actions: a successful load or expand replaces it, and expand
 * and save read it. That means an expand needs an earlier load or setCurrentPlaylist. A cancel
 * request is handled in onStartCommand on the main thread, which sets volatile flags that the
 * worker checks after loading or expanding.
 */
package com.norrotro.Hi1Music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.norrotro.Hi1Music.Playlist.PlaylistExpander;
import com.norrotro.Hi1Music.Playlist.PlaylistExpander.ExpandState;
import com.norrotro.Hi1Music.Playlist.PlaylistFile;
import com.norrotro.Hi1Music.Playlist.PlaylistFile.PlaylistFileState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio527599_PlaylistManager extends IntentService {
	/**
	 * SharedPreferences file and key that hold the name of the last PlaylistStatus.
	 */
	private static final String PREFS_NAME = "com.example.Hi1Music.Audio527599.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	private static final String ACTION_LOAD = "com.example.Hi1Music.Audio527599.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.example.Hi1Music.Audio527599.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.example.Hi1Music.Audio527599.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.example.Hi1Music.Audio527599.PlaylistManager.action.CANCEL";
	
	private static final String ACTION_PLAYLIST_LOADED =
			"com.example.Hi1Music.Audio527599.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED =
			"com.example.Hi1Music.Audio527599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED =
			"com.example.Hi1Music.Audio527599.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED =
			"com.example.Hi1Music.Audio527599.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.example.Hi1Music.Audio527599.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = "com.example.Hi1Music.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.Hi1Music.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.example.Hi1Music.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.example.Hi1Music.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.example.Hi1Music.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.example.Hi1Music.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.example.Hi1Music.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.example.Hi1Music.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.example.Hi1Music.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * This is static, so it outlives any single service instance; callers reach it through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * These are volatile because the worker thread writes them in onHandleIntent while
	 * onStartCommand and onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistFile playlistFile;
	private volatile PlaylistExpander playlistExpander;
	
	/**
	 * Only onStartCommand sets this flag. It then stays set for this service instance, so a later
	 * expand intent in the same instance reports CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	
	public Audio527599_PlaylistManager() {
		super("Audio527599_PlaylistManager");
	}
	
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio527599_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 makes loadPlaylist accept the file at any age, overriding the one-day
		// default in onHandleIntent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * The four ids name parallel string-array resources that are handed to
	 * PlaylistExpander.expand.
	 */
	static Intent createExpandIntent(final Context context, final int filesResId,
			final int titlesResId, final int descriptionsResId, final int trackTypesResId,
			final String filename, final boolean saveAfterExpanding) {
		final Intent intent = new Intent(ACTION_EXPAND, null, context,
				Audio527599_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
		intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
		intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
		intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
		
		return intent;
	}
	
	static Intent createSaveIntent(final Context context, final String filename) {
		return new Intent(ACTION_SAVE, null, context, Audio527599_PlaylistManager.class)
				.putExtra(EXTRA_FILENAME, filename);
	}
	
	static Intent createCancelIntent(final Context context) {
		return new Intent(ACTION_CANCEL, null, context, Audio527599_PlaylistManager.class);
	}
	
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		
		// The new PlaylistFile is stored in the field before loading so a cancel or onDestroy on
		// the main thread can mark it.
		playlistFile = new PlaylistFile();
		
		try {
			final long now = System.currentTimeMillis();
			
			playlistFile.load(this, filename);
			
			// A cancelled or FAILED load returns null without changing the status, which stays
			// LOADING.
			if ((!playlistFile.isCancelled()) && (playlistFile.state != PlaylistFileState.FAILED)) {
				final long fileAgeInMillisecs = (now - playlistFile.timestamp);
				
				// The age must fall between 0 and the maximum. For example, a file two days old
				// against one day (86,400,000 ms) is STALE, and a timestamp in the future gives a
				// negative age, which is also STALE.
				if ((maxAgeMillisecs <= 0) || ((fileAgeInMillisecs >= 0)
						&& (fileAgeInMillisecs <= maxAgeMillisecs))) {
					playlist = new Playlist(playlistFile, this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent updates currentPlaylist and
					// broadcasts.
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			}
		} catch (FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	static PlaylistStatus readStatus(final ContextWrapper cw) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if ((prefs != null) && prefs.contains(PREF_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored text does not name a
			// PlaylistStatus constant.
			s = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return s;
	}
	
	public static String getActionPrefix() {
		return "com.example.Hi1Music.Audio527599.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(final Playlist playlist) {
		Audio527599_PlaylistManager.currentPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null or empty name is reported as ERROR_SAVING without writing anything.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			
			playlistFile = new PlaylistFile(playlist);
			
			try {
				playlistFile.state = PlaylistFileState.WRITING;
				
				DataOutputStream dos = null;
				
				try {
					dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(
							filename, Context.MODE_PRIVATE)));
					playlistFile.write(dos);
					playlistFile.state = PlaylistFileState.DONE;
				} catch (IOException ioe) {
					// The exception is rethrown so the outer catch reaches the ERROR_SAVING path.
					// The finally blocks still flush and then close the stream, and close runs
					// even if flush throws.
					playlistFile.state = PlaylistFileState.FAILED;
					throw ioe;
				} finally {
					if (dos != null) {
						try {
							dos.flush();
						} finally {
							dos.close();
						}
					}
				}
				
				setStatus(PlaylistStatus.SAVED);
				
				final Intent intent = new Intent();
				
				intent.setAction(ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				
				broadcastManager.sendBroadcast(intent);
				
				// This return skips the error reporting below, which only an IOException reaches.
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The field serves the instance and the broadcasts. The persisted copy serves readStatus.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so readers on other threads see the new status once
				// this returns.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The extra carries the current status field, so setStatus must run before each call.
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return Audio527599_PlaylistManager.currentPlaylist;
	}
	
	/**
	 * These read the persisted status rather than an instance field, so they work from any
	 * context.
	 */
	static boolean isExpanding(final ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Unless a save is running, an in-progress read or write is marked CANCELLED, and a
		// pending or running expansion is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if ((playlistFile.state == PlaylistFileState.READING)
						|| (playlistFile.state == PlaylistFileState.WRITING)) {
					playlistFile.state = PlaylistFileState.CANCELLED;
				}
			}
		}
		
		if ((playlistExpander != null) && ((playlistExpander.state == ExpandState.PENDING)
				|| (playlistExpander.state == ExpandState.RUNNING))) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		// IntentService handles queued intents one at a time on a single worker thread.
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age: one day
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Cancellation is checked before the result, so a loaded playlist is dropped
					// and currentPlaylist stays unchanged.
					if ((cancelled) || ((playlistFile != null)
							&& (playlistFile.isCancelled())) || ((playlistExpander != null)
							&& (playlistExpander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					} else if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						
						broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// currentPlaylist is updated before the broadcast, so receivers calling
						// getCurrentPlaylist get the new playlist.
						Audio527599_PlaylistManager.currentPlaylist = playlist;
						
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						
						broadcastManager.sendBroadcast(broadcastIntent);
						
						return;
					} else {
						final Intent broadcastIntent = new Intent();
						
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells why nothing loaded: NOT_FOUND, STALE, ERROR_LOADING, or
						// LOADING after a cancelled or failed read.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						
						broadcastManager.sendBroadcast(broadcastIntent);
						
						return;
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist sourcePlaylist = Audio527599_PlaylistManager.currentPlaylist;
				
				if (sourcePlaylist != null) {
					final String playlistId = sourcePlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename also passes the empty check, because "".equals(null) is
					// false. With the flag set, savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = ((!"".equals(filename))
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					Playlist expandedPlaylist = null;
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
					} else {
						final Resources resources = getResources();
						
						if (resources != null) {
							playlistExpander = new PlaylistExpander(sourcePlaylist.id,
									sourcePlaylist.name);
							
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(
									descriptionsResId);
							final String[] trackTypes = resources.getStringArray(
									trackTypesResId);
							
							// The source's position and modes are copied so the expanded playlist
							// resumes in the same place.
							playlistExpander.currentIndex = sourcePlaylist.currentIndex;
							playlistExpander.shuffleMode = sourcePlaylist.shuffleMode;
							playlistExpander.repeatMode = sourcePlaylist.repeatMode;
							playlistExpander.position = sourcePlaylist.position;
							
							expandedPlaylist = playlistExpander.expand(files, titles, descriptions,
									trackTypes).build();
						}
					}
					
					// An expander cancelled during expand wins over any playlist it built.
					if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						final Intent i = new Intent();
						
						i.setAction(ACTION_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						
						// As with loading, currentPlaylist is replaced before the broadcast.
						// Saving then happens after the expanded broadcast.
						Audio527599_PlaylistManager.currentPlaylist = expandedPlaylist;
						
						i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						
						broadcastManager.sendBroadcast(i);
						
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or sets ERROR_SAVING when there is no current
				// playlist or filename.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audio527599_PlaylistManager.currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (playlistFile != null) {
					playlistFile.state = PlaylistFileState.CANCELLED;
				}
				
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
