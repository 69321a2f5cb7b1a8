/*
 * Builds a workshop floor with the same taps as BuildFloorJobTest, then finishes it without
 * paying. The floor's f is set to a second before now, so the game's periodic tick moves the floor
 * to ready-to-open. The test checks that no cash is spent and that tapping the floor opens it.
 */
package com.meldelix.dreamheights.controller;

import static org.junit.Assert.assertEquals;

import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.StartHarness;
import com.meldelix.dreamheights.model.FloorModel;
import com.meldelix.dreamheights.model.FloorModel.EFloorState;
import com.meldelix.dreamheights.model.TowerModel;

import gameserver.GameServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Building a floor, the other branch: a floor under construction finishes on its own once its time is up
 * (a start of its own beside BuildFloorJobTest, whose floor is hurried).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = StartHarness.SCREEN, application = TenFloorTowerApplication.class)
public class BuildFloorOverTimeJobTest {

	@Test
	public void aFloorFinishesOnItsOwn() throws Exception {
		GameServerStandIn server = new GameServerStandIn();
		try {
			StartHarness.startGame(server);
			StartHarness.waitFor(3);
			TowerModel model = DreamheightsApplication.getController().getModel();
			StartHarness.drag(240, 100, 240, 700);
			StartHarness.waitFor(2);
			StartHarness.drag(240, 100, 240, 700);
			StartHarness.waitFor(2);
			StartHarness.tapOn("wall-roof.png");
			StartHarness.waitFor(1.5);
			StartHarness.tapOn("craft");
			StartHarness.waitFor(1.5);
			StartHarness.tapOn("confirm");
			StartHarness.waitFor(1.5);
			// The new floor sits at index 11, as in BuildFloorJobTest.
			FloorModel floor = model.mFloors.get(11);
			assertEquals(EFloorState.FloorStateConstructing.ordinal(), floor.s);

			// Whole seconds of the wall clock, minus one; for example, 12345678 ms gives 12344.
			floor.f = System.currentTimeMillis() / 1000 - 1; // the 50 minutes have passed
			StartHarness.waitFor(2); // the 1-s ticker finishes it
			assertEquals(EFloorState.FloorStateReadyToOpen.ordinal(), floor.s);
			// Cash stays at 55, where the hurried build in BuildFloorJobTest ends at 54.
			assertEquals(55, model.mPlayer.cash);

			StartHarness.tapOn("wall-ready-to-open.png");
			StartHarness.waitFor(3);
			assertEquals(EFloorState.FloorStateOpen.ordinal(), floor.s);
		} finally {
			server.stop();
		}
	}
}
