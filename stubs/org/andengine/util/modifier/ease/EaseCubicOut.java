// Stand-in for AndEngine GLES2's EaseCubicOut ease function (the standard Penner curve).
package org.andengine.util.modifier.ease;

public class EaseCubicOut implements IEaseFunction {
	private static EaseCubicOut sInstance;

	private EaseCubicOut() {
	}

	public static EaseCubicOut getInstance() {
		if(sInstance == null) {
			sInstance = new EaseCubicOut();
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
		return t * t * t + 1;
	}
}
