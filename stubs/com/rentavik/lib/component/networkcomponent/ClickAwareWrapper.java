// Stand-in for the Rentavik mediation SDK's ClickAwareWrapper
// (com.rentavik.lib.component.networkcomponent): holds a network's ad view and reports a tap on
// it as a click of that network.
package com.rentavik.lib.component.networkcomponent;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.rentavik.lib.component.IAdaptorListener;

public class ClickAwareWrapper extends FrameLayout {
	private final IAdaptorListener mListener;
	private final String mNetworkName;

	public ClickAwareWrapper(Context context, IAdaptorListener listener, String viewId, String networkName) {
		super(context);
		mListener = listener;
		mNetworkName = networkName;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && mListener != null) {
			mListener.wasClicked(mNetworkName);
		}
		return false;
	}
}
