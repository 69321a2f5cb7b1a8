// Stand-in for the Millennial Media SDK's MMAdView (com.millennialmedia.android), used only for
// conversion tracking. Nothing is sent; the goal is logged.
package com.millennialmedia.android;

import android.app.Activity;
import android.util.Log;

public class MMAdView {
	private static final String LOG_TAG = "MMAdView";

	public MMAdView(Activity context, String apid, String adType, int refreshInterval) {
	}

	public void startConversionTrackerWithGoalId(String goalId) {
		Log.d(LOG_TAG, "conversion goal " + goalId);
	}
}
