package com.meldelix.mobile.notification;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ZMNotificationTest {

	@Test
	public void survivesSerializeAndDeserializeWithAllItsFields() {
		ZMNotification notification = new ZMNotification();
		notification._type = "information_notification";
		notification._category = "construction";
		notification._title = "Title";
		notification._message = "Your floor is ready!";
		notification._messageKey = "ConstructionNotification2";
		notification._entityType = "floor";
		notification._activity = "com.example.Launch";
		notification._fireWhenSeconds = 1700000000L;
		notification._icon = 0x7f020003;
		notification._entityId = 2;
		notification._groupCount = 3;
		notification._groupPriority = 4;
		StringBuilder buf = new StringBuilder();
		notification.serialize(buf);

		assertEquals(14, buf.toString().split("\\|", -1).length);
		ZMNotification copy = new ZMNotification().deserialize(buf.toString());

		assertEquals("information_notification", copy._type);
		assertEquals("construction", copy._category);
		assertEquals("Title", copy._title);
		assertEquals("Your floor is ready!", copy._message);
		assertEquals("ConstructionNotification2", copy._messageKey);
		assertEquals("floor", copy._entityType);
		assertEquals("com.example.Launch", copy._activity);
		assertEquals(1700000000L, copy._fireWhenSeconds);
		assertEquals(0x7f020003, copy._icon);
		assertEquals(2, copy._entityId);
		assertEquals(3, copy._groupCount);
		assertEquals(4, copy._groupPriority);
	}
}
