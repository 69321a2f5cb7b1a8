/*
 * Exercises the mobile library without the game. The first test schedules two ZMNotifications and
 * fires the alarm by handing its saved intent to ZMLocalNotificationBroadcastReceiver. It then
 * removes the alarm and replays BOOT_COMPLETED, checking shown, sent and pending lists at each
 * step. The second test counts BackupManager dataChanged calls as ids are created and user keys
 * set, with cloud storage off and on. The last two feed ZMAdNetworkManager a session JSON: one
 * checks the install ping goes out once per call through ShadowHttpClient, and the other checks
 * Tapjoy connects only once both its app id and secret key are present.
 */
package com.meldelix.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.meldelix.mobile.ads.ZMAdNetworkManager;
import com.meldelix.mobile.notification.NotificationUtility;
import com.meldelix.mobile.notification.ZMLocalNotificationBroadcastReceiver;
import com.meldelix.mobile.notification.ZMNotification;
import com.meldelix.mobile.uuid.ZBackupManager;
import com.meldelix.mobile.uuid.ZUuidManager;
import com.tapjoy.TapjoyConnect;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBackupManager;

/**
 * The mobile library's background parts: the local-notification alarm receiver, the
 * device ids' cloud backup, and the ad-network install report (its Rentavik ping, which goes to an
 * outside host, stops at a shadow of the HTTP client).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MobileServicesTest {

	/**
	 * _fireWhenSeconds is in epoch seconds, and _activity names plain Activity so the tap intent's
	 * target can be checked by class name.
	 */
	private static ZMNotification notification(String type, long fireWhenSeconds) {
		ZMNotification notification = new ZMNotification();
		notification._type = type;
		notification._title = "Title " + type;
		notification._message = "Message " + type;
		notification._activity = Activity.class.getName();
		notification._fireWhenSeconds = fireWhenSeconds;
		return notification;
	}

	/** Hands the alarm's intent to the library's receiver, as the alarm service does when it goes off. */
	private static void fireAlarm(Context context, ShadowAlarmManager alarms) {
		// Calls onReceive directly with the intent the pending alarm holds, because the shadow
		// never delivers alarms by itself.
		Intent intent = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
		new ZMLocalNotificationBroadcastReceiver().onReceive(context, intent);
	}

	@Test
	public void alarmShowsTheDueNotificationSetsTheNextAndBootRestoresIt() {
		Application app = RuntimeEnvironment.getApplication();
		AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager alarms = shadowOf(alarmManager);
		// Fire times are kept in seconds while alarm triggers are in milliseconds, hence the ×
		// 1000 in the checks below.
		long now = System.currentTimeMillis() / 1000;
		ArrayList<ZMNotification> due = new ArrayList<ZMNotification>();
		due.add(notification("ready", now));
		due.add(notification("later", now + 3600));
		NotificationUtility.scheduleNotificationAlarm(app, due);
		// Only the earliest due notification sets the alarm: now × 1000, not the one an hour
		// later.
		assertEquals(now * 1000L, alarms.peekNextScheduledAlarm().triggerAtTime);

		fireAlarm(app, alarms);
		List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals("Title ready", String.valueOf(shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE)));
		assertEquals("Message ready", String.valueOf(shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT)));
		Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
		assertEquals(Activity.class.getName(), tap.getComponent().getClassName());
		assertEquals("ready", tap.getStringExtra("type"));
		// Firing shows "ready", records it as sent and re-arms the alarm for "later", one hour on.
		assertEquals((now + 3600) * 1000L, alarms.peekNextScheduledAlarm().triggerAtTime);
		assertEquals("ready", NotificationUtility.readSentNotifications(app).get(0)._type);

		// a reboot loses the alarm; the boot broadcast sets it again from the saved list
		alarmManager.cancel(alarms.peekNextScheduledAlarm().operation);
		assertNull(alarms.peekNextScheduledAlarm());
		new ZMLocalNotificationBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals((now + 3600) * 1000L, alarms.peekNextScheduledAlarm().triggerAtTime);
		// The pending list read from storage now holds only "later", which is what the boot
		// broadcast rebuilt the alarm from.
		assertEquals("later", NotificationUtility.readNotifications(app).get(0)._type);

		// the next one shows beside the first, and its tap carries its own type
		fireAlarm(app, alarms);
		shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		// Two notifications at once means the second did not replace the first.
		assertEquals(2, shown.size());
		// Each notification's text must match the type in its own tap intent, so neither reuses
		// the other's intent.
		for (Notification each : shown) {
			assertEquals(String.valueOf(each.extras.getCharSequence(Notification.EXTRA_TEXT)), "Message "
					+ shadowOf(each.contentIntent).getSavedIntent().getStringExtra("type"));
		}
	}

	@Test
	public void newDeviceIdsGoToTheCloudBackupUnlessItIsTurnedOff() {
		Application app = RuntimeEnvironment.getApplication();
		// The shadow counts dataChanged calls across BackupManager instances for the app, so a new
		// instance here still sees calls made inside the library.
		ShadowBackupManager backup = shadowOf(new BackupManager(app));
		// The first getUuid creates the ids and asks for one backup.
		ZUuidManager.getUuid(app);
		assertEquals(1, backup.getDataChangedCount());
		ZUuidManager.setEnableCloudStorage(false);
		ZUuidManager.setUserKey(app, "key-1", true);
		// With cloud storage off the key is still stored and can be restored, but no further
		// backup is requested.
		assertEquals(1, backup.getDataChangedCount());
		assertEquals("key-1", ZBackupManager.restore("zukey", app));
		ZUuidManager.setEnableCloudStorage(true);
		ZUuidManager.setUserKey(app, "key-2", true);
		assertEquals(2, backup.getDataChangedCount());
	}

	/** Keeps the install pings on this machine: notes each request's host and fails it. */
	@Implements(CloseableHttpClient.class)
	public static class ShadowHttpClient {
		/**
		 * Synchronized because the pings run off the test thread while the test reads the list.
		 */
		static final List<String> sHosts = Collections.synchronizedList(new ArrayList<String>());

		@Implementation
		protected CloseableHttpResponse execute(HttpUriRequest request) throws IOException {
			sHosts.add(request.getURI().getHost());
			// Failing every request keeps traffic on this machine and sends the library down its
			// error path.
			throw new IOException("not sent");
		}
	}

	@Test
	@Config(instrumentedPackages = "org.apache.http", shadows = ShadowHttpClient.class)
	public void eachRentavikInstallPingGoesOutOnce() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("355000000000001");
		ZMAdNetworkManager ads = new ZMAdNetworkManager(app);
		JSONObject networks = new JSONObject().put(ZMAdNetworkManager.JSON_KEY_RENTAVIK, new JSONObject().put("enabled", true));
		JSONObject session = new JSONObject().put(ZMAdNetworkManager.JSON_KEY_AD_NETWORK, networks);

		// Two calls must give exactly two requests to the same host.
		ads.sendInstallNotificationsToAdNetworks(session);
		ads.sendInstallNotificationsToAdNetworks(session);
		// Waits up to 100 × 50 ms, 5 seconds, for two requests, then 300 ms more so that an extra,
		// repeated request would also be listed.
		for (int i = 0; i < 100 && ShadowHttpClient.sHosts.size() < 2; i++) {
			Thread.sleep(50);
		}
		Thread.sleep(300);
		assertEquals("[req.appads.com, req.appads.com]", ShadowHttpClient.sHosts.toString());
	}

	@Test
	public void installReportConnectsTapjoyOnlyWithItsAppIdAndKey() throws Exception {
		ZMAdNetworkManager ads = new ZMAdNetworkManager(RuntimeEnvironment.getApplication());
		// An empty secret key must count as missing.
		JSONObject tapjoy = new JSONObject().put("enabled", true).put("androidAppID", "app-1").put("androidSecretKey", "");
		JSONObject networks = new JSONObject().put(ZMAdNetworkManager.JSON_KEY_RENTAVIK, new JSONObject().put("enabled", false))
				.put(ZMAdNetworkManager.JSON_KEY_TAPJOY, tapjoy);
		JSONObject session = new JSONObject().put(ZMAdNetworkManager.JSON_KEY_AD_NETWORK, networks);

		ads.sendInstallNotificationsToAdNetworks(session);
		assertNull("connected without a secret key", TapjoyConnect.getConnectedAppId());
		// The same session object is changed in place, so the second call sees the real key and
		// connects with app-1.
		tapjoy.put("androidSecretKey", "secret-1");
		ads.sendInstallNotificationsToAdNetworks(session);
		assertEquals("app-1", TapjoyConnect.getConnectedAppId());
	}
}
