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

/** Job 2: a new player names and dresses the avatar, sees the first landmark and is led by the FTUE messages. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = StartHarness.SCREEN)
public class NewPlayerJobTest {
	private DreamheightsActivity mActivity;

	private static void tapOn(String regionOrText) throws InterruptedException {
		FrameRecorder.Item item = findStarting(regionOrText);
		StartHarness.tap(item);
	}

	/** The last frame's first item whose picture or text starts with the given words, or null. */
	private static FrameRecorder.Item findStarting(String words) {
		for (FrameRecorder.Item item : FrameRecorder.getLastFrame()) {
			if ((item.region != null && item.region.startsWith(words)) || (item.text != null && item.text.startsWith(words))) {
				return item;
			}
		}
		return null;
	}

	/** Types into the game's text box, as the keyboard would, and presses Enter. */
	private void type(String text) throws InterruptedException {
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(mActivity.getWindowManager())).getViews();
		EditText edit = (EditText) ((ViewGroup) windows.get(windows.size() - 1)).getChildAt(0);
		edit.setText(text);
		StartHarness.key(KeyEvent.KEYCODE_ENTER);
	}

	/** Holds a finger on the screen point for the given seconds. */
	private void hold(float x, float y, double seconds) throws InterruptedException {
		View view = mActivity.getWindow().getDecorView();
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		StartHarness.waitFor(seconds);
		view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Lets frames pass until something starting with the words is drawn (the landmark show runs on the wall clock). */
	private static void waitUntilDrawn(String words) throws InterruptedException {
		for (int i = 0; i < 240 && findStarting(words) == null; i++) {
			StartHarness.waitFor(0.25);
		}
		assertNotNull(words, findStarting(words));
	}

	@Test
	public void namesTheAvatarThenFollowsTheFirstLandmarkAndFtueThroughTheFirstStore() throws Exception {
		GameServerStandIn server = new GameServerStandIn();
		try {
			mActivity = StartHarness.startGame(server);
			PlayerModel player = DreamheightsApplication.getController().getModel().mPlayer;
			StartHarness.waitFor(12);
			tapOn("button_yellow_middle.png");
			StartHarness.waitFor(2);

			// the FTUE opens the name box at once; a banned word is refused
			type("StupidHead");
			assertNull(StartHarness.find("StupidHead"));
			StartHarness.tap(100, 380);
			StartHarness.waitFor(0.5);
			type("Tess");
			assertNotNull(StartHarness.find("Tess"));

			String skin = player.k;
			tapOn("avator-gender-female-normal.png");
			assertEquals(0, player.r);
			assertFalse(skin.equals(player.k));
			skin = player.k;
			StartHarness.waitFor(0.5);
			StartHarness.tap(300, 540);
			assertFalse(skin.equals(player.k));

			tapOn("Avator Save Btn");
			StartHarness.waitFor(1);
			assertNull(StartHarness.find("avatar-header.png"));
			assertFalse(player.isNew);
			assertEquals("Tess", player.n);

			// the first landmark is shown, then the FTUE rider asks for floor 2
			waitUntilDrawn("gfx/landmark/landmark-1-hd.png");
			waitUntilDrawn("Ftue Show Rider");

			// a tap in the message's circle opens the elevator panel; holding Up carries the rider
			tapOn("ftue_animation");
			StartHarness.waitFor(0.5);
			assertFalse(player.ftue.containsKey("FtueShowRider"));
			FrameRecorder.Item up = StartHarness.find("elevator_panel_up.png");
			hold((up.screenLeft + up.screenRight) / 2, (up.screenTop + up.screenBottom) / 2, 2.4);
			waitUntilDrawn("Ftue Show New Resident");
			assertEquals(1, DreamheightsApplication.getController().getModel().mResidents.size());

			// closing it pays the reward and leads on to building a store
			tapOn("ftue_animation");
			StartHarness.waitFor(0.5);
			assertEquals(25, player.cash);
			assertEquals(1050, player.coins);
			assertNotNull(findStarting("Ftue Show Build New Store"));

			// each tip's circle sits on what it asks for: the roof, the store type's OK, its confirm
			tapOn("ftue_animation");
			StartHarness.waitFor(1);
			assertNotNull(findStarting("Ftue Show Choosing Store"));
			tapOn("ftue_animation");
			StartHarness.waitFor(0.5);
			tapOn("ftue_animation");
			StartHarness.waitFor(1);
			assertEquals(650, player.coins);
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
			assertEquals(24, player.cash);
			FrameRecorder.Item floor = findStarting("ftue_animation");
			StartHarness.tap(floor);
			StartHarness.waitFor(3);
			assertTrue(store.isFloorOpened());
			assertNotNull(findStarting("Ftue Show Opening Store"));

			// the rate dialog shown with the open store takes the tap through its circle: cancel it, tap the store
			tapOn("ftue_animation");
			StartHarness.tapOn("App Rate Cancel");
			StartHarness.tap(floor);
			StartHarness.waitFor(1);

			// Hire, the resident, the goods tab, Restock: the goods come with 1650 coins
			for (int step = 0; step < 4; step++) {
				tapOn("ftue_animation");
				StartHarness.waitFor(1);
			}
			assertEquals(2300, player.coins);
			assertNotNull(findStarting("Ftue Show Goods Delivered"));

			// the store again, Stock Now and its confirm (1 cash), then the goods go on sale
			for (int step = 0; step < 4; step++) {
				tapOn("ftue_animation");
				StartHarness.waitFor(1);
			}
			assertEquals(23, player.cash);
			assertEquals(GoodsModel.GoodsState.GoodStateIsSelling.ordinal(), store.g.get(0).s);
			assertNotNull(findStarting("Ftue Show Goods Selling"));
			tapOn("ftue_animation");
			StartHarness.waitFor(0.5);
			assertFalse(player.ftue.containsKey("FtueShowGoodsSelling"));
			assertNull(findStarting("ftue_animation"));
		} finally {
			server.stop();
		}
	}
}
