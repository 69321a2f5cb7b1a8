package com.meldelix.mobile.notification;

/**
 * The push notification manager a controller hands out; the game's own manager
 * (DreamheightsPushNotificationManager) does the work.
 */
public interface ZMPushNotificationManager {
}
