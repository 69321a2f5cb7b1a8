package com.meldelix.toybox.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.meldelix.toybox.Toybox;

public class DefaultNotificationManager implements NotificationManager {
    private static DefaultNotificationManager sSingleton = new DefaultNotificationManager();

    // Singleton interface.
    public static DefaultNotificationManager getInstance() {
        return sSingleton;
    }

    // Private constructor to ensure we're a singleton class
    private DefaultNotificationManager() {}

    public void postLocalNotification(Context context, int notificationId, int iconResourceId, String headline,
            String message, Intent launcher) {
        android.app.NotificationManager nm = (android.app.NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification note = new Notification(iconResourceId, message, System.currentTimeMillis());
        // Vibration stays on unless the config sets enable_vibration to false.
        boolean vibrate = Toybox.getConfigManager().getBoolean("enable_vibration", true);
        if (vibrate) {
            note.defaults |= Notification.DEFAULT_VIBRATE;
        }
        // The notification id is the request code, so each notification gets its own
        // PendingIntent, and re-posting an id refreshes that PendingIntent's extras.
        PendingIntent pi = PendingIntent.getActivity(context, notificationId, launcher,
                PendingIntent.FLAG_UPDATE_CURRENT);
        note.setLatestEventInfo(context, headline, message, pi);

        // By default, we only allow one notification of any kind. When enabled though the
        // unique_notifications feature, we can use the id to make unique notifications as well.
        boolean unique = Toybox.getFeatureManager().isActive("unique_notifications");
        if (!unique) {
            clearLocalNotifications(context);
        }
        // Without unique_notifications every notification uses id 0 after cancelAll, so at most
        // one is shown and notificationId is ignored.
        int idToUse = unique ? notificationId : 0;
        nm.notify(idToUse, note);
    }

    public void clearLocalNotifications(Context context) {
        android.app.NotificationManager nm = (android.app.NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        nm.cancelAll();
    }

    @Override
    public void clearLocalNotification(Context context, int notification) {
        android.app.NotificationManager nm = (android.app.NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        boolean unique = Toybox.getFeatureManager().isActive("unique_notifications");

        // If unique notifications isn't turned on, cancel all notifications.
        // Otherwise we can be specific.
        if (!unique) {
            clearLocalNotifications(context);
        } else {
            nm.cancel(notification);
        }
    }
}
