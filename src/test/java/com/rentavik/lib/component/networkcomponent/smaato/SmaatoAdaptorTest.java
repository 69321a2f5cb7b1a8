/*
 * Drives the Smaato adaptor the way the mediation layer does. First, parameter checking must
 * reject a map without pubID and accept one that has it. Then the new ad view is inspected.
 * Finally, the main looper is idled so that the asynchronous fetch result reaches the recording
 * listener.
 */
package com.rentavik.lib.component.networkcomponent.smaato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;
import android.view.ViewGroup;

import com.rentavik.lib.component.IAdaptorListener;
import com.smaato.SOMA.SOMABanner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The Smaato banner adaptor, as the mediation layer drives it, on the Smaato stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SmaatoAdaptorTest {

	@Test
	public void bannerIsFetchedWrappedAndReportsItsOutcome() {
		// Each callback appends one string, so the final toString comparison proves there was
		// exactly one failure, for a banner (interstitial false), and no load.
		final List<String> events = new ArrayList<String>();
		SmaatoAdaptor adaptor = new SmaatoAdaptor(RuntimeEnvironment.getApplication(), "view1");
		adaptor.setAdaptorListener(new IAdaptorListener() {
			public void didLoad(String networkName, boolean interstitial) {
				events.add("loaded " + networkName);
			}

			public void failedToLoad(String networkName, boolean interstitial, String message) {
				events.add("failed " + networkName + " " + interstitial);
			}

			public void wasClicked(String networkName) {
			}
		});

		// the server's parameters: pubID is required
		Map<String, Object> params = new HashMap<String, Object>();
		// fail is reached only if checkParameters accepts the empty map; the expected
		// IllegalArgumentException skips it.
		try {
			adaptor.checkParameters(params);
			fail("pubID missing");
		} catch (IllegalArgumentException expected) {
		}
		params.put("pubID", "923");
		params.put("adSpaceID", "650");
		params.put("age", "30");
		adaptor.checkParameters(params);

		// The view must be a ViewGroup whose first child is the SOMABanner and whose layout is
		// full width; any other view type makes the cast throw ClassCastException.
		View ad = adaptor.getNewAd();
		ViewGroup wrapper = (ViewGroup) ad;
		assertTrue(wrapper.getChildAt(0) instanceof SOMABanner);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, wrapper.getLayoutParams().width);

		// the stand-in network has no ad: the fetch ends in a failure for this banner
		ShadowLooper.idleMainLooper();
		// Without idling, the queued fetch result would not have run yet and events would still be
		// empty.
		assertEquals("[failed smaato false]", events.toString());
	}
}
