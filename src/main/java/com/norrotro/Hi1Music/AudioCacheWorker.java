/*
 * A shared base for the cache's IntentService workers. Each subclass handles intents one at a time
 * on a background thread and reports through local broadcasts named after the worker and the
 * outcome. Foreground workers post a download notification when created. cancelled is set by
 * onDestroy on the main thread and read on the worker thread, hence volatile; subclasses check it
 * between steps.
 */
package com.norrotro.Hi1Music;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * A worker of the audio cache: handles one intent at a time and answers with local broadcasts
 * "com.exampledev.Hi1Music.<name>.broadcast.<NAME>". A destroy midway marks it cancelled.
 */
abstract class AudioCacheWorker extends IntentService {
	static final String EXTRA = "com.exampledev.Hi1Music.extra.";
	private static final int NOTIFICATION_ID = 1;
	
	private final String name;
	private final boolean foreground;
	volatile boolean cancelled;
	
	AudioCacheWorker(final String name, final boolean foreground) {
		super(name);
		this.name = name;
		this.foreground = foreground;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Started with startForegroundService, so it has to go to the foreground
		if (foreground) {
			startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
					.setContentTitle(getString(R.string.audio_manager_notification_channel))
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.build());
		}
	}
	
	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
	
	final void broadcast(final String action, final Bundle extras) {
		// The default category is added and the request's extras are copied onto the answer, so
		// receivers can tell which request it answers.
		final Intent intent = new Intent("com.exampledev.Hi1Music." + name + ".broadcast." + action);
		
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		if (extras != null) {
			intent.putExtras(extras);
		}
		
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
