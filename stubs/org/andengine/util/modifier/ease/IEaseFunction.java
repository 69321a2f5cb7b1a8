// Stand-in for AndEngine GLES2's IEaseFunction: maps elapsed time over a duration to a progress.
package org.andengine.util.modifier.ease;

public interface IEaseFunction {
	public float getPercentage(final float pSecondsElapsed, final float pDuration);
}
