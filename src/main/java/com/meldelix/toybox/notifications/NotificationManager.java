package com.meldelix.toybox.notifications;

import android.content.Context;
import android.content.Intent;

/**
 * Callers cannot rely on notificationId. DefaultNotificationManager uses it only when
 * unique_notifications is active, and otherwise replaces whatever notification is shown.
 */
public interface NotificationManager {
    /**
     * Post a local notification to the system notification bar.
     * @param context The context that will be starting the local notification.
     * @param headline The title of the notification.
     * @param message Hints to explain what the notification is about.
     * @param launcher The intent to launch when the notification is triggered.
     */
    public void postLocalNotification(Context context, int notificationId, int iconResourceId,
            String headline, String message, Intent launcher);

    /**
     * Clear local notifications from the system notification bar.
     * @param context The context that will be starting the local notification.
     */
    public void clearLocalNotifications(Context context);

    /**
     * Clear local notification from the system notification bar.
     * @param context The context that will be starting the local notification.
     * @param notification The notification to be cleared.
     */
    public void clearLocalNotification(Context context, int notification);
}
