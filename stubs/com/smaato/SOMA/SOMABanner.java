// Stand-in for the Smaato SDK's SOMABanner (com.smaato.SOMA). There is no ad server here: a
// fetch ends with the listener told no ad was received, on the main looper.
package com.smaato.SOMA;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class SOMABanner extends View {
	public interface AdListener {
		void onReceiveAd(SOMABanner banner);

		void onFailedToReceiveAd(SOMABanner banner);
	}

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private AdListener mListener;
	private boolean mHideWhenError;

	public SOMABanner(Context context) {
		super(context);
	}

	public void setAutoRefresh(boolean autoRefresh) {
	}

	public void setFontColor(int color) {
	}

	public void setAnimationOn(boolean animationOn) {
	}

	public void setHideWhenError(boolean hide) {
		mHideWhenError = hide;
	}

	public void setPubID(String pubId) {
	}

	public void setAdID(String adSpaceId) {
	}

	public void setAge(int age) {
	}

	public void setGender(String gender) {
	}

	public void setKeywordSearch(String keywords) {
	}

	public void setQuerySearch(String query) {
	}

	public void setListener(AdListener listener) {
		mListener = listener;
	}

	public void fetchDrawableOnThread() {
		mHandler.post(new Runnable() {
			public void run() {
				// Of the setters here, only setHideWhenError takes effect: the view is hidden
				// before the failure callback.
				if (mHideWhenError) {
					setVisibility(View.GONE);
				}
				if (mListener != null) {
					mListener.onFailedToReceiveAd(SOMABanner.this);
				}
			}
		});
	}
}
