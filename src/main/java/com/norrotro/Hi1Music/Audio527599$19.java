package com.norrotro.Hi1Music;

import android.widget.Toast;

final class Audio527599$19 implements Runnable {
	final Audio527599 activity;
	
	Audio527599$19(final Audio527599 activity) {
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
