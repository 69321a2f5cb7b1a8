// Stand-in for AndEngine GLES2's EaseElasticIn ease function (the standard Penner curve).
package org.andengine.util.modifier.ease;

public class EaseElasticIn implements IEaseFunction {
	private static EaseElasticIn sInstance;

	private EaseElasticIn() {
	}

	public static EaseElasticIn getInstance() {
		if(sInstance == null) {
			sInstance = new EaseElasticIn();
		}
		return sInstance;
	}

	@Override
	public float getPercentage(final float pSecondsElapsed, final float pDuration) {
		// Progress is clamped to 0..1 here, unlike AndEngine, which divides elapsed by duration
		// unclamped.
		return getValue(EaseLinear.clamp(pSecondsElapsed, pDuration));
	}

	public static float getValue(final float pPercentage) {
		if(pPercentage <= 0) {
			return 0;
		}
		if(pPercentage >= 1) {
			return 1;
		}
		final float period = 0.3f;
		final float t = pPercentage - 1;
		return (float) -(Math.pow(2, 10 * t) * Math.sin((t - period / 4) * (2 * Math.PI) / period));
	}
}
