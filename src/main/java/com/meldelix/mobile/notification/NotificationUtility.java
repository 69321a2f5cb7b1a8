/*
 * Schedules, saves and posts local notifications, keeping the pending list in one cache file and
 * posted ones in a second. A single one-shot RTC alarm is set for the first pending entry. When
 * its broadcast arrives, onAlarmExpired reads the pending file, posts and removes the first entry,
 * appends it to the sent list, and calls scheduleNotificationAlarm again. That call deletes both
 * files and rewrites them before arming the next alarm. After a boot, the pending file is reread
 * with expired entries dropped, and the alarm is armed again.
 */
package com.meldelix.mobile.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.meldelix.mobile.config.BaseConfig;
import com.meldelix.toybox.utils.CurrentDevice;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;

public class NotificationUtility {

    /**
     * Every post shares this id, and NotificationManager keys notifications by tag plus id, so the
     * per-post tag keeps each one separate.
     */
    private static final int CONST_ID = 63423401; // arbitrary constant
	private static final String NOTIF_TAG = "com.meldelix.localnotif_";
    /**
     * Each line of these files holds one serialized notification, so a serialized form must not
     * contain line breaks.
     */
    private static final String FILENAME = "localNotifs.txt";
    private static final String FILENAME_SENT = "sentLocalNotifs.txt";
    private static final int FILE_IO_BUFFER_SIZE = 8192;
    
    private static final String TAG = NotificationUtility.class.getSimpleName();
    
    public final static String ACTION_BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";
    /**
     * Scheduling and cancelling build the alarm intent with this same action and request code 0,
     * so both refer to one PendingIntent.
     */
    public final static String ACTION_ALARM_EXPIRED = "com.meldelix.mobile.alarmnotif";
    
    /**
     * Stays within 0 to 999998 and is used as both the tag suffix and the content intent's request
     * code; being static, it starts again at zero in a new process.
     */
    private static int UNIQUE_COUNTER = 0;
    
    public static void scheduleNotificationAlarm(Context contextIn, ArrayList<ZMNotification> nextNotificationBuffer)
    {
        scheduleNotificationAlarm(contextIn, nextNotificationBuffer, null);
    }

    /**
     * Only index 0's fire time is used, so the entry due next must come first in the list.
     */
    public static void scheduleNotificationAlarm(Context contextIn, ArrayList<ZMNotification> nextNotificationBuffer, ArrayList<ZMNotification> sentNotifsBuffer)
    {
    	// Remove the any previous query and start it up again
        clearPersistedNotifications(contextIn);
        
        if (nextNotificationBuffer != null && nextNotificationBuffer.size() > 0) {
            if (BaseConfig.DEBUG_LOGGING) Log.d(TAG, "scheduling " + nextNotificationBuffer.size() + " notifications");
            // Persist the notifications
            writeNotifications(contextIn, nextNotificationBuffer, sentNotifsBuffer);
            
            // fire off the next notification
            AlarmManager alarmManager = (AlarmManager)contextIn.getSystemService(Context.ALARM_SERVICE);
            // FLAG_ONE_SHOT lets the intent be sent once. Seconds become milliseconds for the RTC
            // wall-clock alarm, so 90 s gives 90000 ms.
            PendingIntent operationPendingIntent = PendingIntent.getBroadcast(
                    contextIn, 0, new Intent(ACTION_ALARM_EXPIRED), PendingIntent.FLAG_ONE_SHOT);
            // note: ALL times are in millis at this point
            alarmManager.set(AlarmManager.RTC, nextNotificationBuffer.get(0)._fireWhenSeconds * 1000L, operationPendingIntent);
            if (BaseConfig.DEBUG_LOGGING) Log.d(TAG, "alarm scheduled to fire on "
            			+ new Date(nextNotificationBuffer.get(0)._fireWhenSeconds * 1000L)
            			+ " for " + nextNotificationBuffer.get(0)._type + " notification");
        } else {
            // With nothing pending, the pending file stays deleted and only the sent list is
            // rewritten; a null list writes an empty file.
            writeNotifications(contextIn, sentNotifsBuffer, FILENAME_SENT);
            if (BaseConfig.DEBUG_LOGGING) Log.d(TAG, "no notifications available to schedule");
        }
        
    }
    
