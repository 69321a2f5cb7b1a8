package com.meldelix.dreamheights.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.MarketBillingServiceStandIn;
import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.ReturningPlayerStartTest;
import com.meldelix.dreamheights.StartHarness;
import com.meldelix.dreamheights.model.PlayerModel;
import com.meldelix.toybox.payments.BillingService;

import gameserver.GameServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Job 13: the settings menu's purchase tab, with Market billing answered by its stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = StartHarness.SCREEN, application = ReturningPlayerStartTest.SavedTowerApplication.class)
public class PurchaseJobTest {
	private int mStartId;

	/** Lets time pass while the system starts the billing service for each Market broadcast. */
	private void waitWithMarket(double seconds) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		for (int i = 0; i < seconds * 10; i++) {
			Intent started;
			while ((started = shadowOf(app).getNextStartedService()) != null) {
				Robolectric.buildService(BillingService.class, started).create().startCommand(0, ++mStartId);
			}
			StartHarness.waitFor(0.1);
		}
	}

	@Test
	public void buysCashThroughMarketAndHeartsWithCash() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		MarketBillingServiceStandIn market = new MarketBillingServiceStandIn(app);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Billing"), market);
		GameServerStandIn server = new GameServerStandIn();
		try {
			StartHarness.startGame(server);
			waitWithMarket(3);
			PlayerModel player = DreamheightsApplication.getController().getModel().mPlayer;
			StartHarness.tap(222, 770);	// settings
			waitWithMarket(1);
			StartHarness.tap(189, 63);	// purchase tab
			waitWithMarket(1);

			// Market answers unpaid: nothing is granted
			StartHarness.tapOn("US$ 4.99");	// 55 cash
			waitWithMarket(3);
			assertEquals(55, player.cash);

			// 100 hearts cost 85 cash: the need-cash dialog offers the 55 pack for the 30 missing
			StartHarness.drag(240, 600, 240, 300);	// the hearts rows up
			waitWithMarket(2);
			float hearts100 = StartHarness.find("x 85").screenBottom;	// its price, at the button's top right
			StartHarness.tap(125, hearts100);
			waitWithMarket(1);
			market.setPaid(true);
			StartHarness.tap(177, 367);	// the best fit
			waitWithMarket(5);
			assertEquals(110, player.cash);
			assertTrue(server.getCalls().contains("GameIapController.processAndroidMarketTransaction"));

			StartHarness.tap(125, hearts100);	// 100 hearts for 85 cash
			waitWithMarket(1);
			assertEquals(25, player.cash);
			assertEquals(107, player.hearts);

			// a pack of exactly the missing amount is the best fit
			assertEquals(55, DreamheightsActivity.getInstance().getIAPFacade().getBestFitProduct(55)._quantity);
		} finally {
			server.stop();
		}
	}
}
