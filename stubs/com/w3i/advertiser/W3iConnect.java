// Stand-in for the W3i advertiser SDK's W3iConnect (com.w3i.advertiser). Nothing is sent; the
// run of the app is logged.
package com.w3i.advertiser;

import android.content.Context;
import android.util.Log;

public class W3iConnect {
	private static final String LOG_TAG = "W3iConnect";

	public W3iConnect(Context context, boolean log) {
	}

	public void appWasRun(int appId) {
		Log.d(LOG_TAG, "appWasRun " + appId);
	}
}