    public static void handleBroadcast(String action, Context context) {
        if (BaseConfig.DEBUG_LOGGING) Log.d(TAG, "received broadcast: " + action);
        // Any other action is ignored.
        if (ACTION_ALARM_EXPIRED.equals(action)) {
            onAlarmExpired(context);
        } else if (ACTION_BOOT_COMPLETED.equals(action)) {
            onDeviceBoot(context);
        }
    }
    
    public static void onAlarmExpired(Context context) {
        if (BaseConfig.DEBUG_LOGGING) Log.d(TAG, "handling alarm expired");
        // Notify the local notification that has fired
        ArrayList<ZMNotification> nextNotificationBuffer = readNotifications(context, FILENAME, false);
        ArrayList<ZMNotification> sentNotifsBuffer = readSentNotifications(context);
        if (nextNotificationBuffer != null && nextNotificationBuffer.size() > 0) {
            ZMNotification notification = nextNotificationBuffer.remove(0);
            notifyImmediately(context, notification);
            // When there is no sent file, the posted entry is not recorded.
            if(sentNotifsBuffer != null){
            	sentNotifsBuffer.add(notification);
            }
        }
        
        // This runs even when the list is empty or null, so both files are always rewritten.
        scheduleNotificationAlarm(context, nextNotificationBuffer, sentNotifsBuffer);
    }
    
    public static void onDeviceBoot(Context context) {
        if (BaseConfig.DEBUG_LOGGING) Log.d(TAG, "handling device boot");
        // The public reader drops entries whose time passed while the device was off.
        ArrayList<ZMNotification> nextNotifications = readNotifications(context);
        ArrayList<ZMNotification> sentNotifications = readSentNotifications(context);
        // on device boot - still have access to the persisted notifications
        // reschedule the timed notifications on device boot since it's likely the
        // in-memory state may have been lost
        scheduleNotificationAlarm(context, nextNotifications, sentNotifications);
    }

