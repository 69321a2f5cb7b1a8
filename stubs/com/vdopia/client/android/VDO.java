// Stand-in for the Vdopia SDK's VDO (com.vdopia.client.android). There is no ad server here: no
// ad type is ever available.
package com.vdopia.client.android;

import android.content.Context;

public class VDO {
	public interface AdEventListener {
		void adShown(int adType);

		void adStart(int adType);

		void noAdsAvailable(int adType, int reason);
	}

	private static AdEventListener sListener;

	public static void initialize(String appKey, Context context) {
	}

	public static boolean isAdAvailable(int adType, Context context) {
		return false;
	}

	public static void setListener(AdEventListener listener) {
		sListener = listener;
	}
}
