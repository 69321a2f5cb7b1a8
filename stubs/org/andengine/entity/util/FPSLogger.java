// Stand-in for AndEngine GLES2's FPSLogger: an update handler that logs the frame rate now and then.
package org.andengine.entity.util;

import org.andengine.engine.handler.IUpdateHandler;

import android.util.Log;

/**
 * Logs only the average frame rate, without the shortest and longest frame times that AndEngine's
 * FPSLogger also reports.
 */
public class FPSLogger implements IUpdateHandler {
	private static final float INTERVAL = 5;

	private float mSecondsElapsed;
	private int mFrames;

	@Override
	public void onUpdate(final float pSecondsElapsed) {
		this.mSecondsElapsed += pSecondsElapsed;
		this.mFrames++;
		if(this.mSecondsElapsed >= INTERVAL) {
			Log.d("AndEngine", "FPS: " + (this.mFrames / this.mSecondsElapsed));
			this.reset();
		}
	}

	@Override
	public void reset() {
		this.mSecondsElapsed = 0;
		this.mFrames = 0;
	}
}
