// Stand-in for the Rentavik mediation SDK's Smaato lifecycle adaptor
// (com.rentavik.lib.component.networkcomponent.smaato): passes the banner's callbacks on to the
// adaptor's listener.
package com.rentavik.lib.component.networkcomponent.smaato;

import com.smaato.SOMA.SOMABanner;

class SmaatoLifecycleAdaptor implements SOMABanner.AdListener {
	private final SOMABanner.AdListener mListener;
	private final String mViewId;

	SmaatoLifecycleAdaptor(SOMABanner.AdListener listener, String viewId) {
		mListener = listener;
		mViewId = viewId;
	}

	public void onReceiveAd(SOMABanner banner) {
		mListener.onReceiveAd(banner);
	}

	public void onFailedToReceiveAd(SOMABanner banner) {
		mListener.onFailedToReceiveAd(banner);
	}
}
