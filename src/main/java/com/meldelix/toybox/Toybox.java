/*
 * Gives static access to each service of the library, typed by its interface, by forwarding to a
 * getInstance method on a concrete class. Callers depend only on interfaces such as AdManager or
 * Profiler, so changing an implementation means editing one return line here. The sound and
 * vibration getters break the Default-prefix pattern: they return the Sound and Vibration types
 * backed by SoundManager and VibrationManager.
 */
package com.meldelix.toybox;

import com.meldelix.toybox.ads.AdManager;
import com.meldelix.toybox.ads.DefaultAdManager;
import com.meldelix.toybox.analytics.AnalyticsManager;
import com.meldelix.toybox.analytics.DefaultAnalyticsManager;
import com.meldelix.toybox.assets.AssetManager;
import com.meldelix.toybox.assets.DefaultAssetManager;
import com.meldelix.toybox.config.ConfigManager;
import com.meldelix.toybox.config.DefaultConfigManager;
import com.meldelix.toybox.contacts.ContactManager;
import com.meldelix.toybox.contacts.DefaultContactManager;
import com.meldelix.toybox.facebook.DefaultFacebookManager;
import com.meldelix.toybox.facebook.FacebookManager;
import com.meldelix.toybox.features.DefaultFeatureManager;
import com.meldelix.toybox.features.FeatureManager;
import com.meldelix.toybox.installtracking.DefaultInstallTracker;
import com.meldelix.toybox.installtracking.InstallTracker;
import com.meldelix.toybox.logging.DefaultLogManager;
import com.meldelix.toybox.logging.LogManager;
import com.meldelix.toybox.notifications.DefaultNotificationManager;
import com.meldelix.toybox.notifications.NotificationManager;
import com.meldelix.toybox.profiler.DefaultProfiler;
import com.meldelix.toybox.profiler.Profiler;
import com.meldelix.toybox.sound.Sound;
import com.meldelix.toybox.sound.SoundManager;
import com.meldelix.toybox.twitter.DefaultTwitterManager;
import com.meldelix.toybox.twitter.TwitterManager;
import com.meldelix.toybox.vibration.Vibration;
import com.meldelix.toybox.vibration.VibrationManager;

/**
 * Keeps no state of its own; each call forwards to the implementation's getInstance and returns
 * whatever that gives back.
 */
public class Toybox
{
    public static AdManager getAdManager()
    {
        return DefaultAdManager.getInstance();
    }

    public static AnalyticsManager getAnalyticsManager()
    {
        return DefaultAnalyticsManager.getInstance();
    }

    public static AssetManager getAssetManager()
    {
        return DefaultAssetManager.getInstance();
    }

    public static ConfigManager getConfigManager()
    {
        return DefaultConfigManager.getInstance();
    }

    public static FacebookManager getFacebookManager()
    {
        return DefaultFacebookManager.getInstance();
    }

    public static FeatureManager getFeatureManager()
    {
        return DefaultFeatureManager.getInstance();
    }

    public static InstallTracker getInstallTracker()
    {
        return DefaultInstallTracker.getInstance();
    }

    public static LogManager getLogManager()
    {
        return DefaultLogManager.getInstance();
    }

    public static NotificationManager getNotificationManager()
    {
        return DefaultNotificationManager.getInstance();
    }

    /**
     * Named getSoundManager, but its result is typed as the Sound interface, with SoundManager as
     * the implementation.
     */
    public static Sound getSoundManager()
    {
        return SoundManager.getInstance();
    }

    public static TwitterManager getTwitterManager()
    {
        return DefaultTwitterManager.getInstance();
    }

    public static ContactManager getContactManager()
    {
        return DefaultContactManager.getInstance();
    }

    public static Profiler getProfiler()
    {
        return DefaultProfiler.getInstance();
    }

    /**
     * Named getVibrationManager, but its result is typed as the Vibration interface, with
     * VibrationManager as the implementation.
     */
    public static Vibration getVibrationManager()
    {
        return VibrationManager.getInstance();
    }
}
