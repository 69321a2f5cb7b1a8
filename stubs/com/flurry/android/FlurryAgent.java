// Stand-in for the Flurry analytics SDK's FlurryAgent (com.flurry.android). Nothing is sent; the
// calls are logged.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent {
	private static final String LOG_TAG = "FlurryAgent";

	public static void onStartSession(Context context, String apiKey) {
		Log.d(LOG_TAG, "onStartSession " + apiKey);
	}

	public static void onEndSession(Context context) {
		Log.d(LOG_TAG, "onEndSession");
	}

	public static void onEvent(String eventId) {
		Log.d(LOG_TAG, "onEvent " + eventId);
	}

	public static void onEvent(String eventId, Map<String, String> parameters) {
		Log.d(LOG_TAG, "onEvent " + eventId + " " + parameters);
	}
}
