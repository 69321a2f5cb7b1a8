/*
 * Plays a new player's first session end to end: the avatar editor, the first landmark, then every
 * first-time tip through building, opening, staffing and stocking the first store. Each tip's
 * circle is found by its drawn name and tapped. The player and tower models are checked after each
 * step, so the taps must stay in this order. Later coin and cash checks are running totals of
 * earlier ones.
 */
package com.meldelix.dreamheights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.meldelix.dreamheights.model.FloorModel;
import com.meldelix.dreamheights.model.GoodsModel;
import com.meldelix.dreamheights.model.PlayerModel;

import gameserver.GameServerStandIn;

import java.util.List;

import org.andengine.opengl.view.FrameRecorder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** A new player names and dresses the avatar, sees the first landmark and is led by the FTUE messages. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = StartHarness.SCREEN)
public class NewPlayerJobTest {
	/**
	 * Set by startGame; type needs it to reach the activity's window manager.
	 */
	private DreamheightsActivity mActivity;

	private static void tapOn(String regionOrText) throws InterruptedException {
		FrameRecorder.Item item = StartHarness.findStarting(regionOrText);
		StartHarness.tap(item);
	}

	/** Types into the game's text box, as the keyboard would, and presses Enter. */
	private void type(String text) throws InterruptedException {
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(mActivity.getWindowManager())).getViews();
		// Takes the most recently added window and its first child, so the text box's window must
		// be topmost when this runs.
		EditText edit = (EditText) ((ViewGroup) windows.get(windows.size() - 1)).getChildAt(0);
		edit.setText(text);
		StartHarness.key(KeyEvent.KEYCODE_ENTER);
	}

	/** Holds a finger on the screen point for the given seconds. */
	private static void hold(float x, float y, double seconds) throws InterruptedException {
		// Both events share the down time, so they form one gesture; the wait between them sets
		// how long the press lasts.
		long down = SystemClock.uptimeMillis();
		StartHarness.touch(MotionEvent.ACTION_DOWN, down, x, y);
		StartHarness.waitFor(seconds);
		StartHarness.touch(MotionEvent.ACTION_UP, down, x, y);
	}

	@Test
	public void namesTheAvatarThenFollowsTheFirstLandmarkAndFtueThroughTheFirstStore() throws Exception {
		GameServerStandIn server = new GameServerStandIn();
		try {
			mActivity = StartHarness.startGame(server);
			PlayerModel player = DreamheightsApplication.getController().getModel().mPlayer;
			// Twelve seconds covers the prologue before its play button is drawn.
			StartHarness.waitFor(12);
			tapOn("button_yellow_middle.png");
			StartHarness.waitFor(2);

			// a random look and the anonymous name; the FTUE opens the name box at once; an empty name
			// and a banned word keep it, a good one replaces it
			assertEquals("Anonymity", player.n);
			// An empty entry must leave the shown name as it was.
			type("");
			assertNotNull(StartHarness.find("Anonymity"));
			// Before each retry, a tap at (100, 380) and half a second's wait bring the text box
			// back for type to find.
			StartHarness.tap(100, 380);
			StartHarness.waitFor(0.5);
			type("StupidHead");
			assertNull(StartHarness.find("StupidHead"));
			assertNotNull(StartHarness.find("Anonymity"));
			StartHarness.tap(100, 380);
			StartHarness.waitFor(0.5);
			type("Tess");
			assertNotNull(StartHarness.find("Tess"));

			// the other gender than the random one
			String skin = player.k;
			int gender = player.r;
			tapOn(gender == 0 ? "avator-gender-male-normal.png" : "avator-gender-female-normal.png");
			// 1 - gender maps 0 to 1 and 1 to 0, so the tap must have flipped r, and k must change
			// with it.
			assertEquals(1 - gender, player.r);
			assertFalse(skin.equals(player.k));
			skin = player.k;
			StartHarness.waitFor(0.5);
			StartHarness.tap(300, 540);
			// The tap at (300, 540) must change k once more.
			assertFalse(skin.equals(player.k));

			tapOn("Avator Save Btn");
			StartHarness.waitFor(1);
			assertNull(StartHarness.find("avatar-header.png"));
			assertFalse(player.isNew);
			assertEquals("Tess", player.n);

			// the first landmark is shown, then the FTUE rider asks for floor 2
			StartHarness.waitUntilDrawn("gfx/landmark/landmark-1-hd.png");
			StartHarness.waitUntilDrawn("Ftue Show Rider");

			// a tap in the message's circle opens the elevator panel; holding Up carries the rider
			tapOn("ftue_animation");
			StartHarness.waitFor(0.5);
			assertFalse(player.ftue.containsKey("FtueShowRider"));
			FrameRecorder.Item up = StartHarness.find("elevator_panel_up.png");
			// Holds the centre of the Up button, the midpoint of its left/right and top/bottom
			// edges, for 2.4 seconds.
			hold((up.screenLeft + up.screenRight) / 2, (up.screenTop + up.screenBottom) / 2, 2.4);
			StartHarness.waitUntilDrawn("Ftue Show New Resident");
			assertEquals(1, DreamheightsApplication.getController().getModel().mResidents.size());

			// closing it pays the reward and leads on to building a store
			tapOn("ftue_animation");
			StartHarness.waitFor(0.5);
			assertEquals(25, player.cash);
			// Coins from here on are a running total: 1050 drops to 650 when the store is built (a
			// cost of 400), then rises by 1650 to 2300 with the goods.
			assertEquals(1050, player.coins);
			assertNotNull(StartHarness.findStarting("Ftue Show Build New Store"));

			// each tip's circle sits on what it asks for: the roof, the store type's OK, its confirm
			tapOn("ftue_animation");
			StartHarness.waitFor(1);
			assertNotNull(StartHarness.findStarting("Ftue Show Choosing Store"));
			tapOn("ftue_animation");
			StartHarness.waitFor(0.5);
			tapOn("ftue_animation");
			StartHarness.waitFor(1);
			assertEquals(650, player.coins);
			// Entry 4 of the floor list is the new store, and its n must also be 4.
			FloorModel store = DreamheightsApplication.getController().getModel().mFloors.get(4);
			assertEquals(4, store.n);
			assertTrue(store.isBusinessFloor());

			// under construction: the floor, Hurry, its confirm (1 cash), then the finished floor opens
			tapOn("ftue_animation");
			StartHarness.waitFor(0.5);
			tapOn("ftue_animation");
			StartHarness.waitFor(0.5);
			tapOn("ftue_animation");
			StartHarness.waitFor(0.5);
			// Cash drops by one per confirm: 25 to 24 here, then to 23 after the stock confirm.
			assertEquals(24, player.cash);
			// Kept so the same floor can be tapped again after the rate dialog.
			FrameRecorder.Item floor = StartHarness.findStarting("ftue_animation");
			StartHarness.tap(floor);
			StartHarness.waitFor(3);
			assertTrue(store.isFloorOpened());
			assertNotNull(StartHarness.findStarting("Ftue Show Opening Store"));

			// the rate dialog shown with the open store takes the tap through its circle: cancel it, tap the store
			tapOn("ftue_animation");
			// This is the harness's own tapOn, not the local helper.
			StartHarness.tapOn("App Rate Cancel");
			StartHarness.tap(floor);
			StartHarness.waitFor(1);

			// Hire, the resident, the goods tab, Restock: the goods come with 1650 coins
			for (int step = 0; step < 4; step++) {
				tapOn("ftue_animation");
				StartHarness.waitFor(1);
			}
			assertEquals(2300, player.coins);
			assertNotNull(StartHarness.findStarting("Ftue Show Goods Delivered"));

			// the store again, Stock Now and its confirm (1 cash), then the goods go on sale
			for (int step = 0; step < 4; step++) {
				tapOn("ftue_animation");
				StartHarness.waitFor(1);
			}
			assertEquals(23, player.cash);
			// Compares s with the selling state's ordinal, not with the enum constant.
			assertEquals(GoodsModel.GoodsState.GoodStateIsSelling.ordinal(), store.g.get(0).s);
			assertNotNull(StartHarness.findStarting("Ftue Show Goods Selling"));
			tapOn("ftue_animation");
			StartHarness.waitFor(0.5);
			assertFalse(player.ftue.containsKey("FtueShowGoodsSelling"));
			// Once the last tip is closed, no circle is left, which ends the first-time flow.
			assertNull(StartHarness.findStarting("ftue_animation"));
		} finally {
			server.stop();
		}
	}
}
