// Stand-in for the C2DM client library's broadcast receiver (named in the app's manifest): it
// passes registration results and messages on to the app's C2DMBaseReceiver service.
package com.google.android.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class C2DMBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// The library's receiver also sets the result to RESULT_OK here.
		C2DMBaseReceiver.runIntentInService(context, intent);
	}
}
