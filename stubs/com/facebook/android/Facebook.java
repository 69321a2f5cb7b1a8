// Stand-in for the old Facebook Android SDK's Facebook class (com.facebook.android), as the
// toolkit's Facebook manager calls it. A login completes at once with a token this stand-in
// makes; a dialog completes as if the user sent it (its parameters kept for getDialogParameters).
// Answers come on the main looper.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class Facebook {
	/** How long a stand-in token lasts. */
	private static final long TOKEN_LIFE_MS = 24L * 60 * 60 * 1000;
	private static int sNextId = 1;
	private static final Map<String, Bundle> sDialogs = new HashMap<String, Bundle>();

	private final String mAppId;
	private String mAccessToken = null;
	private long mAccessExpires = 0;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public Facebook(String appId) {
		mAppId = appId;
	}

	/**
	 * The login callbacks of the SDK this code was built on, including the dismiss callback of
	 * its dialogs.
	 */
	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();

		void onDialogDismissed();
	}

	public interface ServiceListener {
	}

	/**
	 * No login screen or single sign-on is started, and the activity, permissions and activityCode
	 * are ignored; the SDK asks the user instead.
	 */
	public void authorize(Activity activity, String[] permissions, int activityCode, final DialogListener listener) {
		mAccessToken = "standin-" + mAppId + "-" + (sNextId++);
		mAccessExpires = System.currentTimeMillis() + TOKEN_LIFE_MS;
		final Bundle values = new Bundle();
		values.putString("access_token", mAccessToken);
		values.putString("expires_in", Long.toString(TOKEN_LIFE_MS / 1000));
		mHandler.post(new Runnable() {
			public void run() {
				listener.onComplete(values);
			}
		});
	}

	/** Logins complete without an activity result, so there is nothing to pass on. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public void dialog(Context context, String action, DialogListener listener) {
		dialog(context, action, new Bundle(), listener);
	}

	/**
	 * Completes as sent: an apprequests dialog answers with a request id, any other with a
	 * post id; then the dialog is dismissed.
	 */
	public void dialog(Context context, String action, Bundle parameters, final DialogListener listener) {
		// No dialog is shown here; the SDK opens a web dialog and reports what the user does in
		// it.
		synchronized (Facebook.class) {
			sDialogs.put(action, parameters);
		}
		final Bundle values = new Bundle();
		values.putString("apprequests".equals(action) ? "request" : "post_id", "standin-" + (sNextId++));
		mHandler.post(new Runnable() {
			public void run() {
				listener.onComplete(values);
				listener.onDialogDismissed();
			}
		});
	}

	/** The parameters of the last dialog of the given action ("apprequests", "stream.publish"), or null. */
	public static synchronized Bundle getDialogParameters(String action) {
		return sDialogs.get(action);
	}

	public boolean isSessionValid() {
		return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}
}
