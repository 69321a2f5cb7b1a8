/*
 * Exercises BaseController and the managers it hands out against a local GameServerStandIn that
 * records what each call sends. Before each test, setup points the config at the server with a
 * one-second flush limit, turns off push notifications, posts transaction callbacks to the main
 * looper and starts the transaction manager. Answers then arrive only while the test idles that
 * looper in short steps. The tests cover offering and viewing a cross promo, experiment stats, a
 * location check-in and its reward, message filtering by client version, level and repeat count,
 * and survey timing.
 */
package com.meldelix.mobile.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.meldelix.mobile.config.BaseConfig;
import com.meldelix.mobile.config.BaseUserSettings;
import com.meldelix.mobile.location.ZMLocationRecord;
import com.meldelix.mobile.location.ZMLocationRecordManager;
import com.meldelix.mobile.location.ZMLocationRecordManagerListener;
import com.meldelix.mobile.message.ZMSimpleMessage;
import com.meldelix.mobile.message.ZMSimpleMessageManager;
import com.meldelix.mobile.notification.ZMPushNotificationManager;
import com.meldelix.mobile.promo.CrossPromo;
import com.meldelix.mobile.promo.CrossPromoListener;
import com.meldelix.mobile.promo.CrossPromoState;
import com.meldelix.mobile.promo.ZMPromotionManager;
import com.meldelix.mobile.survey.ZMSurveyManager;
import com.meldelix.mobile.transport.ZMTransaction;

