/*
 * Checks two install-tracking paths by reading the log Robolectric captures. A broadcast with the
 * Play INSTALL_REFERRER action reaches the app's receiver and becomes an analytics event.
 * trackInstalls on an activity starts a conversion that logs under the MMAdView tag. Both checks
 * match the exact log text, so the message formats are part of what is tested.
 */
package com.meldelix.toybox.installtracking;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.meldelix.toybox.Toybox;
import com.meldelix.toybox.analytics.AnalyticsConfig;
import com.meldelix.toybox.config.ConfigManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * The Play install-referrer broadcast reaches the manifest's receiver and is logged to analytics;
 * install tracking starts the Millennial conversion. The other networks' pings go to their own
 * fixed hosts, so here they are marked as already tracked.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InstallTrackingTest {

	@Test
	public void playReferrerIsLoggedWithItsUtmFields() {
		Application app = RuntimeEnvironment.getApplication();
		Toybox.getAnalyticsManager().init(app, null, new AnalyticsConfig.FlurryAnalyticsConfig("flurry-key"));
		// setPackage limits delivery to this app's own receivers.
		Intent referral = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
				.putExtra("referrer", "utm_source=google&utm_medium=cpc&utm_campaign=spring");
		app.sendBroadcast(referral);
		shadowOf(Looper.getMainLooper()).idle();
		// The event joins the three utm values with '&', in source, medium and campaign order.
		assertTrue(logged("FlurryAgent", "onEvent install_referral {referrer=google&cpc&spring}"));
	}

	@Test
	public void trackInstallsStartsTheMillennialConversion() throws Exception {
		ConfigManager config = Toybox.getConfigManager();
		config.setBoolean("TapJoy", true);
		config.setBoolean("AdFonic", true);
		config.setBoolean("G6", true);
		// RingRing is stored as the string "true", while the other three are booleans.
		config.setString("RingRing", "true");
		// The goal id set here must appear in the conversion log line.
		config.setString(InstallTrackerConstants.CONFIG_KEY_MILLENIAL_GOAL_ID, "goal-7");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Toybox.getInstallTracker().trackInstalls(activity);
		// Polls for up to 200 x 10 ms = 2 s, since the line may appear after trackInstalls
		// returns.
		for (int i = 0; i < 200 && !logged("MMAdView", "conversion goal goal-7"); i++) {
			Thread.sleep(10);
		}
		assertTrue(logged("MMAdView", "conversion goal goal-7"));
	}

	private static boolean logged(String tag, String message) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.equals(message)) {
				return true;
			}
		}
		return false;
	}
}
