// Stand-in for the Tapjoy Connect SDK (com.tapjoy.TapjoyConnect), which is not on Maven Central.
// It has only the call the project makes, and reports nothing anywhere.
package com.tapjoy;

import android.content.Context;

public class TapjoyConnect {

	private static TapjoyConnect sInstance;

	private TapjoyConnect() {
	}

	/**
	 * Starts the (stand-in) connection; calling it again keeps the first one.
	 */
	public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
		if (sInstance == null)
			sInstance = new TapjoyConnect();
	}
}
