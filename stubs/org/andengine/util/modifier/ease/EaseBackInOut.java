// Stand-in for AndEngine GLES2's EaseBackInOut ease function (the standard Penner curve).
package org.andengine.util.modifier.ease;

public class EaseBackInOut implements IEaseFunction {
	private static EaseBackInOut sInstance;

	private EaseBackInOut() {
	}

	public static EaseBackInOut getInstance() {
		if(sInstance == null) {
			sInstance = new EaseBackInOut();
		}
		return sInstance;
	}

	@Override
	public float getPercentage(final float pSecondsElapsed, final float pDuration) {
		// Clamps progress to 0..1 before easing, whereas AndEngine passes elapsed/duration through
		// unclamped.
		return getValue(EaseLinear.clamp(pSecondsElapsed, pDuration));
	}

	public static float getValue(final float pPercentage) {
		final float s = 1.70158f * 1.525f;
		float t = pPercentage * 2;
		if(t < 1) {
			return 0.5f * (t * t * ((s + 1) * t - s));
		}
		t -= 2;
		return 0.5f * (t * t * ((s + 1) * t + s) + 2);
	}
}
