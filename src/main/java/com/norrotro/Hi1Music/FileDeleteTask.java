/*
 * An AsyncTask that deletes the single path passed to execute and hands File.delete's result to
 * the callback. Only the first path is used.
 */
package com.norrotro.Hi1Music;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells the callback on the main thread whether it went.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	interface Callback {
		void onDone(boolean ok);
	}
	
	private final Callback callback;
	
	FileDeleteTask(final Callback callback) {
		this.callback = callback;
	}
	
	@Override
	protected Boolean doInBackground(final String... paths) {
		return new File(paths[0]).delete();
	}
	
	@Override
	protected void onPostExecute(final Boolean ok) {
		callback.onDone(ok);
	}
}
