/*
 * Reports false when no context was handed in, when there is no connectivity manager, or when no
 * network is active. Otherwise it returns whether the active network is connected.
 */
package com.norrotro.Hi1Music;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network is connected; AudioCacheService hands in the context.
 */
final class NetworkChecker {
	static volatile Context context;
	
	private NetworkChecker() {
	}
	
	static boolean isAvailable() {
		final ConnectivityManager manager = (context == null) ? null
				: (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo info = (manager == null) ? null : manager.getActiveNetworkInfo();
		
		return ((info != null) && info.isConnected());
	}
}
