// Stand-in for the Vdopia SDK's VDO (com.vdopia.client.android). There is no ad server here: no
// ad type is available unless a test's own call to setAdAvailable says so.
package com.vdopia.client.android;

import android.content.Context;

public class VDO {
	public interface AdEventListener {
		void adShown(int adType);

		void adStart(int adType);

		void noAdsAvailable(int adType, int reason);
	}

	private static AdEventListener sListener;
	private static final java.util.Set<Integer> sAvailable = new java.util.HashSet<Integer>();

	/** For tests only: makes an ad of this type ready (or not). */
	public static void setAdAvailable(int adType, boolean available) {
		if (available) {
			sAvailable.add(adType);
		} else {
			sAvailable.remove(adType);
		}
	}

	public static void initialize(String appKey, Context context) {
	}

	public static boolean isAdAvailable(int adType, Context context) {
		// Availability is static, so it lasts across tests until setAdAvailable(type, false)
		// clears it.
		return sAvailable.contains(adType);
	}

	public static void setListener(AdEventListener listener) {
		sListener = listener;
	}
}
