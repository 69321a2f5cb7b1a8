/*
 * Starts a local HTTP file server, points the analytics manager at it and checks what the app
 * sends out. Flurry calls show up as log lines under the FlurryAgent tag. ZTrack events queue up
 * and are posted as one JSON batch only when the queue overflows. Sends happen off the test
 * thread, so waitForRequest polls the server's recorded requests; each is recorded as method,
 * path, a space and then the body. The server is stopped after every test.
 */
package com.meldelix.toybox.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.meldelix.toybox.Toybox;

import gameserver.FileServerStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** Flurry session and events, ZTrack batches to the ZTrack stand-in, and a link visit. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AnalyticsTest {
	private final FileServerStandIn mServer = new FileServerStandIn();

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void sessionAndEventsGoToFlurryAndZTrackInBatches() throws Exception {
		String base = mServer.start();

		Application app = RuntimeEnvironment.getApplication();
		AnalyticsManager analytics = Toybox.getAnalyticsManager();
		// The two numbers in the ZTrack config come back as game_id 7 and client_id 3 in each
		// event.
		analytics.init(app, null, new AnalyticsConfig.FlurryAnalyticsConfig("flurry-key"),
				new AnalyticsConfig.ZTrackAnalyticsConfig(7, 3, base + "/ztrack"));

		analytics.onStart(app);
		// The trailing "dropped" has no value to pair with, so only floors=12 reaches the event.
		analytics.logEvent("tower built", "floors", "12", "dropped");
		assertTrue(flurryLogged("onStartSession flurry-key"));
		assertTrue(flurryLogged("onEvent tower built {floors=12}"));

		// The session start is the first queued event; five more make six, over the queue size of 5.
		for (int i = 0; i < 4; i++) {
			analytics.ztCount("floor", "built", null, null, null, "1", null);
		}
		// Waits 300 ms to show that nothing is posted while the queue holds five events.
		Thread.sleep(300);
		assertEquals("[]", mServer.getRequests().toString());
		// The visit is the sixth queued event, which overflows the queue and sends the batch.
		analytics.ztVisitWithUid("u42", false);

		String post = waitForRequest("POST /ztrack ");
		// Strips the method-and-path prefix to leave the JSON body.
		JSONArray batch = new JSONObject(post.substring("POST /ztrack ".length())).getJSONArray("stats_batch");
		assertEquals(6, batch.length());
		assertEquals("session", batch.getJSONObject(0).getString("counter"));
		assertEquals("started", batch.getJSONObject(0).getString("kingdom"));
		JSONObject visit = batch.getJSONObject(5);
		assertEquals("visit", visit.getString("type"));
		assertEquals("u42", visit.getString("user_id"));
		assertEquals("3", visit.getString("client_id"));
		assertEquals("7", visit.getString("game_id"));

		analytics.visitAnalyticsLink(base + "/link?campaign=9");
		// The link visit is a plain GET with no body, so the recorded request ends right after the
		// space.
		assertEquals("GET /link?campaign=9 ", waitForRequest("GET /link"));
	}

	/** The first request that starts with the prefix, once it has come (at most 10 s). */
	private String waitForRequest(String prefix) throws InterruptedException {
		// 500 tries of 20 ms each make the 10 s limit.
		for (int i = 0; i < 500; i++) {
			for (String request : mServer.getRequests()) {
				if (request.startsWith(prefix)) {
					return request;
				}
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no request " + prefix);
	}

	private static boolean flurryLogged(String message) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
			if (item.msg.equals(message)) {
				return true;
			}
		}
		return false;
	}
}
