/*
 * Builds a fifth floor on a four-floor saved tower and follows the landmark reward that reaching
 * floor 5 brings. The helpers work on the frame recorder. shown asserts that an item was drawn in
 * the last frame, inDialog searches only HUD items, and tapOn taps a found item and then waits.
 * After the dialogs are dismissed, the test advances game time and also sleeps in real time,
 * because the camera show runs on the wall clock. Only after the show ends does the HUD accept the
 * settings tap.
 */
package com.meldelix.dreamheights.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.StartHarness;

import gameserver.GameServerStandIn;

import org.andengine.opengl.view.FrameRecorder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A fifth floor reaches the first landmark (floor 5): its achieved dialog names it and its
 * height; "not now" (and the rate dialog's cancel) lead to the show of the next landmark. Sharing
 * from the dialog to the feed is in social/FacebookJobTest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = StartHarness.SCREEN, application = LandmarkJobTest.Tower.class)
public class LandmarkJobTest {

	/** Four floors, the fourth a skybridge. */
	public static class Tower extends SavedTowerApplication {
		@Override
		protected String towerResource() {
			return "landmark-tower.json";
		}
	}

	/**
	 * The looked-up name is the failure message, so the report names the missing region or text.
	 */
	private static FrameRecorder.Item shown(String regionOrText) {
		FrameRecorder.Item item = StartHarness.find(regionOrText);
		assertNotNull(regionOrText, item);
		return item;
	}

	/** Whether the HUD (where dialogs show) has the given text. */
	private static boolean inDialog(String text) {
		for (FrameRecorder.Item item : FrameRecorder.getLastFrame()) {
			if (item.hud && text.equals(item.text)) {
				return true;
			}
		}
		return false;
	}

	private static void tapOn(String regionOrText) throws InterruptedException {
		FrameRecorder.Item item = shown(regionOrText);
		StartHarness.tap(item);
		StartHarness.waitFor(1.5);
	}

	@Test
	public void reachesTheFirstLandmarkAndShowsTheNext() throws Exception {
		GameServerStandIn server = new GameServerStandIn();
		try {
			StartHarness.startGame(server);
			StartHarness.waitFor(3);
			// Dragging downward scrolls the view up to the roof, so its image can be found and
			// tapped.
			StartHarness.drag(240, 100, 240, 700);
			StartHarness.waitFor(2);
			// The roof, the floor select hint, the retail category and confirm must be tapped in
			// this order, each opening the menu the next one needs.
			tapOn("wall-roof.png");
			tapOn("Construction floor select hint");
			tapOn("retail");
			tapOn("confirm");
			StartHarness.waitFor(2);
			assertEquals(5, DreamheightsApplication.getController().getTotalFloorNum());
			shown("landmarkrewardbg.png");
			shown("landmarkcleared.png");
			shown("gfx/landmark/landmark-1-icon-hd.png");
			assertTrue(inDialog("Clock Tower"));
			assertTrue(inDialog("20 M"));

			tapOn("button_gray_small.png");	// not now
			tapOn("App Rate Cancel");
			// the show runs on real time: the camera goes up to the next landmark, its goal line is named
			for (int i = 0; i < 100 && StartHarness.find("Lighthouse") == null; i++) {
				StartHarness.waitFor(0.1);
				Thread.sleep(100);
			}
			shown("gfx/landmark/landmark-2-hd.png");
			shown("Lighthouse");
			// once the show has ended (the camera back down, again on real time) the HUD takes touches
			for (int i = 0; i < 80; i++) {
				StartHarness.waitFor(0.1);
				Thread.sleep(100);
			}
			tapOn("button_config.png");
			// The elevator upgrade title appearing proves the HUD took the tap once the show was
			// over.
			shown("Elevator Upgrade Title");
		} finally {
			server.stop();
		}
	}
}
