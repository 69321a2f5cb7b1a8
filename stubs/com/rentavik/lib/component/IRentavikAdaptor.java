// Stand-in for the Rentavik mediation SDK's adaptor interface (com.rentavik.lib.component): what
// a network adaptor offers the mediation layer.
package com.rentavik.lib.component;

import android.view.View;

public interface IRentavikAdaptor {
	enum RentavikAdType {
		BANNER_AD_TYPE,
		INTERSTITIAL_AD_TYPE
	}

	enum AdaptorAction {
		PRECACHE_INTERSTITIAL("precacheInterstitial");

		private final String mCode;

		AdaptorAction(String code) {
			mCode = code;
		}

		public String getCode() {
			return mCode;
		}
	}

	RentavikAdType getAdType();

	String getNetworkName();

	View getNewAd();

	View precacheAd();

	boolean supports(String rentavikAdaptorAction);

	void destroy();
}