import gameserver.GameServerStandIn;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The mobile library's BaseController and the managers it hands out, with their server
 * calls answered by the game-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BaseControllerTest {
	/**
	 * Started in setup, where its address becomes the game-server hostname; the asserts read the
	 * parameters and stats it recorded.
	 */
	private final GameServerStandIn mServer = new GameServerStandIn();
	private BaseController mController;

	@Before
	public void startControllerAgainstServer() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		final BaseConfig config = new BaseConfig(app) {
		};
		config.setString(BaseConfig.ZGameServerHostname, mServer.start());
		// Caps the transaction manager's flush interval at 1 second, so queued calls go out within
		// the tests' wait loops.
		config.setInt(BaseConfig.ZMTransactionManagerMaxFlushSeconds, 1);
		final BaseUserSettings settings = new BaseUserSettings(app) {
			public boolean isPushNotificationsEnabled() {
				return false;
			}
		};
		// Transaction listener callbacks are posted to the main looper, which Robolectric runs
		// only when the test idles it; that is why every wait loop idles it.
		final Handler handler = new Handler(Looper.getMainLooper());
		mController = new BaseController(app) {
			public BaseConfig getConfig() {
				return config;
			}

			public BaseUserSettings getUserSettings() {
				return settings;
			}

			public Handler getTransactionListenerCallbackHandler() {
				return handler;
			}

			// Null leaves the controller with no push notification manager for these tests.
			public ZMPushNotificationManager getPushNotificationManager() {
				return null;
			}
		};
		// The transaction manager starts after onCreate and is stopped in stopServer before the
		// server shuts down, so no call is left in flight to a stopped server.
		mController.onCreate();
		mController.getTransactionManager().start();
	}

	@After
	public void stopServer() {
		mController.getTransactionManager().stop();
		mServer.stop();
	}

	/** Lets the transaction manager's timer and threads run until the condition holds (at most 10 s). */
	private void waitUntil(Object[] holder) throws InterruptedException {
		// Runs at most 500 rounds of 20 ms idling plus a 20 ms sleep, ending as soon as a callback
		// fills holder[0]; if the holder is still empty, the test fails.
		for (int i = 0; i < 500 && holder[0] == null; i++) {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
		assertNotNull("no answer from the server", holder[0]);
	}

	@Test
	public void crossPromoIsOfferedOnceAndItsViewReachesTheServer() throws Exception {
		ZMPromotionManager promos = mController.getPromotionManager();
		JSONObject ui = new JSONObject().put("offer_title", "Try it").put("install_url", "market://details?id=x");
		JSONObject accepted = new JSONObject().put("id", 1).put("incentivized", true).put("experimentVariant", 0)
				.put("experimentName", "e").put("state", "Accepted").put("isIncoming", false).put("isStateChanged", false).put("ui", ui);
		// The available promo copies the accepted one through its JSON text and changes the id to
		// 2 and the state to New, so it is the only one that can be offered.
		JSONObject available = new JSONObject(accepted.toString()).put("id", 2).put("state", "New");
		JSONObject payload = new JSONObject().put("crossPromos", new JSONObject()
				.put("accepted", new JSONArray().put(accepted)).put("available", new JSONArray().put(available)));

		promos.initializePromotions(payload);
		final CrossPromo promo = promos.getPromotion();
		// The accepted promo with id 1 is passed over, and the New promo with id 2 is the offer.
		assertEquals(2, promo._promoID);
		assertEquals("market://details?id=x", promo.getInstallUrl());
		promos.onDisplayCrossPromo(promo);
		// Once onDisplayCrossPromo has run, loading the same payload again offers nothing, because
		// a displayed promo is not offered twice.
		promos.initializePromotions(payload);
		assertNull(promos.getPromotion());

		// The one-slot array lets the anonymous listener hand its result back to the test thread,
		// which waitUntil polls.
		final Object[] viewed = new Object[1];
		promos.markViewed(promo, new CrossPromoListener() {
			public void promoAccepted(CrossPromo p) {
			}

			public void promoViewed(CrossPromo p) {
				viewed[0] = p;
			}

			public void promoFailed(CrossPromo p) {
				viewed[0] = "failed";
			}
		});
		waitUntil(viewed);
		assertEquals(promo, viewed[0]);
		assertEquals(CrossPromoState.Viewed, promo._state);
		// The viewedPromo call reached the server carrying promoID 2.
		assertEquals(2, mServer.getLastParams("CrossPromoController.viewedPromo").path("promoID").asInt());
	}

	@Test
	public void experimentVariantAndGoalReachTheServer() throws Exception {
		mController.getUserSettings().setUserKey("key-1", true);	// stats wait for the server's user key
		mController.setUserExperiment("tower_color", "blue");
		mController.experimentGoal("tower_color", "built", "3");
		String sent = "";
		// Waits up to 1000 rounds for the experimentGoal stat. Stats are compared as JSON text, so
		// key order and quoting in the asserts must match exactly what the client sends.
		for (int i = 0; i < 1000 && !sent.contains("experimentGoal"); i++) {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
			sent = mServer.getStats().toString();
		}
		assertTrue(sent, sent.contains("{\"statfunction\":\"setUserExperimentVariant\",\"data\":[\"tower_color\",\"blue\"]}"));
		assertTrue(sent, sent.contains("{\"statfunction\":\"experimentGoal\",\"data\":[\"tower_color\",\"built\",\"3\"]}"));
	}

	@Test
	public void locationCheckInSendsTheFixAndReportsTheReward() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The granted location permissions and the enabled GPS provider let checkIn listen for a
		// fix, which simulateLocation then delivers.
		Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Shadows.shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		final Object[] result = new Object[1];
		mController.getLocationRecordManager().setListener(new ZMLocationRecordManagerListener() {
			public void successfulCheckIn(ZMLocationRecord record, ArrayList<ZMLocationRecord> records, Map<String, String> reward) {
				result[0] = reward;
			}

			public void failedCheckedIn(ZMLocationRecord record, ArrayList<ZMLocationRecord> records) {
				result[0] = "failed";
			}

			public void checkingAborted() {
				result[0] = "aborted";
			}
		});

		mController.getLocationRecordManager().checkIn();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(48.85);
		fix.setLongitude(2.35);
		fix.setAccuracy(20);
		fix.setTime(System.currentTimeMillis());
		Shadows.shadowOf(locations).simulateLocation(fix);
		waitUntil(result);
		// The reward map comes from the server's answer to the recordLocation call, and the next
		// line checks that call carried the fix's latitude.
		assertEquals("{coins=5}", String.valueOf(result[0]));
		assertEquals(48.85, mServer.getLastParams("LocationRecordController.recordLocation").path("latitude").asDouble(), 1e-9);

		// the server answers a check-in with success and an empty reward ("reward":{}): the listener hears of a success with no reward
		ZMLocationRecordManager manager = mController.getLocationRecordManager();
		JSONObject sent = new JSONObject().put("longitude", 2.35).put("latitude", 48.85);
		JSONObject answer = new JSONObject().put("status", "success").put("gridSize", 10).put("reward", new JSONObject())
				.put("locations", new JSONArray().put(new JSONObject(sent.toString()).put("timeLeft", 86400000L)));
		result[0] = null;
		// Calling succeededWithResult directly feeds in a hand-built answer with no server
		// round-trip; its one location copies the sent coordinates with a day (86400000 ms) left.
		manager.succeededWithResult(answer, new ZMTransaction(sent, manager));
		// An empty reward object gives the listener an empty map as a success, not a failure.
		assertEquals("{}", String.valueOf(result[0]));
	}

	@Test
	public void serverMessagesAreFilteredAndStopAtTheirRepeatCount() throws Exception {
		ZMSimpleMessageManager messages = mController.getMessageManager();
		// m2 raises clientmin to 1.5, above the 1.2 passed below, and m3 sets levelmin 10. The
		// count of 1 shows both are filtered out and only m1 is left.
		JSONObject base = new JSONObject().put("id", "m1").put("clientmin", "1.0").put("clientmax", "2.0")
				.put("priority", 1).put("repeat", "1").put("title", "Hello");
		JSONObject tooNew = new JSONObject(base.toString()).put("id", "m2").put("clientmin", "1.5").put("priority", 2);
		JSONObject highLevel = new JSONObject(base.toString()).put("id", "m3").put("levelmin", 10).put("priority", 3);
		JSONObject data = new JSONObject().put("messages", new JSONArray().put(base).put(tooNew).put(highLevel));

		// "repeat 1": shown, then once more a day later, then no more
		for (int shown = 0; shown < 2; shown++) {
			messages.initializeMessages(data, mController.getUserSettings(), "1.2", 0, 5);
			assertEquals(1, messages.getMessageCount());
			ZMSimpleMessage next = messages.getNextMessage(false);
			assertEquals("m1", next._id);
			messages.markMessageDisplayed(next, mController.getUserSettings());
			// Reloading right after the display drops m1, because it is not due again within the
			// same day.
			messages.initializeMessages(data, mController.getUserSettings(), "1.2", 0, 5);
			assertEquals(0, messages.getMessageCount());
			// a day passes
			mController.getUserSettings().setLong("m1_TIMESTAMP_0", System.currentTimeMillis() - 25 * 3600 * 1000L);
		}
		// After two displays, repeat 1 is used up: even with the timestamp moved back a day,
		// nothing is offered.
		messages.initializeMessages(data, mController.getUserSettings(), "1.2", 0, 5);
		assertEquals(0, messages.getMessageCount());
	}

	@Test
	public void surveyShowsAfterTheLoadAndIdleDelays() throws Exception {
		ZMSurveyManager surveys = mController.getSurveyManager();
		// no delays: shown once a second has passed since the load and the last touch
		surveys.initializeSurveys(new JSONObject().put("zsurvey", "http://127.0.0.1/survey"), 0, 0);
		assertFalse(surveys.needToShowSurveyNow());
		// 1100 ms leaves a margin over the one-second wait.
		Thread.sleep(1100);
		assertTrue(surveys.needToShowSurveyNow());
		// a failed show waits for a new idle period; a shown survey is not shown again
		surveys.setSurveyShown(false);
		assertFalse(surveys.needToShowSurveyNow());
		surveys.setSurveyShown(true);
		// Even after another full wait, a survey marked as shown stays hidden.
		Thread.sleep(1100);
		assertFalse(surveys.needToShowSurveyNow());
	}
}
