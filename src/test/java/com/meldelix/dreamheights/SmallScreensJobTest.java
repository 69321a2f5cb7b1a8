/*
 * Runs one long session on a saved five-floor tower, walking through each small screen in turn.
 * Every block depends on the state the one before left, such as the avatar saved before the second
 * shake, or the store's coins collected before the floor is opened. Taps use fixed coordinates or
 * items found in the recorded frame. Started activities are read from the application's shadow
 * queue.
 */
package com.meldelix.dreamheights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.meldelix.dreamheights.controller.DreamheightsController;
import com.meldelix.dreamheights.model.DreamheightsConfig;
import com.meldelix.dreamheights.model.PlayerModel;
import com.meldelix.dreamheights.ui.SurveyDialog;
import com.meldelix.dreamheights.view.TowerView;
import com.meldelix.sdk.msc.XPromoActivity;

import gameserver.GameServerStandIn;

import java.time.Duration;

import org.andengine.opengl.view.FrameRecorder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

/**
 * The Z button's popup and the cross-promo screen, a shake in the avatar editor, the to-do
 * icon, the rate dialog, the notification tips, the elevator indicator, the survey and the exit dialog.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = StartHarness.SCREEN, application = SmallScreensJobTest.TallerTowerApplication.class)
public class SmallScreensJobTest {
	/**
	 * The game's preference file name, spelled as the game uses it; both the setup and the week
	 * check read it.
	 */
	private static final String PREFERENCES = "com.meldelix.dreamheigts.preference";

	/**
	 * A device where an earlier run saved a five-floor tower (a store with coins to collect, floor 5
	 * ready to open) with all notifications off, and the notification tips were due long ago.
	 */
	public static class TallerTowerApplication extends com.meldelix.dreamheights.controller.SavedTowerApplication {
		@Override
		protected String towerResource() {
			return "/com/meldelix/dreamheights/small-screens-tower.json";
		}

		@Override
		public void onCreate() {
			// Written before super.onCreate so the value is in place before the game starts. The
			// unit is seconds, as the week check below shows, so 1 lies long in the past.
			getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putLong("notification_pup_up_time", 1).commit();
			super.onCreate();
		}
	}

	private DreamheightsActivity mActivity;

	private static void tapOn(String words) throws InterruptedException {
		FrameRecorder.Item item = StartHarness.findStarting(words);
		// A missing item fails with the searched words as the message instead of reaching tap as
		// null.
		assertNotNull(words, item);
		StartHarness.tap(item);
	}

	/** The phone shaken once: at rest, then a jolt. */
	private void shake() throws InterruptedException {
		SensorManager manager = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// At rest the reading is gravity alone, about 9.81 on z; the jolt (6, 4, 14) has magnitude
		// √(36 + 16 + 196) ≈ 15.7, about 1.6 g.
		float[][] readings = {{0, 0, SensorManager.GRAVITY_EARTH}, {6, 4, 14}};
		for (float[] values : readings) {
			shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, values).setTimestamp(1).build());
		}
		// A short wait lets the game act on both events before the caller checks k.
		StartHarness.waitFor(0.1);
	}

	private static Intent nextStarted() {
		// Pops the next activity the application started, or null once none is queued.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void dialogsAndSmallScreensAroundTheTower() throws Exception {
		GameServerStandIn server = new GameServerStandIn();
		// Set before the game starts, and matched against the survey's loaded page further down.
		server.setSurveyLink("http://survey.example/nps");
		try {
			mActivity = StartHarness.startGame(server);
			// the phone has an accelerometer
			shadowOf((SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE))
				.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
			StartHarness.waitFor(3);
			DreamheightsController controller = DreamheightsApplication.getController();
			PlayerModel player = controller.getModel().mPlayer;

			// Z button: its popup, and the dog opens the cross-promo activity
			StartHarness.tap(294, 770);
			StartHarness.waitFor(1);
			assertNotNull(StartHarness.find("button_neighbor.png"));
			tapOn("button_dog.png");
			StartHarness.waitFor(1);
			Intent promo = nextStarted();
			assertEquals(XPromoActivity.class.getName(), promo.getComponent().getClassName());
			// The promo screen receives the game's id through the gid extra.
			assertEquals(DreamheightsConfig.getInstance().getSgsGameId(), promo.getStringExtra("gid"));
			assertNull(StartHarness.find("button_dog.png"));
			// Builds the promo activity from the captured intent; setup brings it to resumed, so
			// its web view has loaded by the next line.
			ActivityController<XPromoActivity> promoScreen = Robolectric.buildActivity(XPromoActivity.class, promo).setup();
			assertTrue(shadowOf(XPromoActivity.getWebView()).getLastLoadedUrl().contains("gLocale="));
			// Torn down in lifecycle order before the game is used again.
			promoScreen.pause().stop().destroy();

			// a shake in the avatar editor gives a random look
			StartHarness.tap(240, 650);
			StartHarness.waitFor(1);
			String skin = player.k;
			shake();
			assertFalse(skin.equals(player.k));
			tapOn("Avator Save Btn");
			StartHarness.waitFor(1);
			skin = player.k;
			shake();
			// After saving, a shake must leave k alone, so the shake acts only inside the editor.
			assertEquals(skin, player.k);

			// the to-do icon counts the store with coins to collect; a tap brings the store down above the HUD,
			// and once its coins are collected the icon goes
			assertNotNull(StartHarness.find("todo-business.png"));
			assertTrue(StartHarness.find("1").hud);
			// Before the tap, the indicator sits high (its bottom above 400); afterwards it must
			// lie between 500 and 740, above the HUD.
			assertTrue(StartHarness.find("business-indicator-coins.png").screenBottom < 400);
			tapOn("todo-business.png");
			StartHarness.waitFor(2);
			FrameRecorder.Item coins = StartHarness.find("business-indicator-coins.png");
			assertTrue(coins.screenTop > 500 && coins.screenBottom < 740);
			StartHarness.tap(240, coins.screenTop);
			StartHarness.waitFor(1);
			assertEquals(4351, player.coins);
			assertNull(StartHarness.find("todo-business.png"));

			// opening the floor that is ready asks for a rating; Rate opens the store page
			StartHarness.tap(240, 320);
			StartHarness.waitUntilDrawn("app-rating-bg.png");
			// Drains the intents started earlier so that the next read is the one from Rate.
			while (nextStarted() != null) {
			}
			tapOn("App Rate Rate");
			StartHarness.waitFor(0.5);
			assertNull(StartHarness.find("app-rating-bg.png"));
			assertNotNull(player.rtv);
			assertEquals("market://details?id=com.meldelix.dreamheights", nextStarted().getDataString());

			// with every notification off, the tips show half a minute after the start; OK puts them off a week
			StartHarness.waitUntilDrawn("mianban.png");
			tapOn("Noty Confirm Yes");
			StartHarness.waitFor(0.5);
			assertNull(StartHarness.find("mianban.png"));
			// Now in seconds plus 604,800 (7 × 24 × 3600); the check allows 60 seconds either
			// side.
			long week = System.currentTimeMillis() / 1000 + 7 * 24 * 3600;
			assertEquals(week, mActivity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getLong("notification_pup_up_time", 0), 60);

			// a rider has come: the elevator indicator brings the elevator panel
			StartHarness.waitUntilDrawn("elevator_Indicator");
			tapOn("elevator_Indicator");
			StartHarness.waitFor(1);
			assertNull(StartHarness.findStarting("elevator_Indicator"));
			assertNotNull(StartHarness.find("elevator_panel_up.png"));
			// The camera must centre at 400, within 1.
			assertEquals(400, TowerView.instance().getCamera().getCenterY(), 1);
			tapOn("elevator_panel_close.png");
			StartHarness.waitFor(1);
			assertNull(StartHarness.find("elevator_panel_up.png"));

			// the server's survey opens in a web view two and a half minutes into the session; the cross closes it
			// (the minutes pass as frames only, without the harness's little waits for the network)
			for (int i = 0; i < 160 && !(ShadowDialog.getLatestDialog() instanceof SurveyDialog); i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			}
			SurveyDialog survey = (SurveyDialog) ShadowDialog.getLatestDialog();
			assertTrue(survey.isShowing());
			assertEquals("http://survey.example/nps", shadowOf((WebView) survey.findViewById(R.id.survey_content)).getLastLoadedUrl());
			// getPlayerCounter(3) must read 1 at this point.
			assertEquals(1, controller.getPlayerCounter(3));
			View cross = survey.findViewById(R.id.survey_button);
			int[] at = new int[2];
			// Fills at with the view's x and y on screen, so the tap goes to the view's centre.
			cross.getLocationOnScreen(at);
			StartHarness.tap(at[0] + cross.getWidth() / 2, at[1] + cross.getHeight() / 2);
			assertFalse(survey.isShowing());

			// back asks before leaving: No stays, Yes ends the game
			StartHarness.key(KeyEvent.KEYCODE_BACK);
			StartHarness.waitFor(0.5);
			tapOn("Second Confirm No Thanks");
			StartHarness.waitFor(0.5);
			assertNull(StartHarness.find("bgd_exit_dialog.png"));
			// No Thanks must close the dialog and leave the activity running.
			assertFalse(mActivity.isFinishing());
			// Back again reopens the dialog; Yes must finish the activity.
			StartHarness.key(KeyEvent.KEYCODE_BACK);
			StartHarness.waitFor(0.5);
			tapOn("Second Confirm Yes Please");
			StartHarness.waitFor(0.5);
			assertTrue(mActivity.isFinishing());
		} finally {
			server.stop();
		}
	}
}
