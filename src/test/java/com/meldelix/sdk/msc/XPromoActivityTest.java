package com.meldelix.sdk.msc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.meldelix.sdk.util.BridgeTestListener;
import com.meldelix.sdk.util.DAPIEncoder;
import com.meldelix.sdk.util.JavascriptBridgeTest;
import com.meldelix.sdk.util.Log;

import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** The cross-promotion page and its JavaScript bridge, and the sdk utilities. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class XPromoActivityTest {

	/** Calls a bridge method the way the WebView lets a page call it: only when it is marked for JavaScript. */
	private static Object callFromPage(Object bridge, String name, String... args) throws Exception {
		Class<?>[] types = new Class<?>[args.length];
		for (int i = 0; i < args.length; i++) {
			types[i] = String.class;
		}
		Method method = bridge.getClass().getMethod(name, types);
		assertNotNull(name + " is not reachable from the page", method.getAnnotation(JavascriptInterface.class));
		return method.invoke(bridge, (Object[]) args);
	}

	@Test
	public void pageGetsThePlayerAndTalksBackThroughTheBridge() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), XPromoActivity.class);
		intent.putExtra(XPromoActivity.BUNDLE_ZID, "42");
		intent.putExtra(XPromoActivity.BUNDLE_UID, "1001");
		intent.putExtra(XPromoActivity.BUNDLE_ACCESS_TOKEN, "tok");
		intent.putExtra(XPromoActivity.BUNDLE_EXPIRES, "0");
		intent.putExtra(XPromoActivity.BUNDLE_GAME_ID, "77");
		ActivityController<XPromoActivity> controller = Robolectric.buildActivity(XPromoActivity.class, intent).setup();
		XPromoActivity activity = controller.get();
		final List<Integer> counts = new ArrayList<Integer>();
		XPromoActivity.addCountListener(new XPromoCountListener() {
			public void updateCount(int count) {
				counts.add(count);
			}
		});

		XPromoActivity.PromoWebView webView = XPromoActivity.getWebView();
		ShadowWebView page = Shadows.shadowOf(webView);
		assertTrue(page.getLastLoadedUrl(), page.getLastLoadedUrl().startsWith("https://promo-host.example/sgs/index.html?gLocale="));

		// the page finished loading: the player's ids go to it, and the visible page is told it was viewed
		page.getWebViewClient().onPageFinished(webView, page.getLastLoadedUrl());
		String details = page.getLastLoadedUrl();
		assertTrue(details, details.startsWith("javascript:window.gZid='42'; "));
		assertTrue(details, details.contains("window.gUid='1001'; window.gAccessToken='tok'; "));
		assertTrue(details, details.contains("window.gGameId='77'; "));
		assertTrue(details, details.endsWith("window.gAuthContext='AuthFacebook'; setUpDAPI();gSGS.pageView();"));

		// the page calls back through the bridge
		Object bridge = page.getJavascriptInterface(XPromoActivity.SGS_PACKAGE_NAME);
		callFromPage(bridge, "pageLoadState", "5");
		assertEquals(5, XPromoActivity.PromoWebView.getLoadState());
		callFromPage(bridge, "updateCount", "3");
		assertEquals("[3]", counts.toString());
		callFromPage(bridge, "setPreference", "lastViewed", "17");
		assertEquals("17", callFromPage(bridge, "getPreference", "lastViewed"));
		assertEquals("17", activity.getSharedPreferences(XPromoActivity.SHARED_PREFS_KEY, Context.MODE_PRIVATE)
				.getString("lastViewed", null));

		// a promoted game that is not installed opens its market page
		callFromPage(bridge, "launchApplication", "{\"packages\":[\"com.example.notinstalled\"],\"marketUrl\":\"market://details?id=com.example.notinstalled\"}");
		Intent market = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("market://details?id=com.example.notinstalled", market.getDataString());

		callFromPage(bridge, "close");
		assertTrue(activity.isFinishing());
	}

	@Test
	public void sdkUtilitiesSignLogAndTestTheBridge() throws Exception {
		// DAPI: the action as URL-encoded JSON, signed with SHA-1 over its fields and the key
		String url = DAPIEncoder.encode("http://127.0.0.1/dapi", "getGames", "a\"b", "5", "77", "1", null, null, "secret");
		String json = URLDecoder.decode(url.substring(url.indexOf("?p=") + 3, url.indexOf("&s=")), "UTF-8");
		assertEquals("{\"a\":\"getGames\",\"al\":\"a\\\"b\",\"id\":\"5\",\"ai\":\"77\",\"sn\":\"1\"}", json);
		byte[] digest = MessageDigest.getInstance("SHA1").digest("getGames:a\"b:5:77:1:secret:1.1".getBytes("UTF-8"));
		StringBuilder sig = new StringBuilder();
		for (byte b : digest) {
			sig.append(String.format("%02x", b & 0xff));
		}
		assertTrue(url, url.endsWith("&s=" + sig + "&v=1.1"));

		// Log: a disabled tag is filtered; a bucket keeps messages until it is sent to the log
		Log.disableTag("Quiet");
		assertEquals(Log.FILTERED, Log.e("Quiet", "hidden"));
		Log.logToBucket("crash", "Bucketed", "kept", null);
		assertTrue(ShadowLog.getLogsForTag("Bucketed").isEmpty());
		Log.sendBucketToLog("crash");
		assertTrue(ShadowLog.getLogsForTag("Bucketed").get(0).msg.endsWith("Message: kept"));

		// the bridge test: only 2.3 WebViews need the script; others report a working bridge
		final List<Boolean> results = new ArrayList<Boolean>();
		JavascriptBridgeTest.getInstance(RuntimeEnvironment.getApplication()).isBridgeBroken(new BridgeTestListener() {
			public void testResult(boolean broken) {
				results.add(broken);
			}
		});
		ShadowLooper.idleMainLooper(60, TimeUnit.MILLISECONDS);
		assertEquals("[false]", results.toString());
	}
}
