package com.meldelix.toybox.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.meldelix.toybox.Toybox;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** Flurry session and events, ZTrack batches to a ZTrack server on loopback, and a link visit. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AnalyticsTest {
	private HttpServer mServer;

	@After
	public void tearDown() {
		if (mServer != null) {
			mServer.stop(0);
		}
	}

	@Test
	public void sessionAndEventsGoToFlurryAndZTrackInBatches() throws Exception {
		final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				InputStream in = exchange.getRequestBody();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) > 0) {
					body.write(buf, 0, n);
				}
				requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body.toString("UTF-8"));
				exchange.sendResponseHeaders(200, -1);
				exchange.close();
			}
		});
		mServer.start();
		String base = "http://127.0.0.1:" + mServer.getAddress().getPort();

		Application app = RuntimeEnvironment.getApplication();
		AnalyticsManager analytics = Toybox.getAnalyticsManager();
		analytics.init(app, null, new AnalyticsConfig.FlurryAnalyticsConfig("flurry-key"),
				new AnalyticsConfig.ZTrackAnalyticsConfig(7, 3, base + "/ztrack"));

		analytics.onStart(app);
		analytics.logEvent("tower built", "floors", "12", "dropped");
		assertTrue(flurryLogged("onStartSession flurry-key"));
		assertTrue(flurryLogged("onEvent tower built {floors=12}"));

		// The session start is the first queued event; five more make six, over the queue size of 5.
		for (int i = 0; i < 4; i++) {
			analytics.ztCount("floor", "built", null, null, null, "1", null);
		}
		assertEquals(null, requests.poll(300, TimeUnit.MILLISECONDS));
		analytics.ztVisitWithUid("u42", false);

		String post = requests.poll(10, TimeUnit.SECONDS);
		assertNotNull(post);
		assertTrue(post, post.startsWith("POST /ztrack "));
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
		String link = requests.poll(10, TimeUnit.SECONDS);
		// The client may resend a request it saw no answer to; skip such repeats of the batch.
		while (link != null && link.startsWith("POST /ztrack ")) {
			link = requests.poll(10, TimeUnit.SECONDS);
		}
		assertEquals("GET /link?campaign=9 ", link);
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
