// Stand-in for the C2DM (Android Cloud to Device Messaging) client library's base service, in the
// form the app's receiver extends (with the onNotificationSelected callback). C2DM's intents reach
// it through C2DMBroadcastReceiver; it hands a registration or a message to its callback.
package com.google.android.c2dm;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

public abstract class C2DMBaseReceiver extends IntentService {
	public static final String REGISTRATION_CALLBACK_INTENT = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String C2DM_INTENT = "com.google.android.c2dm.intent.RECEIVE";

	public static final String EXTRA_REGISTRATION_ID = "registration_id";

	public C2DMBaseReceiver(String senderId) {
		super(senderId);
	}

	protected abstract void onMessage(Context context, Intent intent);

	// onError, onUnregistered and onNotificationSelected are declared for the app's receiver, which
	// overrides them; nothing here sends an error, an unregistration or a selected notification.
	public abstract void onError(Context context, String errorId);

	public abstract void onRegistered(Context context, String registrationId);

	public abstract void onUnregistered(Context context);

	protected abstract void onNotificationSelected(Context context, Intent intent);

	@Override
	protected void onHandleIntent(Intent intent) {
		handleIntent(this, intent);
	}

	/**
	 * Hands one C2DM intent to its callback.
	 */
	public void handleIntent(Context context, Intent intent) {
		String action = intent.getAction();
		// Every REGISTRATION intent goes to onRegistered, even one without registration_id; the
		// library sends error and unregistered extras to onError and onUnregistered instead.
		if (REGISTRATION_CALLBACK_INTENT.equals(action)) {
			onRegistered(context, intent.getStringExtra(EXTRA_REGISTRATION_ID));
		} else if (C2DM_INTENT.equals(action)) {
			onMessage(context, intent);
		}
	}

	/**
	 * Starts the app's receiver service (the one service of the package that extends this class)
	 * with the intent.
	 */
	static void runIntentInService(Context context, Intent intent) {
		// Unlike the library, no wake lock is held, and the service is found by its class rather
		// than by the fixed C2DMReceiver name.
		ComponentName service = findReceiverService(context);
		if (service != null) {
			Intent serviceIntent = new Intent(intent);
			serviceIntent.setComponent(service);
			context.startService(serviceIntent);
		}
	}

	static ComponentName findReceiverService(Context context) {
		try {
			ServiceInfo[] services = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services;
			if (services != null) {
				for (ServiceInfo info : services) {
					Class<?> serviceClass;
					try {
						serviceClass = Class.forName(info.name);
					} catch (ClassNotFoundException e) {
						continue;
					}
					if (C2DMBaseReceiver.class.isAssignableFrom(serviceClass)) {
						return new ComponentName(context.getPackageName(), info.name);
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return null;
	}
}
