package com.meldelix.mobile.ads;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.tapjoy.TapjoyConnect;
import com.meldelix.mobile.config.BaseConfig;
import com.meldelix.toybox.ToyboxConstants;
import com.meldelix.toybox.utils.StringUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

/**
 * Manager responsible for notifying ad network of a device install.
 */
public class ZMAdNetworkManager {

	// CLASS MEMBERS

	// strings
	private static final String TAG = ZMAdNetworkManager.class.getSimpleName();
	public static final String JSON_KEY_AD_NETWORK = "adNetworks";
	public static final String JSON_KEY_RENTAVIK = "Rentavik";
	public static final String JSON_KEY_TAPJOY = "TapJoy";

	// INSTANCE MEMBERS

	// data
	private List<HttpUriRequest> _requestQueue;
	private long _installTimestamp;

	// java
	private Context _context;

	// CONSTRUCTOR

	/**
	 * Class constructor
	 * 
	 * @param context	The current Android context.
	 */
	public ZMAdNetworkManager(Context context) {
		_context = context;
		// Seconds since the epoch, taken once at construction, so every queued request reports the
		// same time however late it is sent.
		_installTimestamp = System.currentTimeMillis() / 1000;
		_requestQueue = new ArrayList<HttpUriRequest>();
	}

	// PUBLIC METHODS

	/**
	 * Sends install notifications to ad networks.
	 * 
	 * @param session 	Session json holding the ad network configurations
	 */
	public void sendInstallNotificationsToAdNetworks(JSONObject session) {
		if (session == null) {
			Log.e(TAG, "Null session json object received.");
		} else {
			JSONObject adNetworks = session.optJSONObject(JSON_KEY_AD_NETWORK);
			if (adNetworks == null) {
				Log.e(TAG, "Null adnetwork json object received.");
			} else {
				notifyRentavik(adNetworks.optJSONObject(JSON_KEY_RENTAVIK));
				notifyTapJoy(adNetworks.optJSONObject(JSON_KEY_TAPJOY));
				// Runs after both notify calls so the Rentavik request is already queued. TapJoy
				// queues nothing here and reports through its own library call.
				sendRequestQueue();
			}
		}
	}

	// PRIVATE METHODS

