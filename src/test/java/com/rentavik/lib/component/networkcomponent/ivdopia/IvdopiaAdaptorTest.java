/*
 * Builds IvdopiaAdaptor instances through the adaptor helper, which attaches a listener that
 * records each callback in mEvents and passes appKey plus an optional isInterstitial flag to
 * checkParameters. The test walks a banner and an interstitial through VDO's static
 * ad-availability switch. A banner's getNewAd returns a view only when an ad is ready, and
 * otherwise reports failedToLoad about 50 ms later on the main looper. Nothing is reported once
 * the adaptor is destroyed. An interstitial starts VDOActivity instead of returning a view.
 * mEvents is shared across these steps, so it is cleared wherever a step must start empty.
 */
package com.rentavik.lib.component.networkcomponent.ivdopia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;

import com.rentavik.lib.component.IAdaptorListener;
import com.rentavik.lib.component.IRentavikAdaptor;
import com.vdopia.client.android.VDO;
import com.vdopia.client.android.VDOActivity;
import com.vdopia.client.android.VDOView;


import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The Vdopia banner and interstitial adaptor, on the Vdopia stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class IvdopiaAdaptorTest {
	private final List<String> mEvents = new ArrayList<String>();

	/**
	 * A null flag leaves the key out and gives a banner; "yes" gives an interstitial.
	 */
	private IvdopiaAdaptor adaptor(String isInterstitial) {
		IvdopiaAdaptor adaptor = new IvdopiaAdaptor(RuntimeEnvironment.getApplication(), "view2");
		adaptor.setAdaptorListener(new IAdaptorListener() {
			public void didLoad(String networkName, boolean interstitial) {
				mEvents.add("loaded " + networkName);
			}

			public void failedToLoad(String networkName, boolean interstitial, String message) {
				mEvents.add("failed " + interstitial + " " + message);
			}

			public void wasClicked(String networkName) {
				mEvents.add("clicked " + networkName);
			}
		});
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("appKey", "AX123");
		if (isInterstitial != null) {
			params.put("isInterstitial", isInterstitial);
		}
		adaptor.checkParameters(params);
		return adaptor;
	}

	@Test
	public void bannerAndInterstitialServeAReadyAdOrReportNoneLater() {
		Application app = RuntimeEnvironment.getApplication();

		// no banner ready: nothing now, the failure comes 50 ms later
		IvdopiaAdaptor banner = adaptor(null);
		assertEquals(IRentavikAdaptor.RentavikAdType.BANNER_AD_TYPE, banner.getAdType());
		assertNull(banner.getNewAd());
		assertTrue(mEvents.isEmpty());
		// Idling 60 ms covers the 50 ms delay before the failure is posted.
		ShadowLooper.idleMainLooper(60, TimeUnit.MILLISECONDS);
		assertEquals("[failed false Banner is not ready yet.]", mEvents.toString());

		// a ready banner comes wrapped in a view
		VDO.setAdAvailable(44294, true);
		// Once the switch reports an ad available, getNewAd returns a ViewGroup whose first child
		// is the VDOView.
		ViewGroup view = (ViewGroup) banner.getNewAd();
		assertTrue(view.getChildAt(0) instanceof VDOView);

		// a destroyed adaptor reports nothing pending
		mEvents.clear();
		VDO.setAdAvailable(44294, false);
		// With no ad ready, this call schedules a delayed failure; destroying right after means it
		// never reaches the listener.
		banner.getNewAd();
		banner.destroy();
		ShadowLooper.idleMainLooper(60, TimeUnit.MILLISECONDS);
		assertTrue(mEvents.isEmpty());

		// "yes" makes an interstitial, which does not precache and plays in the Vdopia activity
		IvdopiaAdaptor interstitial = adaptor("yes");
		assertEquals(IRentavikAdaptor.RentavikAdType.INTERSTITIAL_AD_TYPE, interstitial.getAdType());
		assertFalse(interstitial.supports(IRentavikAdaptor.AdaptorAction.PRECACHE_INTERSTITIAL.getCode()));
		VDO.setAdAvailable(44290, true);
		assertNull(interstitial.getNewAd());
		// The activity is started from the application context, so it is read from the
		// application's shadow.
		Intent started = Shadows.shadowOf(app).getNextStartedActivity();
		assertEquals(VDOActivity.class.getName(), started.getComponent().getClassName());
		// The vik_adType extra carries the same number that was passed to setAdAvailable.
		assertEquals(44290, started.getIntExtra("vik_adType", 0));
		ShadowLooper.idleMainLooper(60, TimeUnit.MILLISECONDS);
		// Although getNewAd returned null, no failure is reported for the interstitial.
		assertTrue(mEvents.isEmpty());
	}
}
