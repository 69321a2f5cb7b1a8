package com.meldelix.dreamheights.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.StartHarness;
import com.meldelix.dreamheights.model.PlayerModel;

import gameserver.GameServerStandIn;

import java.util.Collections;
import java.util.List;

import org.andengine.opengl.view.FrameRecorder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A full collection is traded in from the settings menu's collections tab for coins; the market then offers the new one's goods. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = StartHarness.SCREEN, application = CollectionJobTest.Tower.class)
public class CollectionJobTest {

	/** Collection 2 full, collections 3 and 4 empty: collection 1 is the only one left to follow. */
	public static class Tower extends SavedTowerApplication {
		@Override
		protected String towerResource() {
			return "collection-tower.json";
		}
	}

	@Test
	public void tradeInFullCollection() throws Exception {
		GameServerStandIn server = new GameServerStandIn();
		try {
			StartHarness.startGame(server);
			StartHarness.waitFor(3);
			PlayerModel player = DreamheightsApplication.getController().getModel().mPlayer;

			StartHarness.tapOn("button_config.png");
			StartHarness.waitFor(1);
			StartHarness.tapOn("collectionicon.png");
			StartHarness.waitFor(1);
			// a press slid off the button, then a touch that starts just above it and ends on it: no trade
			FrameRecorder.Item trade = StartHarness.find("button_trade_in.png");
			float x = (trade.screenLeft + trade.screenRight) / 2;
			StartHarness.drag(x, trade.screenTop + 10, x, trade.screenTop + 70);
			StartHarness.drag(x, trade.screenTop - 3, x, trade.screenTop + 3);
			StartHarness.waitFor(3);
			assertEquals(4321, player.coins);
			StartHarness.tapOn("button_trade_in.png");
			StartHarness.waitFor(3);

			assertEquals(4321 + 3000, player.coins);
			assertEquals(0, player.collections[0].i);
			assertTrue(player.collections[0].d.isEmpty());
			// goods for the market: the new collection's, no longer the traded one's
			List<String> goods = CollectionController.getInstance().getCollectionGoodList();
			assertTrue(goods.contains("retail-1-0-2"));
			assertTrue(goods.contains("craft-1-0-0"));
			assertFalse(goods.contains("service-1-0-2"));

			// with collections 1 and 4 both followed, a bought food-1-0-1 counts toward its one collection, 1
			CollectionController.getInstance().updateCurrentCollectionData(Collections.singletonList("food-1-0-1"));
			assertTrue(player.collections[0].d.contains("food-1-0-1"));
		} finally {
			server.stop();
		}
	}
}
