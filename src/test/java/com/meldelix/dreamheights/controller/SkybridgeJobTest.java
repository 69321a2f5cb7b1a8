package com.meldelix.dreamheights.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.StartHarness;
import com.meldelix.dreamheights.model.CollectionModel;
import com.meldelix.dreamheights.model.PlayerModel;

import gameserver.GameServerStandIn;

import java.util.concurrent.TimeUnit;

import org.andengine.opengl.view.FrameRecorder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * A tap on the skybridge floor goes to the market of other players' towers (one from
 * the server), a good bought there gives a heart, the empty slot after the towers asks for a
 * friend, home again (during a fling) the good fills a collection.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = StartHarness.SCREEN, application = SkybridgeJobTest.Tower.class)
public class SkybridgeJobTest {

	/** Skybridge 1 on floor 4, built and ready to open; no FTUE left. */
	public static class Tower extends SavedTowerApplication {
		@Override
		protected String towerResource() {
			return "skybridge-tower.json";
		}

		/**
		 * The preference goes in before super.onCreate, so the game finds a count of 2 from its
		 * first start.
		 */
		@Override
		public void onCreate() {
			// the Facebook offer of the market was shown twice before: once more, on the first trip
			getSharedPreferences("com.meldelix.dreamheigts.preference", Context.MODE_PRIVATE).edit()
				.putInt("incentive_facebook_shown_time_key", 2).commit();
			super.onCreate();
		}
	}

	private static FrameRecorder.Item shown(String regionOrText) {
		FrameRecorder.Item item = StartHarness.find(regionOrText);
		assertNotNull(regionOrText, item);
		return item;
	}

	/** Taps the middle of an item, moved down by the given pixels. */
	private static void tapBelow(String regionOrText, float down) throws InterruptedException {
		FrameRecorder.Item item = shown(regionOrText);
		// The offset lets a tap hit a spot below a label, such as the floor under its name; with 0
		// it hits the label's center.
		StartHarness.tap((item.screenLeft + item.screenRight) / 2, (item.screenTop + item.screenBottom) / 2 + down);
	}

	@Test
	public void shopAtAnotherPlayersTowerAndGoHome() throws Exception {
		GameServerStandIn server = new GameServerStandIn();
		server.addPlayer(SavedTowerApplication.resource("other-player-tower.json"));
		try {
			StartHarness.startGame(server);
			StartHarness.waitFor(3);
			PlayerModel player = DreamheightsApplication.getController().getModel().mPlayer;

			// the player opens the skybridge (floor 4): once the carpet has rolled out, taps work again
			tapBelow("Skybridge 1", 60);
			StartHarness.waitFor(5);
			// The rate offer is cancelled by its button, found by text like the other targets.
			tapBelow("App Rate Cancel", 0);	// the rate offer the opened fourth floor brings
			StartHarness.waitFor(1);
			// After the cancel tap, the rate offer's title must be absent from the last frame.
			assertNull("the rate offer stays: taps are off", StartHarness.find("App Rate Title"));
			tapBelow("Skybridge 1", 60);
			StartHarness.waitFor(5);
			assertTrue(server.getCalls().contains("SkybridgeController.getUsersToVisit"));
			tapBelow("Later", 0);	// the Facebook login offer
			StartHarness.waitFor(1);
			// the saved relation Rita, visited long ago, is out of cooldown
			assertFalse(TowerCooldownUserManager.getInstance().getCooldownMap(TowerCooldownUserManager.TYPE_RELATION).containsKey("rn9"));

			tapBelow("Otto", 60);	// the other player's tower
			StartHarness.waitFor(4);
			// The hearts must be 8 after the visit.
			assertEquals(8, player.hearts);
			assertTrue(server.getCalls().contains("SkybridgeController.visitUser"));

			// past the last tower, the empty slot asks for a friend: the neighbours menu opens
			StartHarness.drag(450, 600, 30, 600);
			StartHarness.waitFor(2);
			StartHarness.drag(450, 600, 30, 600);
			StartHarness.waitFor(2);
			tapBelow("Add Friends", 60);
			StartHarness.waitFor(3);
			shown("Friend View Title");
			tapBelow("button_close.png", 0);
			StartHarness.waitFor(1);

			// home at once after a fling past the end: the trip home, its frames as fast as the machine
			// runs them, ends before the scrolling timed on the machine's clock, which stops with the market
			StartHarness.drag(450, 600, 30, 600);
			// Home is tapped right after the drag, with no wait, so the trip home starts while the
			// fling still scrolls.
			tapBelow("button_home-hd.png", 0);
			// Advances Robolectric's main looper by 6 s, running work posted to it, before 6 s of
			// game time pass.
			ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
			StartHarness.waitFor(6);
			shown("Collection Title");	// the collections tab shows the bought good
			// The goods counted across all collections are summed; exactly 1 means the single
			// bought good was counted once.
			int collected = 0;
			for (CollectionModel collection : player.collections) {
				collected += collection.d.size();
			}
			assertEquals(1, collected);
			shown("Bakery 1");	// back at the tower

			// to the market again (no Facebook offer now): a tap on the first tower as the market shows,
			// before Carter's entry walk ends, then home, and the game goes on
			tapBelow("button_close.png", 0);
			StartHarness.waitFor(1);
			tapBelow("Skybridge 1", 60);
			// Steps about one frame at a time, up to 600 times, so the next tap comes on the
			// market's first frame that shows the home button.
			for (int i = 0; i < 600 && StartHarness.find("button_home-hd.png") == null; i++) {
				StartHarness.waitFor(0.016);	// frame by frame: the market's first one shows the home button
			}
			tapBelow("Otto", 60);
			StartHarness.waitFor(2);
			tapBelow("button_home-hd.png", 0);
			// The 8 s wait gives the trip home time to end before the bakery is looked for.
			StartHarness.waitFor(8);
			shown("Bakery 1");
		} finally {
			server.stop();
		}
	}
}
