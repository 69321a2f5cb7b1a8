/*
 * Bridges C2DM callbacks to the push notification manager singleton. Incoming message extras are
 * wrapped in a ZMPushNotification and handed over, a new registration id is forwarded, and
 * unregistering clears the push token. Every callback fetches the manager again and does nothing
 * when getInstance returns null. Errors are only logged, and notification clicks are ignored.
 */
package com.meldelix.dreamheights.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.c2dm.C2DMBaseReceiver;
import com.meldelix.mobile.notification.ZMPushNotification;

public class DreamheightsC2DMReceiver extends C2DMBaseReceiver {
    
    public DreamheightsC2DMReceiver() {
        // The base receiver is given the sender id it registers with. SENDER_ID is static, so it
        // can be used here before instance fields are set.
        super(SENDER_ID);
    }
    
    private static final String TAG = DreamheightsC2DMReceiver.class.getSimpleName();
    
    private static final String SENDER_ID_DEV = "push-sender@mail.example";
    public static final String SENDER_ID = SENDER_ID_DEV;

    private DreamheightsPushNotificationManager getPushNotificationManager() {
        return DreamheightsPushNotificationManager.getInstance();
    }
    
    /**
     * Handle received push notifications
     */
    @Override
    protected void onMessage(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        // Intents without extras carry no payload and are ignored without logging.
        if (extras != null) {
            // The catch also covers the hand-off to the manager, so a malformed payload or a
            // failure downstream is logged instead of crashing the receiver.
            try {
                ZMPushNotification notification = new ZMPushNotification(extras);
                DreamheightsPushNotificationManager pushNotificationManager = getPushNotificationManager();
                if (pushNotificationManager != null) {
                    pushNotificationManager.receivedPushNotification(this, notification);
                }
            } catch (Exception ex) {
                Log.e(TAG, "Could not parse push notification data as a ZMPushNotification!", ex);
            }
        }
    }

    /**
     * Handle errors
     */
    @Override
    public void onError(Context context, String errorId) {
        // Errors are logged only; no retry or manager call happens here.
        Log.e(TAG, "C2DM error: " + errorId);
    }
    
    /**
     * Handle a new registration
     */
    @Override
    public void onRegistered(Context context, String registrationId) {
        DreamheightsPushNotificationManager pushNotificationManager = getPushNotificationManager();
        if (pushNotificationManager != null) {
            pushNotificationManager.didRegisterForPushNotifications(registrationId);    
        }
    }

    /**
     * Handle removal
     */
    @Override
    public void onUnregistered(Context context) {
        Log.i(TAG, "Unregistered from C2DM");
        DreamheightsPushNotificationManager pushNotificationManager = getPushNotificationManager();
        if (pushNotificationManager != null) {
            pushNotificationManager.clearPushNotificationToken();
        }
    }
    /**
     * Handle a notification click; nothing happens.
     */
    @Override
    protected void onNotificationSelected(Context context, Intent intent) {
    }

}
