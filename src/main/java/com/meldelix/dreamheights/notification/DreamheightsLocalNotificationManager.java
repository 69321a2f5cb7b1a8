/*
 * Builds the game's scheduled local notifications and handles launches from tapped ones. The
 * buildAllNotifications override asks each floor controller to generate construction notices, and
 * business floors to generate their own. It then adds five return reminders. All of these collect
 * in an in-memory cache keyed by increasing ids. The enforceDoNotDisturb override drops entries
 * due within ten minutes or inside the 23:00–08:00 quiet window. A tapped launch clears persisted
 * and visible notifications, records analytics, and may set the VIP rider flag.
 */
package com.meldelix.dreamheights.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.R;
import com.meldelix.dreamheights.controller.BusinessFloorController;
import com.meldelix.dreamheights.controller.DreamheightsController;
import com.meldelix.dreamheights.controller.FloorController;
import com.meldelix.dreamheights.controller.FloorViewManager;
import com.meldelix.dreamheights.controller.LocalizationManager;
import com.meldelix.dreamheights.controller.RiderAssignmentController;
import com.meldelix.dreamheights.model.DreamheightsStatsManager;
import com.meldelix.mobile.notification.ZMLocalNotificationManager;
import com.meldelix.mobile.notification.ZMNotification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class DreamheightsLocalNotificationManager extends ZMLocalNotificationManager
{
    /**
     * Type values written into notifications. processLocalNotificationLaunch acts only on these
     * two, compared case-insensitively.
     */
    public static String sRemindUserBackNotificationType = "remind_user_back_notification";
    public static String sInformationNotificationType = "information_notification";
    
    /**
     * Category strings set on notifications. A tap maps each one to a shorter analytics label,
     * e.g. soldout → harvest, month → 30days.
     */
    public static String sContructionCategory = "construction";
    public static String sStockCategory = "stock";
    public static String sSoldOutCategory = "soldout";
    public static String sOneDayCategory = "24Hours";
    public static String sTwoDayCategory = "48Hours";
    public static String sOneWeekCategory = "week";
    public static String sTwoWeekCategory = "twoWeeks";
    public static String sMonthCategory = "month";
    
    /**
     * Notifications added since construction, in insertion order. buildAllNotifications returns
     * this same list.
     */
    private ArrayList<ZMNotification> mCachedNotifications;
    /**
     * Maps each id returned by addLocalNotification to its notification, so
     * removeLocalNotification can find it.
     */
    private HashMap<Integer, ZMNotification> mNotificationMap;
    /**
     * Last issued id. It starts at 0, so the first added notification gets id 1, and ids are never
     * reused, even after removal.
     */
    private int mNotificationCount;
    
    /**
     * Shared generator used to pick one of three 24-hour reminder texts.
     */
    public static Random sRandom = new Random();
    
    /**
     * Icon resource stamped on every notification passed to addLocalNotification.
     */
    protected int mIcon;

    public DreamheightsLocalNotificationManager(Context context, DreamheightsController controller, int icon) {
        super(context, DreamheightsActivity.class.getName());
        mIcon = icon;
        
        mCachedNotifications = new ArrayList<ZMNotification>();
        mNotificationMap = new HashMap<Integer, ZMNotification>();
    }
    
    /**
     * Overwrites the icon with mIcon, entity id with -1, and group count and priority with 1,
     * whatever the caller set. It then caches the notification and returns its new id, e.g. 3
     * after two earlier adds.
     */
    public int addLocalNotification(ZMNotification newLocalNotification)
    {
        newLocalNotification._icon = mIcon;
        newLocalNotification._entityId = -1;
        newLocalNotification._groupCount = 1;
        newLocalNotification._groupPriority = 1;
        
        mCachedNotifications.add(newLocalNotification);

        mNotificationCount += 1;
        mNotificationMap.put(mNotificationCount, newLocalNotification);
        
        return mNotificationCount;
    }
    
    public void removeLocalNotification(int noticationID)
    {
        // Unknown ids are ignored. The list removal uses ArrayList.remove(Object), which drops the
        // first element equal to the mapped notification.
        ZMNotification notificationToBeRemoved = mNotificationMap.get(noticationID);
        if(notificationToBeRemoved != null)
        {
            mNotificationMap.remove(noticationID);
            mCachedNotifications.remove(notificationToBeRemoved);
        }
    }
    
    public void processLocalNotificationLaunch(Intent intent)
    {
    	// Persisted, visible and pending-alarm notifications are all cleared first, so a tapped
    	// launch leaves no leftover notices behind.
    	DreamheightsNotificationUtil.cleanUpNotifications(DreamheightsApplication.getContext());
    	
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // we got a notification from a tap on the notification bar, notify the app
            String typeString = extras.getString("type");
            // Only the reminder and information types are handled. Any other type, a missing type
            // or no extras at all leaves the launch unrecorded.
            if(typeString != null &&
               (typeString.equalsIgnoreCase(sInformationNotificationType) || typeString.equalsIgnoreCase(sRemindUserBackNotificationType)))
            {
            	// Bundle.getInt returns 0 when the extra is absent, so such a click is logged with
            	// text id 0.
            	int textID = extras.getInt("Id");
            	String categoryString = extras.getString("category");
            	
            	// Only the 48-hour category, matched case-insensitively, sets the VIP flag, and it
            	// is set before the stats calls.
            	if(categoryString != null && categoryString.equalsIgnoreCase(sTwoDayCategory))
            	{
                	RiderAssignmentController.sGenerateVIPDirectly = true;
            	}

        		DreamheightsStatsManager.getInstance().t_visit("notif", "", "", "", "", "");
            	
            	DreamheightsActivity.getInstance().setLaunchType(DreamheightsActivity.LAUNCH_TYPE.LAUNCH_TYPE_LOCAL_NOTIFICATION);
    			
            	// Maps the category to its analytics label. An unknown or missing category leaves
            	// the label null, and the click is still counted.
            	String category = null;
            	if(categoryString != null)
            	{
        		if(categoryString.equalsIgnoreCase(sContructionCategory))
        		{
        			category = "construction";
        		}
        		else if(categoryString.equalsIgnoreCase(sStockCategory))
        		{
        			category = "restock";
        		}
        		else if(categoryString.equalsIgnoreCase(sSoldOutCategory))
        		{
        			category = "harvest";
        		}
        		else if(categoryString.equalsIgnoreCase(sOneDayCategory))
        		{
        			category = "24h";
        		}
        		else if(categoryString.equalsIgnoreCase(sTwoDayCategory))
        		{
        			category = "48h";
        		}
        		else if(categoryString.equalsIgnoreCase(sOneWeekCategory))
        		{
        			category = "1week";
        		}
        		else if(categoryString.equalsIgnoreCase(sTwoWeekCategory))
        		{
        			category = "2weeks";
        		}
        		else if(categoryString.equalsIgnoreCase(sMonthCategory))
        		{
        			category = "30days";
        		}
            	}
		    	// Counts one click under app_ln, with the mapped label and the text id as a
		    	// string.
		    	DreamheightsStatsManager.getInstance().t_count("app_ln", "click", category, String.valueOf(textID), "","", "1");
            }
        }
    }
    
	/**
	 * Builds one return-type reminder that vibrates, plays the given raw sound and fires at the
	 * given epoch second. The title reuses the NPSSurveyTitle translation from the Main table. The
	 * reminder is added through the manager returned by the application controller.
	 */
	private void addSingleGetUserBackNotification(String message, long fireTimeInSeconds, String category, int sound)
	{
		DreamheightsNotification newNotification = new DreamheightsNotification();
        
		newNotification._type = DreamheightsLocalNotificationManager.sRemindUserBackNotificationType;
		newNotification._category = category;
		newNotification._title = LocalizationManager.getInstance().translate("Main", "NPSSurveyTitle");
		newNotification._message = message;
		newNotification.mNeedVibration = true;
		newNotification.mSoundResID = sound;
		newNotification._fireWhenSeconds = fireTimeInSeconds;
		
    	DreamheightsApplication.getController().getLocalNotificationManager().addLocalNotification(newNotification);
	}
	
    private void addAllGetUserBackNotification()
    {
    	String message = null;
    	long fireTimeInSeconds = 0;
    	
		// nextInt(3) yields 0, 1 or 2, so one of Hour24Notification0 to Hour24Notification2 is
		// chosen at random.
		message = LocalizationManager.getInstance().translate("Android", String.format("Hour24Notification%d", sRandom.nextInt(3)));
		// Fire times are whole epoch seconds: now plus 86400 here, then 2, 7, 14 and 30 days
		// (172800, 604800, 1209600 and 2592000 s).
		fireTimeInSeconds = System.currentTimeMillis() / 1000 + 24 * 3600;
		addSingleGetUserBackNotification(message, fireTimeInSeconds, DreamheightsLocalNotificationManager.sOneDayCategory, R.raw.elevator_arrive);
	
		message = LocalizationManager.getInstance().translate("Android", "Hour48Notification0");
		fireTimeInSeconds = System.currentTimeMillis() / 1000 + 2 * 24 * 3600;
		addSingleGetUserBackNotification(message, fireTimeInSeconds, DreamheightsLocalNotificationManager.sTwoDayCategory, R.raw.floor_menu_apartment);
		
		message = LocalizationManager.getInstance().translate("Android", "HourWeekNotification0");
		fireTimeInSeconds = System.currentTimeMillis() / 1000 + 7 * 24 * 3600;
		addSingleGetUserBackNotification(message, fireTimeInSeconds, DreamheightsLocalNotificationManager.sOneWeekCategory, R.raw.floor_menu_entertainment);

		message = LocalizationManager.getInstance().translate("Android", "HourNightNotification0");
		fireTimeInSeconds = System.currentTimeMillis() / 1000 + 14 * 24 * 3600;
		addSingleGetUserBackNotification(message, fireTimeInSeconds, DreamheightsLocalNotificationManager.sTwoWeekCategory, R.raw.alert_rider);
		
		message = LocalizationManager.getInstance().translate("Android", "HourMonthNotification0");
		fireTimeInSeconds = System.currentTimeMillis() / 1000 + 30 * 24 * 3600;
		addSingleGetUserBackNotification(message, fireTimeInSeconds, DreamheightsLocalNotificationManager.sMonthCategory, R.raw.alert_rider);
    }
    
	@Override
	protected ArrayList<ZMNotification> buildAllNotifications()
	{
		// Construction and business notices are generated only when the controller's
		// store-notification setting is on.
		if(DreamheightsApplication.getController().getStoreNotification() == true)
		{
	        int totalFloors = FloorViewManager.getInstance().getTotalFloorNum();
	        // Floors are visited by number from 0 up to the total; numbers with no controller are
	        // skipped.
	        for(int i = 0; i < totalFloors; ++i)
	        {
	            FloorController controller = FloorViewManager.getInstance().getFloorControllerByNum(i);
	            if(controller != null)
	            {
	            	controller.generateContructionNotification();
	            	
	            	// Business floors generate their own local notification in addition to the
	            	// construction one.
	            	if(controller instanceof BusinessFloorController)
	            	{
	            		BusinessFloorController businessFloorController = (BusinessFloorController)controller;
	            		businessFloorController.generateLocalNotification();
	            	}
	            }
	        }
		}

		// The five return reminders are added on every run while this setting is on.
		if(DreamheightsApplication.getController().getGetUserBackNotification() == true)
		{
	        addAllGetUserBackNotification();
		}
        
        // The cached list itself is returned, not a copy, so any change the caller makes also
        // changes the cache.
        return mCachedNotifications;
	}
	
	@Override
    protected void enforceDoNotDisturb(ArrayList<ZMNotification> notifs)
    {
        // A null or empty list is left as it is.
        if(notifs == null || notifs.size() == 0)
        {
            return;
        }
        
        // don't send notifications between 11pm and 8am
  	  	long startSecondsSinceMidNight = 23*3600;
  	  	// End of the quiet window: 8*3600 = 28800 s after midnight. The start is 23*3600 = 82800
  	  	// s.
  	  	long endSecondsSinceMidNight = 8*3600;
        
        // Walks backwards so that removing an entry never shifts an element still to be checked.
        for(int i = notifs.size() - 1; i >= 0; i--)
        {
            ZMNotification notification = notifs.get(i);
            // Anything due before now plus 600 s is dropped, e.g. one due in 5 minutes. The
            // continue skips the window check for the removed entry.
            if(notification._fireWhenSeconds < System.currentTimeMillis() / 1000 + 600)
            {
            	// remove notifications already expired or due within ten minutes
            	notifs.remove(i);
            	continue;
            }
            
            long notificationFireTimeSinceMidnight = notification.getFireSecondsFromMidnight();
            // With start 82800 above end 28800, the window wraps midnight and this branch is
            // taken. A 02:00 fire time (7200) is removed and 22:00 (79200) is kept. Exactly 23:00
            // or 08:00 is also kept, because both tests are strict.
            if(startSecondsSinceMidNight > endSecondsSinceMidNight)
            {
            	if(notificationFireTimeSinceMidnight > startSecondsSinceMidNight || 
            		notificationFireTimeSinceMidnight < endSecondsSinceMidNight)
            	{
            		// remove notification happened between start time to mid night, mid night to end time
            		notifs.remove(i);
            	}
            }
            else
            {
            	// This branch handles a window that does not wrap midnight; a time must lie
            	// strictly between start and end to be removed.
            	if(notificationFireTimeSinceMidnight > startSecondsSinceMidNight &&
            		notificationFireTimeSinceMidnight < endSecondsSinceMidNight)
            	{
            		// remove notification happened between start time to end time
            		notifs.remove(i);
            	}
            }
        }
    }

    /**
     * Splits an h:m:s string on colons into three ints, e.g. "23:05:00" → {23, 5, 0}. Parts after
     * the third are ignored. Null, empty, shorter or non-numeric input returns null.
     */
    protected int[] parseTime(String time)
    {
        if (time == null || time.length() == 0)
        {
            return null;
        }
        
        String[] s = time.split(":");
        if (s == null || s.length < 3)
        {
            return null;
        }
        
        int[] result = null;
        try
        {
            result = new int[] { Integer.parseInt(s[0]), Integer.parseInt(s[1]), Integer.parseInt(s[2])};
        }
        catch (NumberFormatException nfe)
        {
            result = null;
        }
        
        return result;
    }    
    
}
