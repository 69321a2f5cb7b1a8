// Stand-in for AndEngine GLES2's EaseSineOut ease function (the standard Penner curve).
package org.andengine.util.modifier.ease;

public class EaseSineOut implements IEaseFunction {
	private static EaseSineOut sInstance;

	private EaseSineOut() {
	}

	public static EaseSineOut getInstance() {
		if(sInstance == null) {
			sInstance = new EaseSineOut();
		}
		return sInstance;
	}

	@Override
	public float getPercentage(final float pSecondsElapsed, final float pDuration) {
		// Clamps progress to 0..1 first; AndEngine passes elapsed/duration through unclamped.
		return getValue(EaseLinear.clamp(pSecondsElapsed, pDuration));
	}

	public static float getValue(final float pPercentage) {
		return (float) Math.sin(pPercentage * Math.PI / 2);
	}
}
