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

/** Job 5: a rider comes to the elevator, the panel's held up button carries it to its floor, it moves in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = StartHarness.SCREEN, application = RiderJobTest.Tower.class)
public class RiderJobTest {

	/** Apartment 1 on floor 2 is the only apartment (so every rider is sent there), the VIP limit is reached. */
	public static class Tower extends SavedTowerApplication {
		@Override
		protected String towerResource() {
			return "skybridge-tower.json";
		}
	}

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

	@Test
	public void riderCarriedUpBecomesResident() throws Exception {
		GameServerStandIn server = new GameServerStandIn();
		try {
			StartHarness.startGame(server);
			// a rider walks into the elevator and shows its floor in a bubble
			for (int i = 0; i < 60 && StartHarness.find("elevator_bubble0-hd.png") == null; i++) {
				StartHarness.waitFor(1);
			}
			assertNotNull(StartHarness.find("2"));
			FrameRecorder.Item elevator = center("gfx/elevator/elevator-1-hd.png");
			StartHarness.tap(elevator);
			StartHarness.waitFor(0.5);

			// hold up for one floor (2 s a floor), let go: the car settles on floor 2
			FrameRecorder.Item up = center("elevator_panel_up.png");
			float x = (up.screenLeft + up.screenRight) / 2;
			float y = (up.screenTop + up.screenBottom) / 2;
			long down = SystemClock.uptimeMillis();
			touch(MotionEvent.ACTION_DOWN, down, x, y);
			StartHarness.waitFor(2.3);
			touch(MotionEvent.ACTION_UP, down, x, y);
			StartHarness.waitFor(3);

			TowerModel model = DreamheightsApplication.getController().getModel();
			assertEquals(1, model.mResidents.size());
			assertEquals(2, model.mResidents.get(0).h);
		} finally {
			server.stop();
		}
	}
}
