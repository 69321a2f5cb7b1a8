/*
 * Starts the game on the shared ten-floor saved tower, opens the settings menu on its elevator tab
 * and buys the next elevator with cash. Success is read from the tower model's cash and elevator
 * id, and from the frame recorder, where the new car's image must be drawn in the scene rather
 * than on the HUD.
 */
package com.meldelix.dreamheights.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.StartHarness;
import com.meldelix.dreamheights.model.TowerModel;

import gameserver.GameServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The settings menu opens on its elevator tab; x10 Upgrade, Confirm buys the next elevator. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = StartHarness.SCREEN, application = TenFloorTowerApplication.class)
public class ElevatorUpgradeJobTest {

	/**
	 * Every tap is followed by 1.5 s of game time, so the menu or dialog it opens is drawn before
	 * the next lookup.
	 */
	private static void tapOn(String regionOrText) throws InterruptedException {
		StartHarness.tapOn(regionOrText);
		StartHarness.waitFor(1.5);
	}

	@Test
	public void upgradesTheElevatorForCash() throws Exception {
		GameServerStandIn server = new GameServerStandIn();
		try {
			StartHarness.startGame(server);
			StartHarness.waitFor(3);
			TowerModel model = DreamheightsApplication.getController().getModel();

			tapOn("button_config.png");
			tapOn("cash.png"); // x 10 Upgrade
			tapOn("Confirm"); // the menu closes
			// 45 is the cash left once the upgrade's price is taken from the saved balance.
			assertEquals(45, model.mPlayer.cash);
			assertEquals("elevator-2", model.mElevator.id);
			// hud false means the image belongs to the tower scene, not an overlay, so it is the
			// shaft's car that changed.
			assertFalse(StartHarness.find("gfx/elevator/elevator-2-hd.png").hud); // the shaft's new car
		} finally {
			server.stop();
		}
	}
}
