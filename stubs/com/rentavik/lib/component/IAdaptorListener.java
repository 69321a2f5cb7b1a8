// Stand-in for the Rentavik mediation SDK's adaptor listener (com.rentavik.lib.component): how an
// adaptor reports its network's loads and clicks.
package com.rentavik.lib.component;

public interface IAdaptorListener {
	void didLoad(String networkName, boolean interstitial);

	void failedToLoad(String networkName, boolean interstitial, String message);

	void wasClicked(String networkName);
}