    public static void cleanUpNotifications(Context context) {
        clearPersistedNotifications(context);
        NotificationManager sysNotifManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        sysNotifManager.cancelAll();
        // This rebuilds the same PendingIntent used for the alarm, with request code 0 and the
        // same action, so cancelling it stops the pending alarm.
        PendingIntent operationPendingIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(ACTION_ALARM_EXPIRED), PendingIntent.FLAG_ONE_SHOT);
        operationPendingIntent.cancel();
    }
    
    /**
	 * Fire off a notification.
	 * This extracts out the class name of the activity and constructs the intent.
	 * @param activeContext
	 * @param notification
	 */
	public static void notifyImmediately(Context activeContext, ZMNotification notification) {
		// A null context or notification is ignored without logging.
		if (activeContext == null || notification == null)
			return; // FAIL
		try {
			if (notification._activity != null && notification._activity.length() > 0) {
				// Resolves the activity from its fully qualified name; any failure is caught and
				// logged, and nothing is posted.
				Class<?> activityClass = Class.forName(notification._activity);
				// The message text serves as both the ticker and the content.
				notifyImmediately(activeContext, activityClass, notification._icon, notification._message, notification._title, notification._message, notification._type, notification._messageKey, notification._entityType, notification._fireWhenSeconds);
			} else {
				Log.e(TAG, "activity class name missing from notification");
			}
		} catch (Exception ex) {
			Log.e(TAG, "could not send immediate notification", ex);
		}
	}

    public static void notifyImmediately(Context context, Class<?> activityClass,
            int iconResId, String tickerText, String title, String content,
            String notifType, String messageKey, String entityType, long scheduledTime) {
        if (BaseConfig.DEBUG_LOGGING) Log.d(TAG, "notify immediately: " + content);
        // The posted time is now, and the scheduled time travels only as an intent extra.
        Notification _notification = buildNotification(context, activityClass,
        		iconResId, System.currentTimeMillis(), tickerText, title, content,
        		notifType, messageKey, entityType, scheduledTime);
        
        // buildNotification already read UNIQUE_COUNTER before this line, so the tag and request
        // code share one value until the increment below.
        String tag = NOTIF_TAG + notifType + UNIQUE_COUNTER;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(tag, CONST_ID, _notification);
        
        UNIQUE_COUNTER++;
        // 999998 becomes 999999 and then wraps to 0.
        UNIQUE_COUNTER = UNIQUE_COUNTER % 999999;
    }
    
    private static Notification buildNotification(Context context,
            Class<?> activityClass, int iconResId, long when, String tickerText, String title,
            String content, String notifType, String messageKey, String entityType, long scheduledTime) {
        // The PendingIntent to launch our activity if the user selects this
        // notification
        Intent notificationIntent = new Intent(context, activityClass);
        notificationIntent.putExtra("type", notifType);
        notificationIntent.putExtra("message", content);
        notificationIntent.putExtra("messageKey", messageKey);
        notificationIntent.putExtra("entityType", entityType);
        notificationIntent.putExtra("scheduledTime", scheduledTime);
        // One PendingIntent per notification (the counter of its tag), updated so a tap carries
        // this notification's extras, not an earlier one's.
        PendingIntent contentIntent = PendingIntent.getActivity(context, UNIQUE_COUNTER,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new Notification(iconResId, tickerText, when);
        // Tapping the notification dismisses it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.setLatestEventInfo(context, title, content, contentIntent);
        return notification;
    }
    
    private static void clearPersistedNotifications(Context context) {
    	CurrentDevice.deleteCacheData(context, FILENAME);
    	CurrentDevice.deleteCacheData(context, FILENAME_SENT);
    }
    
    private static void writeNotifications(Context context, ArrayList<ZMNotification> notifs, ArrayList<ZMNotification> sentNotificationsBuffer) {
        writeNotifications(context, notifs, FILENAME);
        writeNotifications(context, sentNotificationsBuffer, FILENAME_SENT);
    }
    
    private static void writeNotifications(Context context, ArrayList<ZMNotification> notifs, String fileName)
    {
        BufferedWriter writer = null;
        try {
            // A null list still produces an empty file, because count stays 0.
            writer = new BufferedWriter(new OutputStreamWriter(
                CurrentDevice.getCacheFileOutputStream(context, fileName)), FILE_IO_BUFFER_SIZE);
            int count = 0;
            if (notifs != null) {
                count = notifs.size();
            }
            // For each notification buffer, write out the notification data
            StringBuilder buf = new StringBuilder();
            for (int i = 0; i < count; ++i) {
                buf.setLength(0);
                notifs.get(i).serialize(buf);
                writer.write(buf.toString());
                writer.newLine();
            }
        } catch (Exception ex) {
            // Errors are logged without the exception, and the file may be left partly written.
            Log.e(TAG, "could not write notif list");
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Throwable t) {}
            }
        }
    }

    /**
     * Read in the file-persisted notifications and return them as a list of notifications.
     * @param context used to access the cache stream
     * @return list of notifications or null (on fail)
     */
    public static ArrayList<ZMNotification> readNotifications(Context context)
    {
        return readNotifications(context, FILENAME, true);
    }
    
    public static ArrayList<ZMNotification> readSentNotifications(Context context)
    {
        return readNotifications(context, FILENAME_SENT, false);
    }
    
    private static ArrayList<ZMNotification> readNotifications(Context context, String fileName, boolean removeExpired) {
        BufferedReader reader = null;
        ArrayList<ZMNotification> notifications = null;
        try {
            InputStream is = CurrentDevice.getCacheFileInputStream(context, fileName);
            // A missing file gives null, which callers treat the same as an empty list.
            if (is == null)
                return null;
            reader = new BufferedReader(new InputStreamReader(is), FILE_IO_BUFFER_SIZE);
            String line;
            // The list is created before reading, so an error partway through returns the entries
            // already read, and an empty file returns an empty list.
            notifications = new ArrayList<ZMNotification>();
            long tsNowSeconds = System.currentTimeMillis() / 1000;
            while ((line = reader.readLine()) != null) {
                ZMNotification notification = (new ZMNotification()).deserialize(line);
                // An entry is skipped only when it is more than one second overdue: fire 100 with
                // now 102 gives -2 and is skipped, while now 101 gives -1 and is kept.
                if(removeExpired && (notification._fireWhenSeconds - tsNowSeconds < -1)){
                	continue;
                }
                notifications.add(notification);
            }
        } catch (Exception ex) {
            Log.e(TAG, "could not read notif list");
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Throwable t) {}
            }
        }
        return notifications;
    }

}