	/**
	 * Notifies rentavik that an install has occurred.
	 * 
	 * @param rentavik	Rentavik ad network configuration
	 */
	private void notifyRentavik(JSONObject rentavik) {
		// A missing config or a missing or false "enabled" flag skips this network without
		// logging.
		if (rentavik != null && rentavik.optBoolean("enabled") == true) {
			try {
				String rentavikTrackingUrl = "http://req.appads.com/scripts/ConfirmDownload.aspx";
				List<NameValuePair> rentavikParams = new ArrayList<NameValuePair>(6);
				// The raw device id is never sent, only its SHA-1 hex digest.
				rentavikParams.add(new BasicNameValuePair("deviceId", StringUtils.sha1HexDigest(((TelephonyManager)_context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId())));
				rentavikParams.add(new BasicNameValuePair("bundleId", _context.getPackageName()));
				// Sends "false" in debug builds, so debug installs are reported as
				// non-distribution.
				rentavikParams.add(new BasicNameValuePair("distribution", (ToyboxConstants.DEBUG_MODE ? "false" : "true")));
				rentavikParams.add(new BasicNameValuePair("timestamp", Long.toString(_installTimestamp)));
				rentavikParams.add(new BasicNameValuePair("platform", "AND"));
				queueInstallTracking(rentavikTrackingUrl, rentavikParams, false);
			} catch (Exception ex) {
				Log.e(TAG, "Failed to notify ad network install for rentavik", ex);
			}
		}
	}

	/**
	 * Notifies TapJoy that an install has occurred.
	 * 
	 * @param tapJoy	TapJoy ad network configuration
	 */
	private void notifyTapJoy(JSONObject tapJoy) {
		if (tapJoy != null && tapJoy.optBoolean("enabled") == true) {
			try {
				String tapJoyAppID = tapJoy.optString("androidAppID", null);
				// Both the app id and the secret key must be non-empty, otherwise the connect call
				// is skipped and only an error is logged.
				if (TextUtils.isEmpty(tapJoyAppID)) {
					Log.e(TAG, "Empty androidAppID for Flurry");
				} else {
					String tapJoySecretKey = tapJoy.optString("androidSecretKey", null);
					if (TextUtils.isEmpty(tapJoySecretKey)) {
						Log.e(TAG, "Empty androidSecretKey for Flurry");
					} else {
						TapjoyConnect.requestTapjoyConnect(_context, tapJoyAppID, tapJoySecretKey);
					}
				}
			} catch (Exception ex) {
				Log.e(TAG, "Failed to notify ad network install for tap joy", ex);
			}
		}
	}

	/**
	 * Queues an install tracking request for use in sendRequestQueue. 
	 * 
	 * @param url A fully qualified URL for tracking a specific network URL
	 * @param params Parameters sent with the request (query string for GET, form body for POST)
	 * @param post Whether to make this a POST instead of GET request
	 */
	private HttpUriRequest queueInstallTracking(String url, List<NameValuePair> params, boolean post)
	{
		// A POST whose params cannot be encoded is still queued, but without a body.
		HttpUriRequest httpUriReq = null;
		if (post) {
			httpUriReq = new HttpPost(url);
			if (params != null) {
				try {
					((HttpPost)httpUriReq).setEntity(new UrlEncodedFormEntity(params));
				} catch (UnsupportedEncodingException encodingEx) {
					Log.e(TAG, "Unable to encode tracker url", encodingEx);
				}
			}
		} else {
			if (params != null) {
				// Assumes the url has no query string of its own. Params are appended after a
				// single "?" and UTF-8 encoded.
				url += "?" + URLEncodedUtils.format(params, "UTF-8");
			}
			httpUriReq = new HttpGet(url);
		}
		if (httpUriReq != null) {
			_requestQueue.add(httpUriReq);
		}
		return httpUriReq;
	}

	/**
	 * Sends the install tracking requests queued up for execution.
	 */
	private void sendRequestQueue()
	{
		// Network I/O runs on a new thread each call so the caller never blocks. It sends the
		// requests queued so far, which leave the queue here, so each is sent once.
		final List<HttpUriRequest> requests = new ArrayList<HttpUriRequest>(_requestQueue);
		_requestQueue.clear();
		Thread httpThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpParams params = httpClient.getParams();
				// Turns off "Expect: 100-continue", so POST bodies are sent without first waiting
				// for the server's go-ahead.
				params.setBooleanParameter("http.protocol.expect-continue", false);
				try {
					for (int i = 0; i <= requests.size() - 1; i++) {
						HttpUriRequest currentRequest = requests.get(i);
						String currentUrl = currentRequest.getURI().toString();
						// Each request has its own try, so one failed network call does not stop
						// the rest of the queue.
						try {
							HttpResponse response = httpClient.execute(currentRequest);
							if (response != null && response.getStatusLine() != null) {
								// A response is only inspected when debug logging is on. Otherwise
								// the status is ignored.
								if (BaseConfig.DEBUG_LOGGING) {
									if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
										Log.d(TAG, "Tracked Install to " + currentUrl);
									} else if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
										Log.d(TAG, "Install tracking non200: " + currentRequest.getMethod() + 
												" "	+ currentUrl + " status " + 
												response.getStatusLine().getStatusCode() + ":" +
												response.getStatusLine().getReasonPhrase());
									}							
								}
							}
						} catch (ClientProtocolException cpEx) {
							if (ToyboxConstants.DEBUG_MODE) {
								Log.w(TAG, "Failed to track install to " + currentUrl, cpEx);
							}
						} catch (IOException ioEx) {
							if (ToyboxConstants.DEBUG_MODE) {
								Log.w(TAG, "Failed to track install to " + currentUrl, ioEx);
							}
						}
					}
				} finally {
					// NOTE: clear connection only once all URLs have been tracked
					httpClient.getConnectionManager().shutdown();
				}
			}
		});
		httpThread.start();
	}
}
