// Stand-in for AndEngine GLES2's EaseCircularInOut ease function (the standard Penner curve).
package org.andengine.util.modifier.ease;

public class EaseCircularInOut implements IEaseFunction {
	private static EaseCircularInOut sInstance;

	private EaseCircularInOut() {
	}

	public static EaseCircularInOut getInstance() {
		if(sInstance == null) {
			sInstance = new EaseCircularInOut();
		}
		return sInstance;
	}

	@Override
	public float getPercentage(final float pSecondsElapsed, final float pDuration) {
		// Clamps progress to 0..1 first, which AndEngine's version does not do.
		return getValue(EaseLinear.clamp(pSecondsElapsed, pDuration));
	}

	public static float getValue(final float pPercentage) {
		if(pPercentage < 0.5f) {
			return 0.5f * EaseCircularIn.getValue(2 * pPercentage);
		}
		return 0.5f * EaseCircularOut.getValue(2 * pPercentage - 1) + 0.5f;
	}
}
