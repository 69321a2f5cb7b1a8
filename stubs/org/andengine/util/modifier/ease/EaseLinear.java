// Stand-in for AndEngine GLES2's EaseLinear ease function (the standard Penner curve).
package org.andengine.util.modifier.ease;

public class EaseLinear implements IEaseFunction {
	private static EaseLinear sInstance;

	private EaseLinear() {
	}

	public static EaseLinear getInstance() {
		if(sInstance == null) {
			sInstance = new EaseLinear();
		}
		return sInstance;
	}

	@Override
	public float getPercentage(final float pSecondsElapsed, final float pDuration) {
		return getValue(EaseLinear.clamp(pSecondsElapsed, pDuration));
	}

	public static float getValue(final float pPercentage) {
		return pPercentage;
	}

	/**
	 * Unlike AndEngine, whose ease functions divide elapsed by duration unclamped, this gives 1
	 * for a duration of zero or less and caps the result to 0..1, e.g. 3s of 2s gives 1, not 1.5.
	 */
	static float clamp(final float pSecondsElapsed, final float pDuration) {
		if(pDuration <= 0 || pSecondsElapsed >= pDuration) {
			return 1;
		}
		if(pSecondsElapsed <= 0) {
			return 0;
		}
		return pSecondsElapsed / pDuration;
	}
}
