// Stand-in for the Rentavik mediation SDK's RentavikView (com.rentavik.lib.ui). There is no
// mediation server here: a request for an ad goes to the server and comes back with no network
// to load, so the listener is told the load failed. Callbacks come on the main looper.
package com.rentavik.lib.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class RentavikView extends FrameLayout {
	private static int sLogLevel;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private IRentavikAdListener mListener;
	private String mPublisherId;
	private String mZoneId;
	private String mPubTargetingParams;
	private String mCrParms;
	private String mRentavikViewId;
	private int mDefaultSessionLife;
	private boolean mDestroyed = false;

	public RentavikView(Activity activity) {
		super(activity);
	}

	public static void setLogLevel(int level) {
		sLogLevel = level;
	}

	public void setPublisherId(String publisherId) {
		mPublisherId = publisherId;
	}

	public void setZoneId(String zoneId) {
		mZoneId = zoneId;
	}

	public void setPubTargetingParams(String params) {
		mPubTargetingParams = params;
	}

	public void setCrParms(String params) {
		mCrParms = params;
	}

	public void setRentavikViewId(String viewId) {
		mRentavikViewId = viewId;
	}

	public void setRentavikAdListener(IRentavikAdListener listener) {
		mListener = listener;
	}

	public void setDefaultSessionLife(int sessionLife) {
		mDefaultSessionLife = sessionLife;
	}

	public void sendRequestForAd() {
		mHandler.post(new Runnable() {
			public void run() {
				// A view destroyed before this posted callback runs, or one with no listener, gets
				// no callbacks at all.
				if (mDestroyed || mListener == null) {
					return;
				}
				mListener.startRequestToServer();
				mListener.finishRequestToServer();
				mListener.failedToLoad("rentavik");
			}
		});
	}

	public void onShowActivity() {
	}

	public void onHideActivity() {
	}

	public void destroy() {
		mDestroyed = true;
		mListener = null;
	}
}
