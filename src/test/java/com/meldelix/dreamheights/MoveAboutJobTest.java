/*
 * Loads the saved tower, then drives the tower camera with drags and a tap. It reads the camera's
 * vertical centre after each gesture and looks for the floor menu in the drawn frame.
 */
package com.meldelix.dreamheights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.meldelix.dreamheights.view.TowerCamera;
import com.meldelix.dreamheights.view.TowerView;

import gameserver.GameServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A returning player drags and flings the tower about and taps a floor to open its menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = StartHarness.SCREEN, application = ReturningPlayerStartTest.SavedTowerApplication.class)
public class MoveAboutJobTest {

	@Test
	public void scrollsAndFlingsTheCameraAndOpensAFloorMenu() throws Exception {
		GameServerStandIn server = new GameServerStandIn();
		try {
			StartHarness.startGame(server);
			StartHarness.waitFor(3);
			TowerCamera camera = TowerView.instance().getCamera();
			float start = camera.getCenterY();

			// the tower follows the finger and, flung, carries on after it lifts
			StartHarness.drag(240, 300, 240, 400);
			float lifted = camera.getCenterY();
			// A 100-pixel drag downward must move the centre up by at least 90, leaving 10 pixels
			// of slack.
			assertTrue(start - lifted >= 90);
			StartHarness.waitFor(1);
			// A second later, the fling must have carried the centre more than 50 further.
			assertTrue(lifted - camera.getCenterY() > 50);

			// flung back down, it settles at the ground again
			StartHarness.drag(240, 700, 240, 100);
			StartHarness.waitFor(3);
			// The third argument is the tolerance: the centre must end within 20 of where it
			// started.
			assertEquals(start, camera.getCenterY(), 20);

			// a tap on the first apartment opens its menu
			assertNull(StartHarness.find("panel_middle_with_handle.png"));
			StartHarness.tap(240, 460);
			StartHarness.waitFor(1);
			assertNotNull(StartHarness.find("panel_middle_with_handle.png"));
			assertNotNull(StartHarness.find("Empty Room Title"));
		} finally {
			server.stop();
		}
	}
}
