/*
 * Receives broadcasts and passes each intent's action and context to the notification utility.
 * That utility acts on alarm, boot and power-connected actions and ignores all others.
 */
package com.meldelix.dreamheights.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DreamheightsBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent) {
        DreamheightsNotificationUtil.handleBroadcast(intent.getAction(), context);
    }
}
