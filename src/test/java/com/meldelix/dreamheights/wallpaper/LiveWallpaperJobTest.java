/*
 * Hosts the live wallpaper service the way a home screen does. It creates the engine, gives it a
 * 480 by 800 surface and makes it visible, then reads what was drawn from FrameRecorder's last
 * frame. `avatar` and `reaction` pick items out of that frame, and `touch` feeds motion events
 * straight to the engine. The test checks the starting layout, that an avatar walks, and the
 * parallax shift when the page offset changes. It also checks that a tap on an avatar stops it for
 * a heart or coin animation, after which it walks on.
 */
package com.meldelix.dreamheights.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import com.meldelix.dreamheights.StartHarness;

import org.andengine.opengl.view.FrameRecorder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The live wallpaper service, run as the home screen runs it, draws, scrolls and answers taps. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = StartHarness.SCREEN)
public class LiveWallpaperJobTest {

	/** The last frame's first avatar on screen. */
	private static FrameRecorder.Item avatar() {
		for (FrameRecorder.Item item : FrameRecorder.getLastFrame()) {
			// 0 to 480 is the surface width given in onSurfaceChanged, so avatars scrolled off
			// screen are skipped.
			if (item.className.endsWith(".CharacterView") && item.screenLeft >= 0 && item.screenLeft < 480) {
				return item;
			}
		}
		return null;
	}

	/** The last frame's tap reaction (a heart or a coin animation), or null. */
	private static FrameRecorder.Item reaction() {
		for (FrameRecorder.Item item : FrameRecorder.getLastFrame()) {
			// Matches image regions named heart or coin followed by a four-digit frame number.
			if (item.region != null && item.region.matches("(heart|coin)\\d{4}\\.png")) {
				return item;
			}
		}
		return null;
	}

	private static void touch(WallpaperService.Engine engine, int action, long downTime, float x, float y) {
		// The caller passes the same downTime for the down and the up, so the engine sees one tap.
		MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
		engine.onTouchEvent(event);
		event.recycle();
	}

	@Test
	public void drawsScrollsWithTheHomeScreenAndAvatarsReactToTaps() throws Exception {
		// the home screen's part: it binds the service, makes its surface, shows it, pages and touches it
		DreamHeightsLiveWallpaper service = Robolectric.buildService(DreamHeightsLiveWallpaper.class).create().get();
		WallpaperService.Engine engine = service.onCreateEngine();
		engine.onCreate(null);
		engine.onSurfaceCreated(null);
		engine.onSurfaceChanged(null, 0, 480, 800);
		engine.onVisibilityChanged(true);
		StartHarness.waitFor(1);

		assertTrue(DreamHeightsLiveWallpaper.sIsLiveWallpaperRunning);
		assertEquals(0, StartHarness.find("background.png").screenLeft);
		assertEquals(95, StartHarness.find("top_landmark1.png").screenLeft);
		assertTrue(StartHarness.find("logo.png").hud);
		assertNotNull(StartHarness.find("cloud.png"));
		FrameRecorder.Item walker = avatar();
		assertNotNull(walker);
		StartHarness.waitFor(1);
		// After one more second the first avatar has a different left edge, which shows it is
		// walking.
		assertTrue(avatar().screenLeft != walker.screenLeft);

		// halfway across the pages: the scene moves a screen's width, the nearer layers a little more
		engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, -240, 0);
		StartHarness.waitFor(0.1);
		assertEquals(-480, StartHarness.find("background.png").screenLeft);
		assertEquals(95 - 480 - 75, StartHarness.find("top_landmark1.png").screenLeft);
		assertEquals(185 - 480 - 150, StartHarness.find("building1.png").screenLeft);
		assertEquals(165, StartHarness.find("logo.png").screenLeft);

		// back on the first page, a tap on the walking avatar stops it for a heart or a coin
		engine.onOffsetsChanged(0, 0, 0.25f, 0, 0, 0);
		StartHarness.waitFor(0.1);
		assertNull(reaction());
		walker = avatar();
		long downTime = SystemClock.uptimeMillis();
		// Aiming 20 right of and 40 below the avatar's top-left corner puts the tap inside it.
		touch(engine, MotionEvent.ACTION_DOWN, downTime, walker.screenLeft + 20, walker.screenTop + 40);
		touch(engine, MotionEvent.ACTION_UP, downTime, walker.screenLeft + 20, walker.screenTop + 40);
		StartHarness.waitFor(0.5);
		assertNotNull(reaction());
		// The same left edge 0.3 seconds later shows the avatar stopped while the reaction plays.
		int stoppedAt = avatar().screenLeft;
		StartHarness.waitFor(0.3);
		assertEquals(stoppedAt, avatar().screenLeft);

		// the reaction ends and the avatar walks on
		StartHarness.waitFor(1.5);
		assertNull(reaction());
		assertFalse(avatar().screenLeft == stoppedAt);
	}
}
