/*
 * Starts the game on an application that already has a saved tower in place. It checks that the
 * models and HUD show that save's values and that no prologue plays. Its SavedTowerApplication is
 * reused by other tests' configurations.
 */
package com.meldelix.dreamheights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.meldelix.dreamheights.model.TowerModel;

import gameserver.GameServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A returning player's start: the tower saved on the device, with its integrity hash, is the one that loads. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = StartHarness.SCREEN, application = ReturningPlayerStartTest.SavedTowerApplication.class)
public class ReturningPlayerStartTest {

	/** The game's application on a device where an earlier run saved files/tower.json and its hash. */
	public static class SavedTowerApplication extends com.meldelix.dreamheights.controller.SavedTowerApplication {
		@Override
		protected String towerResource() {
			// The classpath resource returned here is the tower this test expects to load;
			// LocalizationJobTest and MoveAboutJobTest start from it too.
			return "/com/meldelix/dreamheights/saved-tower.json";
		}
	}

	@Test
	public void reloadsTheSavedTower() throws Exception {
		GameServerStandIn server = new GameServerStandIn();
		try {
			StartHarness.startGame(server);
			StartHarness.waitFor(3);
			TowerModel model = DreamheightsApplication.getController().getModel();
			assertFalse(model.mPlayer.isNew);
			assertEquals("Tess", model.mPlayer.n);
			assertEquals(7, model.mPlayer.hearts);
			assertEquals(6, model.mFloors.size());
			assertEquals("apartment-2", model.mFloors.get(4).i);

			// No prologue frame is drawn, so the saved player skipped the new-player path.
			assertNull(StartHarness.find("prologue-background1.png"));
			assertTrue(StartHarness.find("4,321").hud);
			assertTrue(StartHarness.find("55").hud);
			assertNotNull(StartHarness.find("04"));
			// A session is still created with the server even though the tower came from the
			// device.
			assertTrue(server.getCalls().contains("UserSessionController.create"));
		} finally {
			server.stop();
		}
	}
}
