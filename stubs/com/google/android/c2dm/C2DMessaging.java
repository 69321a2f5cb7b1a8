// Stand-in for the C2DM client library's entry point. There is no C2DM service: register() yields a
// token made here and sends it back the way C2DM did (a REGISTRATION broadcast to the app), and
// deliverMessage() sends a message the way C2DM pushed one (a RECEIVE broadcast).
package com.google.android.c2dm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

public class C2DMessaging {
	/**
	 * senderId is ignored; the library passes it to Google's REGISTER service.
	 */
	public static void register(Context context, String senderId) {
		Intent intent = callbackIntent(context, C2DMBaseReceiver.REGISTRATION_CALLBACK_INTENT);
		intent.putExtra(C2DMBaseReceiver.EXTRA_REGISTRATION_ID, "c2dm-" + UUID.randomUUID().toString());
		context.sendBroadcast(intent);
	}

	/**
	 * Pushes a message to the app, with the extras the server would have sent.
	 */
	public static void deliverMessage(Context context, Bundle extras) {
		Intent intent = callbackIntent(context, C2DMBaseReceiver.C2DM_INTENT);
		intent.putExtras(extras);
		context.sendBroadcast(intent);
	}

	private static Intent callbackIntent(Context context, String action) {
		Intent intent = new Intent(action);
		intent.setPackage(context.getPackageName());
		intent.addCategory(context.getPackageName());
		return intent;
	}
}
