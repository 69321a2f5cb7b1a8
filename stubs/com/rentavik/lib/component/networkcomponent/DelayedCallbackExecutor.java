// Stand-in for the Rentavik mediation SDK's DelayedCallbackExecutor
// (com.rentavik.lib.component.networkcomponent): runs a callback on the main looper after a delay.
package com.rentavik.lib.component.networkcomponent;

import android.os.Handler;
import android.os.Looper;

public class DelayedCallbackExecutor {
	private final long mDelay;
	private final Runnable mCallback;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public DelayedCallbackExecutor(long delay, Runnable callback) {
		mDelay = delay;
		mCallback = callback;
	}

	public void execute() {
		mHandler.postDelayed(mCallback, mDelay);
	}

	/** Drops callbacks not yet run. */
	public void clear() {
		mHandler.removeCallbacks(mCallback);
	}
}
