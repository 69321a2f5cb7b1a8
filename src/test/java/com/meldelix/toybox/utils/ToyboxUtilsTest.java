/*
 * Exercises CurrentDevice, BitmapCache, StringUtils and ValidationUtils directly under
 * Robolectric. The device-id check changes the shadow TelephonyManager between calls, so
 * getDeviceId reads the current telephony id each time. The bitmap test pins down when dropped
 * entries are recycled.
 */
package com.meldelix.toybox.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Toybox's utils: device ids, cache files, the bitmap cache, hashes, validation. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ToyboxUtilsTest {

	@Test
	public void deviceIdsAndCacheFiles() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// With no telephony id set, the device id falls back to "unknown".
		assertEquals("unknown", CurrentDevice.getDeviceId(app));
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("355000000000001");
		assertEquals("355000000000001", CurrentDevice.getDeviceId(app));
		// The hashed id is the SHA-1 hex of the raw telephony id.
		assertEquals(StringUtils.sha1HexDigest("355000000000001"), CurrentDevice.getHashedTelephonyDeviceId(app));

		// The path includes a subdirectory. Each write, exists and delete call returns true on
		// success, and reading after delete gives null.
		assertTrue(CurrentDevice.writeCacheData(app, "towers/mine.json", "{\"floors\":3}"));
		assertTrue(CurrentDevice.doesCacheFileExist(app, "towers/mine.json"));
		assertEquals("{\"floors\":3}", CurrentDevice.readCacheData(app, "towers/mine.json"));
		assertTrue(CurrentDevice.deleteCacheData(app, "towers/mine.json"));
		assertNull(CurrentDevice.readCacheData(app, "towers/mine.json"));
	}

	@Test
	public void bitmapCacheRecyclesWhatItDropsOnlyWhenPurged() {
		// Capacity 2: the third put drops key 1, the one added first here.
		BitmapCache cache = new BitmapCache(2);
		Bitmap first = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		Bitmap second = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		Bitmap third = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		cache.put(1, first);
		cache.put(2, second);
		cache.put(3, third);
		assertNull(cache.get(1));
		assertSame(third, cache.get(3));
		// A dropped picture may still be on screen: it is recycled only when purged.
		assertFalse(first.isRecycled());
		cache.clearPurged();
		assertTrue(first.isRecycled());
		// clear recycles every bitmap still held.
		cache.clear();
		assertTrue(second.isRecycled() && third.isRecycled());
	}

	@Test
	public void hashesAndValidation() {
		// Digests come back as lowercase hex, 32 characters for MD5 and 40 for SHA-1.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", StringUtils.md5HexDigest("abc"));
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", StringUtils.sha1HexDigest("abc"));
		assertTrue(ValidationUtils.isValidEmailAddress("player@tower.com"));
		assertFalse(ValidationUtils.isValidEmailAddress("player.tower.com"));
		assertFalse(ValidationUtils.isValidEmailAddress("player@towercom"));
		// Rejected even though it has both an '@' and a dot after it.
		assertFalse(ValidationUtils.isValidEmailAddress("ab@cd.e"));
		// Everything but digits is removed, so the leading country code 1 is kept.
		assertEquals("15551234567", ValidationUtils.stripPhoneNumber("+1 (555) 123-4567"));
	}
}
