// Stand-in for AndEngine GLES2's EaseQuadIn ease function (the standard Penner curve).
package org.andengine.util.modifier.ease;

public class EaseQuadIn implements IEaseFunction {
	private static EaseQuadIn sInstance;

	private EaseQuadIn() {
	}

	public static EaseQuadIn getInstance() {
		if(sInstance == null) {
			sInstance = new EaseQuadIn();
		}
		return sInstance;
	}

	@Override
	public float getPercentage(final float pSecondsElapsed, final float pDuration) {
		// Clamps progress to 0..1 first; AndEngine passes elapsed/duration through unclamped.
		return getValue(EaseLinear.clamp(pSecondsElapsed, pDuration));
	}

	public static float getValue(final float pPercentage) {
		return pPercentage * pPercentage;
	}
}
