/*
 * Each step taps a drawn region or text found in the last frame, then lets 1.5 s of frames pass so
 * the next menu exists before the next lookup. After the first build the floor list holds 13
 * entries with the new floor at index 11. That floor's state is asserted as it moves from
 * constructing through ready-to-open to open. The second build lands at index 12, showing that the
 * next workshop takes the following level.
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
 * Building a floor: scroll to the roof, tap it (1,100 coins are enough), pick the first page's floor type
 * (OK, then Confirm), hurry the construction with cash, and tap the finished floor to open it; then
 * build a fourth business floor.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = StartHarness.SCREEN, application = TenFloorTowerApplication.class)
public class BuildFloorJobTest {

	private static void tapOn(String regionOrText) throws InterruptedException {
		StartHarness.tapOn(regionOrText);
		StartHarness.waitFor(1.5);
	}

	@Test
	public void buildsHurriesAndOpensAFloor() throws Exception {
		GameServerStandIn server = new GameServerStandIn();
		try {
			StartHarness.startGame(server);
			StartHarness.waitFor(3);
			TowerModel model = DreamheightsApplication.getController().getModel();

			// Two downward drags of 600 pixels each scroll the tower to its roof, with 2 s between
			// them for the scroll to settle.
			StartHarness.drag(240, 100, 240, 700);
			StartHarness.waitFor(2);
			StartHarness.drag(240, 100, 240, 700);
			StartHarness.waitFor(2);
			tapOn("wall-roof.png");
			tapOn("Construction floor select hint"); // a first touch only clears the hint
			tapOn("craft"); // two business floors: the workshop page comes first
			tapOn("confirm");
			assertEquals(13, model.mFloors.size());
			FloorModel floor = model.mFloors.get(11);
			assertEquals("craft-3-0", floor.i);
			assertEquals(EFloorState.FloorStateConstructing.ordinal(), floor.s);
			// The tower starts with 40000 coins; the floor takes 1100 of them.
			assertEquals(40000 - 1100, model.mPlayer.coins);

			tapOn("wall-constructing.png"); // 50 minutes to go: x1 finish now
			tapOn("cash.png");
			tapOn("Confirm");
			// One cash for the x1 finish.
			assertEquals(54, model.mPlayer.cash);
			assertEquals(EFloorState.FloorStateReadyToOpen.ordinal(), floor.s);

			tapOn("wall-ready-to-open.png");
			// Three seconds of frames let the opening run before the state is read.
			StartHarness.waitFor(3);
			assertEquals(EFloorState.FloorStateOpen.ordinal(), floor.s);

			// a fourth business floor takes the next level, past the third
			tapOn("App Rate Cancel"); // the opening asks for a rating
			tapOn("wall-roof.png");
			tapOn("craft");
			tapOn("confirm");
			// The second build's id follows the first's: craft-3-0, then craft-4-0.
			assertEquals("craft-4-0", model.mFloors.get(12).i);
		} finally {
			server.stop();
		}
	}
}
