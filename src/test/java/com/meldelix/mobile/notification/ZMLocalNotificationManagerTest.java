package com.meldelix.mobile.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import com.meldelix.toybox.utils.CurrentDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ZMLocalNotificationManagerTest {

	private static ZMNotification notification(String type, long fireWhenSeconds) {
		ZMNotification notification = new ZMNotification();
		notification._type = type;
		notification._message = "msg " + type;
		notification._fireWhenSeconds = fireWhenSeconds;
		return notification;
	}

	@Test
	public void scheduleAllNotificationsFiltersSortsPersistsAndSetsTheAlarm() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		final long now = System.currentTimeMillis() / 1000;
		final ArrayList<ZMNotification> built = new ArrayList<ZMNotification>();
		built.add(notification("later", now + 7200));
		built.add(notification("quiet", now + 60));
		built.add(notification("sooner", now + 3600));
		ZMLocalNotificationManager manager = new ZMLocalNotificationManager(context, "com.example.Launch") {
			@Override
			protected ArrayList<ZMNotification> buildAllNotifications() {
				return built;
			}

			@Override
			protected void enforceDoNotDisturb(ArrayList<ZMNotification> notifs) {
				for (int i = notifs.size() - 1; i >= 0; i--) {
					if (notifs.get(i)._type.equals("quiet"))
						notifs.remove(i);
				}
			}
		};

		manager.scheduleAllNotifications();

		assertTrue(CurrentDevice.doesCacheFileExist(context, "localNotifs.txt"));
		ArrayList<ZMNotification> persisted = NotificationUtility.readNotifications(context);
		assertEquals(2, persisted.size());
		assertEquals("sooner", persisted.get(0)._type);
		assertEquals("later", persisted.get(1)._type);
		assertEquals("com.example.Launch", persisted.get(0)._activity);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		assertEquals((now + 3600) * 1000L, alarms.getNextScheduledAlarm().getTriggerAtMs());
		// handed on: the next schedule starts from a fresh build
		assertEquals(0, built.size());
	}
}
