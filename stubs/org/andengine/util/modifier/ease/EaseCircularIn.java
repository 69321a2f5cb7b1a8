// Stand-in for AndEngine GLES2's EaseCircularIn ease function (the standard Penner curve).
package org.andengine.util.modifier.ease;

public class EaseCircularIn implements IEaseFunction {
	private static EaseCircularIn sInstance;

	private EaseCircularIn() {
	}

	public static EaseCircularIn getInstance() {
		if(sInstance == null) {
			sInstance = new EaseCircularIn();
		}
		return sInstance;
	}

	@Override
	public float getPercentage(final float pSecondsElapsed, final float pDuration) {
		// Clamps progress to 0..1 before easing; AndEngine's version divides elapsed by duration
		// unclamped.
		return getValue(EaseLinear.clamp(pSecondsElapsed, pDuration));
	}

	public static float getValue(final float pPercentage) {
		return (float) -(Math.sqrt(1 - pPercentage * pPercentage) - 1);
	}
}
