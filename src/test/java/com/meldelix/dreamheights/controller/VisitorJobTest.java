package com.meldelix.dreamheights.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.StartHarness;

import gameserver.GameServerStandIn;

import org.andengine.opengl.view.FrameRecorder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Incoming visitors: another player visits, the next poll (120 s) brings the visitor to
 * the skybridge; a tap sends it to the elevator, the held down button carries it to the bakery,
 * a tap on the bakery serves it and the server hears of it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = StartHarness.SCREEN, application = VisitorJobTest.Tower.class)
public class VisitorJobTest {

	/** Four floors: the bakery on 3 (one staff, its one unlocked good stocked), a skybridge on 4. */
	public static class Tower extends SavedTowerApplication {
		@Override
		protected String towerResource() {
			return "visitor-tower.json";
		}
	}

	private static FrameRecorder.Item shown(String regionOrText) {
		FrameRecorder.Item item = StartHarness.find(regionOrText);
		// The drawn frame is appended to the name, so a failed lookup prints everything that was
		// on screen.
		assertNotNull(regionOrText + "\n" + StartHarness.frame(), item);
		return item;
	}

	/** Lets up to the given seconds pass until the item shows. */
	private static FrameRecorder.Item waitFor(String regionOrText, int seconds) throws InterruptedException {
		// Runs seconds * 2 rounds of 0.5 s; for example, 20 allows up to 40 polls. shown then
		// fails if the item never appeared.
		for (int i = 0; i < seconds * 2 && StartHarness.find(regionOrText) == null; i++) {
			StartHarness.waitFor(0.5);
		}
		return shown(regionOrText);
	}

	@Test
	public void visitorWaitsAtTheSkybridgeAndIsServed() throws Exception {
		GameServerStandIn server = new GameServerStandIn();
		String otto = server.addPlayer(SavedTowerApplication.resource("other-player-tower.json"));
		try {
			StartHarness.startGame(server);
			StartHarness.waitFor(3);
			// The visit is sent only after the start, so a later poll has to bring it.
			server.sendVisitor(otto, UserSessionManager.getInstance().getTowerCode());
			// 121 s of game time covers one 120 s poll interval.
			StartHarness.waitFor(121);
			// Two calls are expected: one at the start and one when the interval ends.
			assertEquals(2, count(server, "SkybridgeController.getWaitingVisitors"));

			// the visitor walks in thinking of its good, then stands with its name
			waitFor("thought_bubble.png", 20);
			// Waits up to 10 s for the thought bubble to go, because the name shows only once the
			// visitor stands.
			for (int i = 0; i < 20 && StartHarness.find("thought_bubble.png") != null; i++) {
				StartHarness.waitFor(0.5);
			}
			FrameRecorder.Item visitor = shown("Otto");
			// The tap lands 30 px below the bottom of the name, on the visitor itself.
			StartHarness.tap((visitor.screenLeft + visitor.screenRight) / 2, visitor.screenBottom + 30);

			FrameRecorder.Item down = waitFor("elevator_panel_down.png", 5);
			shown("Visitor Visit Business Bagel 1s Bakery 1");
			float x = (down.screenLeft + down.screenRight) / 2;
			float y = (down.screenTop + down.screenBottom) / 2;
			long downTime = SystemClock.uptimeMillis();
			// Down and up share downTime, so the game sees one held press.
			StartHarness.touch(MotionEvent.ACTION_DOWN, downTime, x, y);
			StartHarness.waitFor(1.3);	// a little over half a floor, the car settles on the bakery
			StartHarness.touch(MotionEvent.ACTION_UP, downTime, x, y);
			StartHarness.waitFor(4);

			FrameRecorder.Item bakery = shown("Bakery 1");
			// x 240 is a fixed screen column, and 70 px below the bakery's top edge lands on its
			// floor.
			StartHarness.tap(240, bakery.screenTop + 70);
			waitFor("Visitor Thankyou", 5);
			// The serveUser call may reach the server after the thank-you shows, so its count is
			// polled for up to 10 s.
			for (int i = 0; i < 20 && count(server, "SkybridgeController.serveUser") == 0; i++) {
				StartHarness.waitFor(0.5);
			}
			assertEquals(1, count(server, "SkybridgeController.serveUser"));
			// the first player the stand-in made, Otto
			assertEquals("100001", server.getLastParams("SkybridgeController.serveUser").path("visitorZid").asText());
			assertTrue(DreamheightsApplication.getController().getModel().mFloors.get(3).c > 0);
		} finally {
			server.stop();
		}
	}

	private static int count(GameServerStandIn server, String function) {
		int count = 0;
		for (String call : server.getCalls()) {
			if (call.equals(function)) {
				count++;
			}
		}
		return count;
	}
}
