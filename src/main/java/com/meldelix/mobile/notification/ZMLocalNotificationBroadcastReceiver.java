/*
 * Passes each broadcast's action to NotificationUtility, which posts the due notification or
 * reschedules after boot.
 */
package com.meldelix.mobile.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ZMLocalNotificationBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationUtility.handleBroadcast(intent.getAction(), context);
    }

}
