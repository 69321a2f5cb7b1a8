/*
 * Drives the come-back reminders of a returning player through Robolectric's alarm and
 * notification shadows. `setLocalTime` shifts the default time zone so the wall clock reads a
 * chosen time without changing System.currentTimeMillis. A pause at 23:30 must set no alarm, and a
 * pause at noon sets one 24 hours out. Each fired alarm shows one notification and sets the next
 * one at 48 hours, then 168. Removing the alarm and broadcasting BOOT_COMPLETED must bring it
 * back. Tapping the shown reminder relaunches the activity with the two-day category, cancels the
 * pending alarm and eventually raises the player's VIP count by one.
 */
package com.meldelix.dreamheights.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.ReturningPlayerStartTest;
import com.meldelix.dreamheights.StartHarness;
import com.meldelix.dreamheights.controller.RiderAssignmentController;

import gameserver.GameServerStandIn;

import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Local notifications for a returning player: the come-back reminders scheduled when the game pauses, outside
 * the quiet hours, shown by the alarm receiver one after another, rescheduled after a reboot, and
 * the 48-hour one's tap bringing a VIP rider.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = StartHarness.SCREEN, application = ReturningPlayerStartTest.SavedTowerApplication.class)
public class LocalNotificationJobTest {

	private static final long HOUR = 3600 * 1000L;
	private static final long DAY = 24 * HOUR;

	/** Puts the device in a time zone where the clock now shows the given minute of the day. */
	private static void setLocalTime(int hour, int minute) {
		// Java's % keeps the sign of the dividend, so the first remainder can be negative. Adding
		// DAY, then DAY/2, then taking % DAY and subtracting DAY/2 maps the difference into [-12h,
		// +12h), which always fits in an int. Example at 10:00 UTC: 12:00 gives
		// (2h+24h+12h)%24h-12h = +2h. For 23:30 it gives (13.5h+24h+12h)%24h-12h = -10.5h, which
		// is 23:30 of the previous day.
		long offset = ((hour * HOUR + minute * 60 * 1000L - System.currentTimeMillis() % DAY) % DAY + DAY + DAY / 2) % DAY - DAY / 2;
		TimeZone.setDefault(new SimpleTimeZone((int) offset, "Test"));
	}

	/** Hours from now to the alarm set, or -1 with none. */
	private static long hoursToAlarm(ShadowAlarmManager alarms) {
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// Rounding to the nearest hour absorbs the few seconds of harness waiting between
		// scheduling and this check.
		return alarm == null ? -1 : Math.round((alarm.getTriggerAtMs() - System.currentTimeMillis()) / (double) HOUR);
	}

	private static List<Notification> shown(Activity activity) {
		// Each call reads the notification manager afresh. The count staying 1 after the second
		// alarm means a new reminder replaces the shown one.
		return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void remindersKeepQuietHoursFireRescheduleAfterBootAndTheTapBringsAVip() throws Exception {
		GameServerStandIn server = new GameServerStandIn();
		try {
			// 23:30 falls inside the quiet hours, so a pause now must schedule nothing.
			setLocalTime(23, 30);
			Activity activity = StartHarness.startGame(server);
			StartHarness.waitFor(3);
			ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));

			// every reminder would come at half past eleven at night: none is set
			new Instrumentation().callActivityOnPause(activity);
			StartHarness.waitFor(1);
			assertEquals(-1, hoursToAlarm(alarms));

			// Resuming before changing the clock gives the next pause a fresh schedule at noon
			// local time.
			new Instrumentation().callActivityOnResume(activity);
			StartHarness.waitFor(1);
			setLocalTime(12, 0);
			new Instrumentation().callActivityOnPause(activity);
			StartHarness.waitFor(1);
			assertEquals(24, hoursToAlarm(alarms));

			// Firing does not move the clock, and hoursToAlarm measures from the real current
			// time, so the chain reads 24, then 48, then 7 × 24 hours.
			alarms.fireAlarm(alarms.peekNextScheduledAlarm());
			StartHarness.waitFor(0.5);
			assertEquals(1, shown(activity).size());
			assertEquals(48, hoursToAlarm(alarms));

			alarms.fireAlarm(alarms.peekNextScheduledAlarm());
			StartHarness.waitFor(0.5);
			assertEquals(1, shown(activity).size());
			assertEquals(7 * 24, hoursToAlarm(alarms));

			// a reboot loses the alarm; the receiver sets it again
			alarms.getNextScheduledAlarm();
			assertEquals(-1, hoursToAlarm(alarms));
			activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
			StartHarness.waitFor(0.5);
			assertEquals(7 * 24, hoursToAlarm(alarms));

			// the player taps the 48-hour reminder: the game comes back and a VIP is on the way
			int vips = DreamheightsApplication.getController().getModel().mPlayer.vip;
			// The only notification still shown is the one posted by the second alarm. Its content
			// intent starts the activity, and the started intent is read back from the application
			// shadow.
			shown(activity).get(0).contentIntent.send();
			Intent launch = shadowOf(activity.getApplication()).getNextStartedActivity();
			assertEquals(DreamheightsLocalNotificationManager.sTwoDayCategory, launch.getStringExtra("category"));
			new Instrumentation().callActivityOnNewIntent(activity, launch);
			new Instrumentation().callActivityOnResume(activity);
			assertTrue(RiderAssignmentController.sGenerateVIPDirectly);
			assertTrue(shown(activity).isEmpty());
			// Coming back through the tap must cancel the alarm still pending, so its
			// PendingIntent is checked for cancellation.
			assertTrue(shadowOf(alarms.peekNextScheduledAlarm().operation).isCanceled());
			// Polls at most 12 times 5 seconds, 60 seconds in all, and stops as soon as the VIP
			// count changes.
			for (int i = 0; i < 12 && DreamheightsApplication.getController().getModel().mPlayer.vip == vips; i++) {
				StartHarness.waitFor(5);
			}
			assertEquals(vips + 1, DreamheightsApplication.getController().getModel().mPlayer.vip);
		} finally {
			server.stop();
		}
	}
}
