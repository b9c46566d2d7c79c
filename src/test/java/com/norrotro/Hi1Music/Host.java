/*
 * Each test builds one Host before anything else. Its constructor clears static state and binds
 * the single cache service. runUntil, await and settle all drive runOnce, which idles the main
 * looper and runs one recorded start request at a time. Watched broadcasts collect in broadcasts
 * until a test clears them.
 */
package com.norrotro.Hi1Music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Does the Android host's part under Robolectric, which only records started services: runs each
 * started service (one AudioCacheService for all, bound too), idles the main looper, and records
 * the local broadcasts that it is asked to watch.
 */
final class Host {
	final Application app = RuntimeEnvironment.getApplication();
	final ServiceController<AudioCacheService> cacheController;
	final List<Intent> broadcasts = new ArrayList<>();
	
	Host() {
		// A fresh process: no receivers, maps or playlist left from an earlier test
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "sCacheMaps", null);
		Audio527599_PlaylistManager.setCurrentPlaylist(null);
		cacheController = Robolectric.buildService(AudioCacheService.class).create();
		// Registers the binder of the one service, so every bindService for AudioCacheService
		// connects to the instance created here.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
				cacheController.get().onBind(null));
	}
	
	AudioCacheService cacheService() {
		return cacheController.get();
	}
	
	/**
	 * Records the local broadcasts with these actions.
	 */
	Host watch(final String... actions) {
		final IntentFilter filter = new IntentFilter();
		
		for (final String action : actions) {
			filter.addAction(action);
		}
		
		// An intent with a category matches only a filter that lists that category, and the
		// broadcasts watched here are sent with CATEGORY_DEFAULT.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		
		return this;
	}
	
	Intent lastBroadcast(final String action) {
		// Searches newest first, so after repeated broadcasts of one action the latest wins;
		// returns null when none has arrived.
		for (int i = broadcasts.size() - 1; i >= 0; i--) {
			if (action.equals(broadcasts.get(i).getAction())) {
				return broadcasts.get(i);
			}
		}
		
		return null;
	}
	
	/**
	 * Runs started services and idles the main looper until done holds; false after 20 s.
	 */
	boolean runUntil(final BooleanSupplier done) {
		// The deadline is wall-clock time, because downloads and loader threads run for real
		// alongside the looper.
		final long end = System.currentTimeMillis() + 20000;
		
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			
			// When nothing was started, a short sleep lets background threads make progress before
			// the next check.
			if (!runOnce()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					// Restores the interrupt flag and gives up, which counts as a failed wait.
					Thread.currentThread().interrupt();
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Runs the host until a broadcast with the action arrives, and returns it.
	 */
	Intent await(final String action) {
		if (!runUntil(() -> lastBroadcast(action) != null)) {
			throw new AssertionError("no broadcast " + action);
		}
		
		return lastBroadcast(action);
	}
	
	/**
	 * Runs the host until no started service is left.
	 */
	void settle() {
		// Does not wait for background threads, so work they finish later is seen only by a later
		// runOnce.
		while (runOnce()) {
			// next service
		}
	}
	
	/**
	 * Idles the main looper and runs the next started service; false when there was none.
	 */
	@SuppressWarnings("unchecked")
	boolean runOnce() {
		// Idling first lets posted work start services before the queue is read.
		shadowOf(Looper.getMainLooper()).idle();
		
		// Takes and removes the oldest recorded start or bind request.
		final Intent intent = shadowOf(app).getNextStartedService();
		
		if (intent == null) {
			return false;
		}
		
		final Class<?> service;
		
		try {
			service = Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		
		if (service == AudioCacheService.class) {
			// Robolectric records bindService too: the app's bind intent has no action, and the
			// service made in the constructor has answered it
			if (intent.getAction() != null) {
				// Start commands go to the one service instance, so its state carries over from
				// intent to intent.
				cacheController.withIntent(intent).startCommand(0, 1);
			}
		} else {
			// Any other service is treated as an IntentService: it is built fresh for this intent,
			// then created, started and destroyed in one go.
			Robolectric.buildIntentService((Class<? extends IntentService>)service, intent).create()
					.startCommand(0, 1).destroy();
		}
		
		// Idling again delivers what the service posted, such as local broadcasts, before the
		// caller checks its condition.
		shadowOf(Looper.getMainLooper()).idle();
		return true;
	}
}
