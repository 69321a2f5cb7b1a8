/*
 * Drives an apartment floor of the ten-floor tower through the screen and asserts on the tower
 * model after each step. First it evicts a resident whose workplace is restocking, which needs a
 * paid confirm; then it rents an empty room. The local tapOn adds 1.5 s of frames after each tap,
 * so the next menu is drawn before it is searched.
 */
package com.meldelix.dreamheights.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.StartHarness;
import com.meldelix.dreamheights.model.GoodsModel.GoodsState;
import com.meldelix.dreamheights.model.TowerModel;

import gameserver.GameServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Renting a room of an apartment floor for cash, and evicting a resident after a confirm. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = StartHarness.SCREEN, application = TenFloorTowerApplication.class)
public class ApartmentJobTest {

	private static void tapOn(String regionOrText) throws InterruptedException {
		StartHarness.tapOn(regionOrText);
		StartHarness.waitFor(1.5);
	}

	@Test
	public void rentsAndEvicts() throws Exception {
		GameServerStandIn server = new GameServerStandIn();
		try {
			StartHarness.startGame(server);
			StartHarness.waitFor(3);
			TowerModel model = DreamheightsApplication.getController().getModel();

			// A fixed screen point, found by position alone, opens the apartment floor's menu.
			StartHarness.tap(240, 450); // floor 2: three residents, two empty rooms
			StartHarness.waitFor(1.5);
			tapOn("Evict"); // the first resident works at the bakery, which is restocking
			StartHarness.tap(357, 463); // x1 Evict: the restock hurried for 1 cash
			StartHarness.waitFor(1.5);
			// The evicted resident leaves the map, the residents list drops to 4, floor 2 keeps 2
			// and floor 3 keeps 1. The hurried good on floor 3 ends up stocked.
			assertNull(model.mResidentMap.get("z1001001"));
			assertEquals(4, model.mResidents.size());
			assertEquals(2, model.mFloors.get(2).getFloorResidents().size());
			assertEquals(1, model.mFloors.get(3).getFloorResidents().size());
			assertEquals(GoodsState.GoodStateStocked.ordinal(), model.mFloors.get(3).g.get(1).s);
			// One cash for the hurry.
			assertEquals(54, model.mPlayer.cash);

			tapOn("nonemployee.png"); // an empty room
			tapOn("cash.png"); // x1 Rent
			tapOn("Confirm");
			// Renting costs one more cash, 54 to 53, and adds a fifth resident, the third on floor
			// 2.
			assertEquals(53, model.mPlayer.cash);
			assertEquals(5, model.mResidents.size());
			assertEquals(3, model.mFloors.get(2).getFloorResidents().size());
			assertEquals(2, model.mResidents.get(4).h);
		} finally {
			server.stop();
		}
	}
}
