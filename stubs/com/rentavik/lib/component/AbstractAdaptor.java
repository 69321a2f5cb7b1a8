// Stand-in for the Rentavik mediation SDK's adaptor base class (com.rentavik.lib.component): the
// context, view id, listener, layout and lifecycle an adaptor works with, and the SDK's logger.
package com.rentavik.lib.component;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import java.text.MessageFormat;
import java.util.Map;

public abstract class AbstractAdaptor implements IRentavikAdaptor {
	protected static final Logger LOG = new Logger();

	protected String mTag;
	private final Context mContext;
	private final String mViewId;
	private IAdaptorListener mAdaptorListener = new IAdaptorListener() {
		public void didLoad(String networkName, boolean interstitial) {
		}

		public void failedToLoad(String networkName, boolean interstitial, String message) {
		}

		public void wasClicked(String networkName) {
		}
	};
	private Object mBannerLifecycle;
	private Object mInterstitialLifecycle;

	/** Logs with MessageFormat patterns ({0}, {1} ...). */
	public static class Logger {
		public void logInfo(String tag, String pattern, Object... args) {
			Log.i(tag, MessageFormat.format(pattern, args));
		}

		public void logDebug(String tag, String pattern, Object... args) {
			Log.d(tag, MessageFormat.format(pattern, args));
		}

		public void logWarning(String tag, String pattern, Object... args) {
			Log.w(tag, MessageFormat.format(pattern, args));
		}
	}

	/** Gives the layout of an adaptor's view: full width, own height. */
	public static class LayoutParamsResolver {
		public ViewGroup.LayoutParams resolveParameters() {
			return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}

	protected AbstractAdaptor(Context context, String viewId) {
		mContext = context;
		mViewId = viewId;
		mTag = viewId;
	}

	/** Reads the server's parameters for this network; throws if one it needs is missing. */
	protected abstract void checkParameters(Map<String, ?> paramsFromServer) throws IllegalArgumentException;

	protected void checkNotNull(Object value, String message) {
		if (value == null) {
			throw new IllegalArgumentException(message);
		}
	}

	protected Context getContext() {
		return mContext;
	}

	protected String getViewId() {
		return mViewId;
	}

	protected LayoutParamsResolver getLayoutParamsResolver() {
		return new LayoutParamsResolver();
	}

	public IAdaptorListener getAdaptorListener() {
		return mAdaptorListener;
	}

	public void setAdaptorListener(IAdaptorListener listener) {
		mAdaptorListener = listener;
	}

	protected void setBannerLifecycle(Object lifecycle) {
		mBannerLifecycle = lifecycle;
	}

	protected void setInterstitialLifecycle(Object lifecycle) {
		mInterstitialLifecycle = lifecycle;
	}

	public void destroy() {
		mBannerLifecycle = null;
		mInterstitialLifecycle = null;
	}
}
