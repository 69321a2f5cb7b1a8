package com.meldelix.dreamheights.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.ReturningPlayerStartTest;
import com.meldelix.dreamheights.StartHarness;
import com.meldelix.dreamheights.model.PlayerModel;

import gameserver.GameServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The settings menu's purchase tab, with Market billing answered by its stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = StartHarness.SCREEN, application = ReturningPlayerStartTest.SavedTowerApplication.class)
public class PurchaseJobTest {
	@Test
	public void buysCashThroughMarketAndHeartsWithCash() throws Exception {
		GameServerStandIn server = new GameServerStandIn();
		try {
			StartHarness.startGame(server);
			StartHarness.waitFor(3);
			PlayerModel player = DreamheightsApplication.getController().getModel().mPlayer;
			StartHarness.tap(222, 770);	// settings
			StartHarness.waitFor(1);
			StartHarness.tap(189, 63);	// purchase tab
			StartHarness.waitFor(1);

			// Market answers unpaid: nothing is granted
			StartHarness.tapOn("US$ 4.99");	// 55 cash
			StartHarness.waitFor(3);
			// The cash stays at 55, because the unpaid answer grants nothing.
			assertEquals(55, player.cash);

			// 100 hearts cost 85 cash: the need-cash dialog offers the 55 pack for the 30 missing
			StartHarness.drag(240, 600, 240, 300);	// the hearts rows up
			StartHarness.waitFor(2);
			// The price text sits at the button's top right, so its bottom edge gives a y inside
			// the button; x 125 is fixed.
			float hearts100 = StartHarness.find("x 85").screenBottom;	// its price, at the button's top right
			StartHarness.tap(125, hearts100);
			StartHarness.waitFor(1);
			// Paid is switched on only now, so only the pack offered by the dialog is paid for.
			StartHarness.market().setPaid(true);
			StartHarness.tap(177, 367);	// the best fit
			StartHarness.waitFor(5);
			// 55 + 55 = 110 once the pack is granted, and the server must have been told of the
			// transaction.
			assertEquals(110, player.cash);
			assertTrue(server.getCalls().contains("GameIapController.processAndroidMarketTransaction"));

			StartHarness.tap(125, hearts100);	// 100 hearts for 85 cash
			StartHarness.waitFor(1);
			// 110 − 85 = 25 cash is left, and the hearts reach 107.
			assertEquals(25, player.cash);
			assertEquals(107, player.hearts);

			// a pack of exactly the missing amount is the best fit
			assertEquals(55, DreamheightsActivity.getInstance().getIAPFacade().getBestFitProduct(55)._quantity);
		} finally {
			server.stop();
		}
	}
}
