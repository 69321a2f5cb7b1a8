/*
 * Checks the two ad paths offered by Toybox's ad manager. displayInterstitial starts AdActivity
 * from the host activity; that screen shows its Continue button only after five seconds and
 * refuses Back until then. getBannerAd returns an AdView whose requestAd reports its outcome to an
 * AdListener, as a map keyed by AdListenerPropertyKey. Timers and callbacks run only when the main
 * looper is idled, so each check follows an idle.
 */
package com.meldelix.toybox.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.meldelix.toybox.R;
import com.meldelix.toybox.Toybox;
import com.meldelix.toybox.ads.rentavik.RentavikAdConfig;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Banner and interstitial ads through Toybox's ad manager, on the Rentavik stand-in (which never fills). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdsTest {

	@Test
	public void interstitialOffersContinueAfterFiveSecondsAndCloses() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		RentavikAdConfig config = new RentavikAdConfig("pub-1", "zone-1");
		Toybox.getAdManager().displayInterstitial(host, config);
		// Robolectric records the started intent rather than launching it, so the intent is
		// rebuilt into a controller and AdActivity runs its lifecycle with the same extras.
		Intent started = shadowOf(host).getNextStartedActivity();
		assertEquals(AdActivity.class.getName(), started.getComponent().getClassName());

		ActivityController<AdActivity> controller = Robolectric.buildActivity(AdActivity.class, started).setup();
		AdActivity ad = controller.get();
		// Runs the work posted during setup before the initial visibility is checked.
		shadowOf(Looper.getMainLooper()).idle();
		View cont = ad.findViewById(R.id.btn_continue);
		assertEquals(View.GONE, cont.getVisibility());
		// Back is refused while Continue is hidden.
		ad.onBackPressed();
		assertFalse(ad.isFinishing());

		// Moves the main-looper clock forward exactly 5000 ms, enough for the delayed reveal; the
		// progress bar is hidden at the same moment.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
		assertEquals(View.VISIBLE, cont.getVisibility());
		assertEquals(View.GONE, ad.findViewById(R.id.progress_bar).getVisibility());
		// performClick returns true only when a click listener is attached; this one finishes the
		// activity.
		assertTrue(cont.performClick());
		assertTrue(ad.isFinishing());
		// Runs AdActivity's pause, stop and destroy callbacks in order, after it has finished.
		controller.pause().stop().destroy();
	}

	@Test
	public void bannerReportsTheFailedLoad() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// Holds the property map from each failed load, so the test can count failures and read
		// the provider name.
		final List<Map<AdListener.AdListenerPropertyKey, Object>> failed = new ArrayList<Map<AdListener.AdListenerPropertyKey, Object>>();
		AdView banner = Toybox.getAdManager().getBannerAd(host, new RentavikAdConfig("pub-1", "zone-1"), new AdListener() {
			public void onLoadStarted(Map<AdListenerPropertyKey, Object> properties) {
			}

			public void onLoad(Map<AdListenerPropertyKey, Object> properties) {
			}

			public void onLoadFailed(Map<AdListenerPropertyKey, Object> properties) {
				failed.add(properties);
			}
		});
		assertFalse(banner.isInterstitial());
		banner.requestAd();
		shadowOf(Looper.getMainLooper()).idle();
		// One request gives exactly one failure callback once the looper is idled.
		assertEquals(1, failed.size());
		assertEquals("rentavik", failed.get(0).get(AdListener.AdListenerPropertyKey.AdProvider));
		// Releases the banner when the test is done.
		banner.onDestroy();
	}
}
