// Stand-in for the Rentavik mediation SDK's ad listener (com.rentavik.lib.ui), the callbacks a
// RentavikView makes.
package com.rentavik.lib.ui;

public interface IRentavikAdListener {
	void didPrecacheAd(String provider);

	void failedToDisplayAds();

	void failedToLoad(String provider);

	void startRequestToServer();

	void finishRequestToServer();

	void requestThrottled(int seconds);

	void adNetworkPresentFullScreen(String provider);

	void adNetworkDismissFullScreen(String provider);

	void adNetworkWasClicked(String provider);

	void attemptingToLoad(String provider);

	void didLoad(String provider, boolean interstitial);
}
