// Stand-in for the old Facebook Android SDK's AsyncFacebookRunner (com.facebook.android). Graph
// paths and REST methods are answered from what the stand-in was given with setResponse; any
// other request gets a FacebookError. Answers come on the main looper.
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

public class AsyncFacebookRunner {
	private static final Map<String, String> sResponses = new HashMap<String, String>();

	private final Facebook mFb;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public interface RequestListener {
		void onComplete(String response, Object state);

		void onIOException(IOException e, Object state);

		void onFileNotFoundException(FileNotFoundException e, Object state);

		void onMalformedURLException(MalformedURLException e, Object state);

		void onFacebookError(FacebookError e, Object state);
	}

	public AsyncFacebookRunner(Facebook fb) {
		mFb = fb;
	}

	/**
	 * Sets the answer to a graph path ("me", "me/permissions") or REST method
	 * ("friends.getAppUsers"); null removes it.
	 */
	public static synchronized void setResponse(String pathOrMethod, String response) {
		if (response == null) {
			sResponses.remove(pathOrMethod);
		} else {
			sResponses.put(pathOrMethod, response);
		}
	}

	/** Ends the session and answers "true". */
	public void logout(Context context, final RequestListener listener) {
		// The SDK's logout sends the auth.expireSession REST method and passes its answer on; here
		// nothing is sent.
		mFb.setAccessToken(null);
		mFb.setAccessExpires(0);
		mHandler.post(new Runnable() {
			public void run() {
				listener.onComplete("true", null);
			}
		});
	}

	public void request(String graphPath, RequestListener listener) {
		request(graphPath, new Bundle(), "GET", listener, null);
	}

	public void request(String graphPath, Bundle parameters, RequestListener listener) {
		request(graphPath, parameters, "GET", listener, null);
	}

	public void request(Bundle parameters, RequestListener listener) {
		request(parameters.getString("method"), parameters, "GET", listener, null);
	}

	public void request(String graphPath, Bundle parameters, String httpMethod, RequestListener listener) {
		request(graphPath, parameters, httpMethod, listener, null);
	}

	/**
	 * parameters and httpMethod are ignored here; the SDK sends them over HTTP and calls back on
	 * its worker thread, not the main looper.
	 */
	public void request(final String graphPath, Bundle parameters, String httpMethod, final RequestListener listener,
			final Object state) {
		final String response;
		synchronized (AsyncFacebookRunner.class) {
			response = sResponses.get(graphPath);
		}
		mHandler.post(new Runnable() {
			public void run() {
				if (response != null) {
					listener.onComplete(response, state);
				} else {
					listener.onFacebookError(new FacebookError("no stand-in answer for " + graphPath), state);
				}
			}
		});
	}
}
