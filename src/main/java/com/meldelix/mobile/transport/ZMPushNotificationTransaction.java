/*
 * Builds calls to ZMPushNotificationController, or to a controller the caller names, for
 * registering a device token, changing notification settings and reporting a received
 * notification. Each method sets the function name and writes into the shared parameters object,
 * so keys from earlier calls stay. For example, addDeviceToken followed by setSinglePnSetting
 * leaves deviceToken alongside the setting under setPushNotificationValue.
 */
package com.meldelix.mobile.transport;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ZMPushNotificationTransaction extends ZMTransaction {
	private static final String CONTROLLER_NAME = "ZMPushNotificationController";
	public final static String KEY_PUSH_NOTIFICATION_SETTING_TYPE = "pushNotificationType";
	public final static String KEY_PUSH_NOTIFICATION_SETTING_VALUE = "value";
	public final static String KEY_DEVICE_TOKEN = "deviceToken";
	public final static String KEY_PUSH_NOTIFICATION_INFO = "pushNotificationInfo";
	private static final String TAG = ZMPushNotificationTransaction.class.getSimpleName();

	public ZMPushNotificationTransaction(JSONObject parameters) {
		super(parameters, CONTROLLER_NAME);
	}

	/**
	 * Lets the caller target another controller with the same request methods.
	 */
	public ZMPushNotificationTransaction(JSONObject parameters, String controllerName) {
		super(parameters, controllerName);
	}

	public ZMPushNotificationTransaction(JSONObject parameters, ZMTransactionListener listener) {
		super(parameters, listener, CONTROLLER_NAME);
	}
	
	public ZMPushNotificationTransaction(JSONObject parameters, ZMTransactionListener listener, String controllerName) {
		super(parameters, listener, controllerName);
	}

	public void addDeviceToken(String pDeviceToken) {
		_functionName = "addDeviceToken"; // probably shouldn't hardcode these
		try {
			_parameters.put(KEY_DEVICE_TOKEN, pDeviceToken);
		} catch (JSONException e) {
			Log.e(TAG, "Bad device token data for json", e);
		}
	}

	public void setSinglePnSetting(String category, boolean value) {
		_functionName = "setPushNotificationValue";
		try {
			_parameters.put(KEY_PUSH_NOTIFICATION_SETTING_TYPE,  category);
			// The flag is sent as a number: true becomes 1, false becomes 0.
			_parameters.put(KEY_PUSH_NOTIFICATION_SETTING_VALUE, value ? 1 : 0);
		} catch (JSONException e) {
			Log.e(TAG, "Bad push notification setting for json", e);
		}
	}

	/**
	 * Puts the whole settings object under the same pushNotificationType key that
	 * setSinglePnSetting uses for a single category name, so the two overwrite each other.
	 */
	public void setPnSettings(JSONObject settings) {
		_functionName = "setPushNotificationValue";
		try {
			_parameters.put(KEY_PUSH_NOTIFICATION_SETTING_TYPE, settings);
		} catch (JSONException e) {
			Log.e(TAG, "Bad push notification setting for json: " + settings.toString(), e);
		}
	}
	
	public void receivedPushNotificationInfo(JSONObject dictionary) {
		_functionName = "receivedPushNotificationInfo";
		try {
			// Stores the notification data under pushNotificationInfo as one nested object.
			_parameters.put(KEY_PUSH_NOTIFICATION_INFO, dictionary);
		} catch (JSONException e) {
			Log.e(TAG, "Bad received push notification info for json", e);
		}
	}
	
}
