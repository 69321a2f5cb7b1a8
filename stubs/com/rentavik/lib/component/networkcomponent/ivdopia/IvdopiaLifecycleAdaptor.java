// Stand-in for the Rentavik mediation SDK's iVdopia lifecycle adaptor
// (com.rentavik.lib.component.networkcomponent.ivdopia): passes the SDK's ad events on to the
// adaptor's listener.
package com.rentavik.lib.component.networkcomponent.ivdopia;

import com.vdopia.client.android.VDO;

class IvdopiaLifecycleAdaptor implements VDO.AdEventListener {
	private final VDO.AdEventListener mListener;
	private final String mViewId;

	IvdopiaLifecycleAdaptor(VDO.AdEventListener listener, String viewId) {
		mListener = listener;
		mViewId = viewId;
	}

	public void adShown(int adType) {
		mListener.adShown(adType);
	}

	public void adStart(int adType) {
		mListener.adStart(adType);
	}

	public void noAdsAvailable(int adType, int reason) {
		mListener.noAdsAvailable(adType, reason);
	}
}
