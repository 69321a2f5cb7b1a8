// Stand-in for the Tapjoy Connect SDK (com.tapjoy.TapjoyConnect), which is not on Maven Central.
// It has only the call the project makes, and reports nothing anywhere.
package com.tapjoy;

import android.content.Context;

public class TapjoyConnect {

	private static TapjoyConnect sInstance;

	private String mAppId;

	private TapjoyConnect(String appId) {
		mAppId = appId;
	}

	/**
	 * Starts the (stand-in) connection; calling it again keeps the first one.
	 */
	public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
		if (sInstance == null)
			sInstance = new TapjoyConnect(appId);
	}

	/**
	 * For tests: the app id of the connection, or null before any connect.
	 */
	public static String getConnectedAppId() {
		return sInstance == null ? null : sInstance.mAppId;
	}
}
