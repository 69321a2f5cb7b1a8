package com.meldelix.dreamheights.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.meldelix.mobile.notification.NotificationUtility;
import com.meldelix.mobile.notification.ZMNotification;
import com.meldelix.toybox.utils.CurrentDevice;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class DreamheightsNotificationUtil 
{
    private static final String TAG = DreamheightsNotificationUtil.class.getSimpleName();
    /**
     * The visible tag is this constant plus the type, so each type keeps its own slot.
     */
    private static final String NOTIF_TAG = "com.meldelix.dreamheights.TowervillNotificationUtil";
    public static final String ACTION_ALARM_EXPIRED = "com.meldelix.mobile.alarmnotif";
    public static final String ACTION_BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";
    public static final String ACTION_POWER_CONNECTED = "android.intent.action.ACTION_POWER_CONNECTED";
    public static final int INVALID_NOTIFICATION_ID = -1;
    
    private static final int CONSTRUCTION_ID = 65590;
    private static final int BUSINESS_ID = 65591;
    private static final int GET_USER_BACK_ID = 65592;
    
    /**
     * Boot and power-connected both reschedule, so alarms lost across a restart are rebuilt from
     * the cache file.
     */
    static public void handleBroadcast(String action, Context context) {
        if (ACTION_ALARM_EXPIRED.equals(action)) {
            onAlarmExpired(context);
        } else if (ACTION_BOOT_COMPLETED.equals(action)
                || ACTION_POWER_CONNECTED.equals(action)) {
            onDeviceBoot(context);
        }
    }

    /**
     * Shows the first stored notification, then schedules the rest; the list may be null when no
     * cache file exists.
     */
    static public void onAlarmExpired(Context context) {
        ArrayList<ZMNotification> notifList = readNotifications(context);
        if (notifList != null && notifList.size() > 0) {
            // remove the top notification and send it off to be displayed
            DreamheightsNotificationUtil.notifyImmediately(context, notifList.remove(0));
        }
        NotificationUtility.scheduleNotificationAlarm(context, notifList);
    }
    
    static public void onDeviceBoot(Context context) {
        // device rebooted.  our alarms may have been cancelled.  
        // reschedule them if possible.
        ArrayList<ZMNotification> notifications = readNotifications(context);
        NotificationUtility.scheduleNotificationAlarm(context, notifications);
    }
    
    static public void cleanUpNotifications(Context context)
    {
		clearPersistedNotifications(context);
		
		// clear any visible notifications
		NotificationManager sysNotifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes every notification this app has posted, not only the local reminders.
		sysNotifManager.cancelAll();
		
        // cancel the pending alarm broadcast
        Intent trashIntent = new Intent(ACTION_ALARM_EXPIRED);
        // The intent must match the one used for scheduling (same action, request code 0) to
        // cancel the same alarm.
        PendingIntent trash = PendingIntent.getBroadcast(context, 0, trashIntent, PendingIntent.FLAG_ONE_SHOT);
        trash.cancel();
    }
    
    static public void notifyImmediately(Context context, ZMNotification notif) 
    {
    	// The cast throws ClassCastException for any other ZMNotification subtype before the null
    	// check runs; a null input passes the cast and then returns.
    	DreamheightsNotification dreamheightsNotification = (DreamheightsNotification)notif;
        if (context == null || dreamheightsNotification == null)
        {
            return;
        }
        
        try 
        {
            // start the app
            if (dreamheightsNotification._activity != null && dreamheightsNotification._activity.length() > 0) 
            {
                // The launch activity is looked up by name; an unknown name lands in the catch and
                // only logs.
                Class<?> activityClass = Class.forName(dreamheightsNotification._activity);
                
                notifyImmediately(context, 
                						activityClass, 
                						dreamheightsNotification._icon, 
                						dreamheightsNotification._message, 
                						dreamheightsNotification._title, 
                						dreamheightsNotification._message, 
                						dreamheightsNotification._type, 
                						dreamheightsNotification._category,
                						dreamheightsNotification.mSoundResID, 
                						dreamheightsNotification.mNeedVibration);
            }
            else
            {
                Log.e(TAG, "activity class name missing from notification");
            }
        } 
        catch (Exception e) 
        {
            Log.e(TAG, "could not send immediate notification", e);
        }
    }
    
    /**
     * Put up a notification in the drawer.
     *
     * @param context required context for accessing Android APIs
     * @param activity the activity to start
     * @param tickerText the text to scroll by in the notification ticker
     * @param titleText the title of the notification
     * @param contentText the body text of the notification
     */
    static public void notifyImmediately(Context context, Class<?> activity, int icon, String tickerText, String titleText, String contentText, String type, String category, int soundResID, boolean bNeedVibration) 
    {
    	// each type of notification only allows one notification
    	// the newest notification will replace previous one
    	int notificationID = INVALID_NOTIFICATION_ID; 
    	// Each type, and for information notices the construction and business groups, maps to one
    	// fixed ID, so a newer notice replaces the older one. Other types are not shown, and a
    	// null type or category throws.
    	if(type.equals(DreamheightsLocalNotificationManager.sRemindUserBackNotificationType))
    	{
    		notificationID = GET_USER_BACK_ID;
    	}
    	else if(type.equals(DreamheightsLocalNotificationManager.sInformationNotificationType))
    	{
    		if(category.equals(DreamheightsLocalNotificationManager.sContructionCategory))
    		{
    			notificationID = CONSTRUCTION_ID;
    		}
    		else
    		{
    			notificationID = BUSINESS_ID;
    		}
    	}
    	
    	if(notificationID != INVALID_NOTIFICATION_ID)
    	{
	    	Notification notification = buildNotification(context, 
	    											      activity, 
	    											      icon, 
	    											      System.currentTimeMillis(), 
	    											      tickerText, titleText, contentText, 
	    											      type, soundResID, bNeedVibration, category, notificationID);
	    
	    	NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	        
	    	notificationManager.notify(NOTIF_TAG + type, notificationID, notification);
    	}
    }
    
    static private Notification buildNotification(Context context, Class<?> activity, int icon, long when, String tickerText, String titleText, String contentText, String type, int soundResID, boolean bNeedVibration, String category, int notificationID)
    {
    	Intent notificationIntent = new Intent(context, activity);
    	notificationIntent.putExtra("type", type);
    	notificationIntent.putExtra("message", contentText);
    	notificationIntent.putExtra("category", category);
		// One PendingIntent per notification id, updated so a tap carries the latest notice's extras.
		PendingIntent contentIntent = PendingIntent.getActivity(context, notificationID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    	
    	Notification notification = new Notification(icon, tickerText, when);
    	notification.ledARGB = 0xff00ff00;// Color.GREEN;
        notification.ledOnMS = 300;		// ms
        notification.ledOffMS = 1000;	// ms (about 1 second between blinks)
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
    	// Insistent is cleared so the sound plays once, and auto-cancel dismisses the notice on
    	// tap.
    	notification.flags &= ~Notification.FLAG_INSISTENT;
    	notification.flags |= Notification.FLAG_AUTO_CANCEL;
    	if(bNeedVibration == true)
    	{
			// The pattern is delay, on, off, on in ms: start at once, buzz 100, pause 200, buzz
			// 300.
			notification.vibrate = new long[] { 0, 100, 200, 300 };
    	}
    	// Zero means no custom sound; resource IDs are positive.
    	if(soundResID > 0)
    	{
    		notification.sound = Uri.parse("android.resource://com.meldelix.dreamheights/" + soundResID);
    	}
    	
        notification.setLatestEventInfo(context, titleText, contentText, contentIntent);
    	
		return notification;
    }
    
    ///////////////////////////////////////////
    //    Alarm Persistence Util Methods     //
    private static final String FILENAME = "localNotifs.txt";
    
    static private void clearPersistedNotifications(Context context) {
        CurrentDevice.deleteCacheData(context, FILENAME);
    }
    
    /**
     * Reads the persisted notifications from the cache file and deserializes them.
     * Expired notifications are dropped, except the most recently expired one
     * before a future notification, or the last one if none lies in the future.
     * @param context
     */
    static public ArrayList<ZMNotification> readNotifications(Context context) {
        ArrayList<ZMNotification> notifs = null;
        BufferedReader br = null;
        
        try {
            // A missing file yields null, not an empty list; callers must handle both.
            InputStream in = CurrentDevice.getCacheFileInputStream(context, FILENAME);
            if (in == null) {
                return null;
            }
            br = new BufferedReader(new InputStreamReader(in), 8 * 1024);
            notifs = new ArrayList<ZMNotification>();
            long currentTimeSec = System.currentTimeMillis() / 1000L;
            ZMNotification latestOutDatedNotification = null;
            
            for (;;) {
                String str = br.readLine();
                if (str == null) {
                    break;
                } else {
                    // use new notification system notification 
                    ZMNotification n = new DreamheightsNotification().deserialize(str);
                    
                    // keep notifications which are not yet in the past
                    if ((n._fireWhenSeconds - currentTimeSec) >= -1) {
                        // An expired notice is kept only if a future one follows it directly, so
                        // at most one expired entry sits before each future group.
                        if (latestOutDatedNotification != null) {
                            // we should save the most recently expired notification
                            notifs.add(latestOutDatedNotification);
                        }
                        latestOutDatedNotification = null;
                        notifs.add(n);
                    } else {
                        
                        // latestOutDatedNotification will have the most recently expired notification
                        // if we don't have any future notifications, then at least add that one so 
                        // the game will know something went wrong and have enough info to recover
                        latestOutDatedNotification = n;
                    }
                }
            }
            
            // With nothing in the future, the last expired entry is kept so the game can still
            // recover.
            if(notifs.size() == 0 && latestOutDatedNotification != null)
            {
                notifs.add(latestOutDatedNotification);
            }
        } catch (Exception ex) {
            Log.e(TAG, "could not read notif list");
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Throwable e) {
                }
            }
        }
        
        return notifs;
    }
}
