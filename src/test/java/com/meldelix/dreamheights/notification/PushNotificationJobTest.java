/*
 * Runs the C2DM flow of a returning player. Once the game session starts, the C2DM receiver
 * service is run until the registration token reaches the server through addDeviceToken. A message
 * is then delivered while the activity is paused; running the service posts a notification whose
 * ticker is the message text. Tapping it relaunches the activity, and the neighbour-request icon
 * appearing on screen shows the message centre opened. `runC2dmService` plays the system's part,
 * because the shadow application only records service starts and never runs them.
 */
package com.meldelix.dreamheights.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.c2dm.C2DMessaging;
import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.ReturningPlayerStartTest;
import com.meldelix.dreamheights.StartHarness;

import gameserver.GameServerStandIn;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The C2DM token goes to the game server, a pushed message shows a notification, and its
 * tap brings the game back with the message centre open.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = StartHarness.SCREEN, application = ReturningPlayerStartTest.SavedTowerApplication.class)
public class PushNotificationJobTest {

	/** The system's part: runs the receiver service the C2DM broadcast receiver asked to start. */
	private static void runC2dmService(Activity activity) throws InterruptedException {
		// Drains every service start the application shadow recorded. Only those aimed at
		// DreamheightsC2DMReceiver are built and given one startCommand; the others are dropped.
		for (Intent intent = shadowOf(activity.getApplication()).getNextStartedService(); intent != null;
				intent = shadowOf(activity.getApplication()).getNextStartedService()) {
			if (intent.getComponent() != null && DreamheightsC2DMReceiver.class.getName().equals(intent.getComponent().getClassName())) {
				Robolectric.buildService(DreamheightsC2DMReceiver.class, intent).create().startCommand(0, 1);
			}
		}
		// Two seconds lets work that the service handed to the game's threads finish before the
		// caller checks.
		StartHarness.waitFor(2);
	}

	@Test
	public void theTokenGoesToTheServerAMessageShowsAndItsTapOpensTheMessageCentre() throws Exception {
		GameServerStandIn server = new GameServerStandIn();
		try {
			Activity activity = StartHarness.startGame(server);
			// session init asks C2DM for a token
			for (int i = 0; i < 10 && !server.getCalls().contains("TowerPushNotificationController.addDeviceToken"); i++) {
				runC2dmService(activity);
			}
			assertTrue(server.getCalls().contains("TowerPushNotificationController.addDeviceToken"));
			assertTrue(DreamheightsApplication.getController().getC2DMRegistrationID().startsWith("c2dm-"));

			// The activity is paused before the message arrives, as when the game is in the
			// background.
			new Instrumentation().callActivityOnPause(activity);
			Bundle message = new Bundle();
			message.putString("message", "Sam asks to be your neighbor");
			message.putString("data", "{\"t\":10}");
			// deliverMessage only sends the broadcast; the notification appears after
			// runC2dmService starts the receiver service.
			C2DMessaging.deliverMessage(activity, message);
			StartHarness.waitFor(0.5);
			runC2dmService(activity);
			List<Notification> shown = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
			assertEquals(1, shown.size());
			assertEquals("Sam asks to be your neighbor", shown.get(0).tickerText.toString());

			// The icon is absent before the tap and present after it, which is how the test sees
			// that the message centre opened.
			assertNull(StartHarness.find("icon_neighbor_request.png"));
			shown.get(0).contentIntent.send();
			Intent launch = shadowOf(activity.getApplication()).getNextStartedActivity();
			new Instrumentation().callActivityOnNewIntent(activity, launch);
			new Instrumentation().callActivityOnResume(activity);
			StartHarness.waitFor(1);
			assertNotNull(StartHarness.find("icon_neighbor_request.png"));
		} finally {
			server.stop();
		}
	}
}
