/*
 * Runs the rider flow on a saved tower whose only apartment is one resident short of full. A
 * static flag makes the first rider a VIP, and the VIP count is then raised so that later riders
 * are normal. hold opens the elevator panel by tapping the car, then presses the up button with
 * raw touch events sent to the activity's decor view and releases it after 2.3 s. Each step checks
 * the tower model's coins and resident list.
 */
package com.meldelix.dreamheights.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.StartHarness;
import com.meldelix.dreamheights.model.TowerModel;

import gameserver.GameServerStandIn;

import org.andengine.opengl.view.FrameRecorder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Riders come to the elevator, the panel's held up button carries them to their floor: a VIP pays or tells
 * of the wrong floor, a rider moves in, a rider to a full apartment tips.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = StartHarness.SCREEN, application = RiderJobTest.Tower.class)
public class RiderJobTest {

	/**
	 * Apartment 1 on floor 2 is the only apartment (so every rider is sent there), one room short of full (four
	 * residents). Its VIP count is a daily one: on load it starts again from 0.
	 */
	public static class Tower extends SavedTowerApplication {
		@Override
		protected String towerResource() {
			return "rider-tower.json";
		}
	}

	/**
	 * The event takes the shared down time and the current uptime as its event time. It is sent to
	 * the window's root view so it reaches the game as a real touch would, then recycled back to
	 * the pool obtain draws from.
	 */
	private static void touch(int action, long downTime, float x, float y) {
		MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
		DreamheightsActivity.getInstance().getWindow().getDecorView().dispatchTouchEvent(event);
		event.recycle();
	}

	private static FrameRecorder.Item center(String region) {
		FrameRecorder.Item item = StartHarness.find(region);
		assertNotNull(region, item);
		return item;
	}

	/** A tap on the car with a rider opens the panel; holds its button (2 s a floor) and lets go. */
	private static void hold(String button) throws InterruptedException {
		StartHarness.tap(center("gfx/elevator/elevator-1-hd.png"));
		StartHarness.waitFor(0.5);
		FrameRecorder.Item item = center(button);
		// Both touch events land at the center of the button's screen box, and they share one down
		// time so they form a single gesture.
		float x = (item.screenLeft + item.screenRight) / 2;
		float y = (item.screenTop + item.screenBottom) / 2;
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, down, x, y);
		// At 2 s a floor, holding for 2.3 s carries the car just past one floor, from the lobby to
		// floor 2.
		StartHarness.waitFor(2.3);
		touch(MotionEvent.ACTION_UP, down, x, y);
		StartHarness.waitFor(3);
	}

	/** Waits for a rider to walk into the car at the lobby and show its floor in a bubble. */
	private static void waitForRider() throws InterruptedException {
		// Polls once a second for up to 60 s until the rider's bubble is drawn. The bubble must
		// then read 2, the only apartment floor.
		for (int i = 0; i < 60 && StartHarness.find("elevator_bubble0-hd.png") == null; i++) {
			StartHarness.waitFor(1);
		}
		assertNotNull(StartHarness.find("2"));
	}

	@Test
	public void vipThenRiderBecomesResidentThenTipsAtTheFullApartment() throws Exception {
		GameServerStandIn server = new GameServerStandIn();
		try {
			// what a tap on the 48-hour reminder notification sets: the first rider is a VIP
			RiderAssignmentController.sGenerateVIPDirectly = true;
			// The VIP flag is set before startGame, so the first rider the game generates is
			// already a VIP.
			StartHarness.startGame(server);
			TowerModel model = DreamheightsApplication.getController().getModel();
			// Waits up to 60 s of game time for the VIP count to reach 1, which means the VIP has
			// arrived.
			for (int i = 0; i < 60 && model.mPlayer.vip == 0; i++) {
				StartHarness.waitFor(1);
			}
			assertEquals(1, model.mPlayer.vip);
			int coins = model.mPlayer.coins;
			hold("elevator_panel_up.png");	// floor 2 is the wrong floor for every VIP
			// Grandpa Joe pays half his bonus there, the amount shown above him; the others only tell of the wrong floor
			FrameRecorder.Item bonus = null;
			// Scans the last frame for a text starting with +, the shown bonus; if there are
			// several, the last one drawn wins. When none is found, the wrong-floor message must
			// be on screen instead.
			for (FrameRecorder.Item item : FrameRecorder.getLastFrame()) {
				if (item.text != null && item.text.startsWith("+")) {
					bonus = item;
				}
			}
			if (bonus == null) {
				assertNotNull(StartHarness.find("Vip Wrong Floor msg"));
			}
			// The expected gain is either 0 or the number after the +; for example, a +50 label
			// expects coins + 50.
			assertEquals(coins + (bonus == null ? 0 : Integer.parseInt(bonus.text.substring(1))), model.mPlayer.coins);
			// Still four residents, because a VIP doesn't move in.
			assertEquals(4, model.mResidents.size());

			model.mPlayer.vip = 6;	// as on a day the VIP limit is reached: only normal riders from now on
			coins = model.mPlayer.coins;
			waitForRider();
			hold("elevator_panel_up.png");	// the car settles on floor 2, the rider moves in
			// The new resident is at index 4, and its h is 2, the floor it was carried to. The
			// coins are unchanged because moving in pays nothing.
			assertEquals(5, model.mResidents.size());
			assertEquals(2, model.mResidents.get(4).h);
			assertEquals(coins, model.mPlayer.coins);

			// the car goes back to the lobby; the apartment is full now, the next rider to it pays floor number x 3 coins
			waitForRider();
			hold("elevator_panel_up.png");
			assertEquals(5, model.mResidents.size());
			// At the full apartment the rider pays 2 × 3 = 6 coins for floor 2 and adds no
			// resident.
			assertEquals(coins + 2 * 3, model.mPlayer.coins);
		} finally {
			server.stop();
		}
	}
}
