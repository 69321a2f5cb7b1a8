/*
 * Adapts a RemoteServiceCommand to AsyncTask, calling its four hooks in a fixed order across the
 * UI and background threads.
 */
package com.meldelix.toybox.utils;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Runs a RemoteServiceCommand off the UI thread: preExecute on the UI thread, then execute and
 * postExecuteOnCurrentThread in the background, then postExecuteOnCallbackThread back on the UI
 * thread.
 */
public class RemoteServiceAsyncTask extends AsyncTask<Void, Void, Void> {

	protected Context mContext;
	protected RemoteServiceCommand<?> mCommand;

	public RemoteServiceAsyncTask(Context context, RemoteServiceCommand<?> command) {
		mContext = context;
		mCommand = command;
	}

	@Override
	protected void onPreExecute() {
		mCommand.preExecute();
	}

	@Override
	protected Void doInBackground(Void... params) {
		mCommand.execute();
		// Runs on the same background thread once execute returns; an exception thrown by either
		// call ends the task without onPostExecute.
		mCommand.postExecuteOnCurrentThread();
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		mCommand.postExecuteOnCallbackThread();
	}
}
