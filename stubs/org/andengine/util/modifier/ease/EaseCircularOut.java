// Stand-in for AndEngine GLES2's EaseCircularOut ease function (the standard Penner curve).
package org.andengine.util.modifier.ease;

public class EaseCircularOut implements IEaseFunction {
	private static EaseCircularOut sInstance;

	private EaseCircularOut() {
	}

	public static EaseCircularOut getInstance() {
		if(sInstance == null) {
			sInstance = new EaseCircularOut();
		}
		return sInstance;
	}

	@Override
	public float getPercentage(final float pSecondsElapsed, final float pDuration) {
		// Clamps progress to 0..1 first; AndEngine passes elapsed/duration through unclamped.
		return getValue(EaseLinear.clamp(pSecondsElapsed, pDuration));
	}

	public static float getValue(final float pPercentage) {
		final float t = pPercentage - 1;
		return (float) Math.sqrt(1 - t * t);
	}
}
