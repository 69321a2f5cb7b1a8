/*
 * Reports one app install to several tracking networks. trackInstalls runs five trackers in turn.
 * Each first checks a flag in Toybox's config manager and, if the flag is unset, sends one HTTP
 * request on a new background thread. Most trackers set their flag only when the response status
 * is 200, so a failed attempt is retried on a later call. trackInstallMillennial instead creates
 * an MMAdView on its own looper thread. trackInstallG6 signs its request with a SHA-256 hex digest
 * from constructSignature.
 */
package com.meldelix.toybox.installtracking;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.millennialmedia.android.MMAdView;
import com.meldelix.toybox.Toybox;
import com.meldelix.toybox.ToyboxConstants;
import com.meldelix.toybox.utils.CurrentDevice;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class DefaultInstallTracker implements InstallTracker
{
	// The singleton instance of the default install tracker.
	//
	private static final DefaultInstallTracker sSingleton;
    private static final String LOG_TAG = "ZMInstallTracker";
	/**
	 * Config keys used as per-network already-tracked flags; the RingRing key is checked for
	 * presence of any string, the others as booleans.
	 */
	private static final String INSTALL_TAPJOY_TRACKED = "TapJoy";
	private static final String INSTALL_MILLENNIAL_TRACKED = "Millennial";
	private static final String INSTALL_ADFONIC_TRACKED = "AdFonic";
	/**
	 * Name of the separate configuration file that markTrackedAdFonic writes its flag into.
	 */
	private static final String ADFONIC_CONFIGURATION_FILE = "com.adfonic";
	private static final String INSTALL_G6_TRACKED = "G6";
	private static final String INSTALL_RING_RING_TRACKED = "RingRing";

	
	public static DefaultInstallTracker getInstance()
	{
		return sSingleton;
	}
	
	
	static
	{
		// Built in a static initializer, so the instance exists before getInstance can be called.
		sSingleton = new DefaultInstallTracker();
	}

	
	private DefaultInstallTracker()
	{
		// Default implementation intentionally empty
	}
	
	
	/**
	 * Perform appropriate install tracking with all services the client 
	 * must register install with for user referrals.
	 * 
	 * @param _activity An Activity instance.  Shouldn't be stored by the InstallTracker - take what you need from 
	 * for the duration of the method and discard.
	 */
	public void trackInstalls(Activity _activity)
	{
		// Each tracker but G6 does its network work on its own thread, so the requests finish in
		// any order and one failing does not stop the rest.
		trackInstallTapJoy(_activity.getApplicationContext());
		trackInstallMillennial(_activity);
		trackInstallAdFonic(_activity.getApplicationContext());
		trackInstallRingRing(_activity.getApplicationContext());
		trackInstallG6(_activity.getApplicationContext());
	}
	
	
	/**
	 * Optional init that may need to take place before trackInstalls
	 * is called.
	 * @param _context
	 */
	public void init(Context _context)
	{
		//unused
	}
	
	/**
	 * Each check ignores its Context and reads the global config manager.
	 */
	private boolean hasTrackedG6(Context _context)
	{
		return Toybox.getConfigManager().getBoolean(INSTALL_G6_TRACKED, false);
	}
	
	private boolean hasTrackedTapJoy(Context _context)
	{
		return Toybox.getConfigManager().getBoolean(INSTALL_TAPJOY_TRACKED, false);
	}

	private boolean hasTrackedMillennial(Context _context)
	{
		return Toybox.getConfigManager().getBoolean(INSTALL_MILLENNIAL_TRACKED, false);
	}

	private boolean hasTrackedAdFonic(Context _context)
	{
		return Toybox.getConfigManager().getBoolean(INSTALL_ADFONIC_TRACKED, false);
	}
	
	private boolean hasTrackedRingRing(Context _context)
	{
		// Any stored string counts as tracked; markTrackedRingRing stores the text true.
		return Toybox.getConfigManager().getString(INSTALL_RING_RING_TRACKED, null) != null;
	}
	
	private void markTrackedMillennial(Context _context)
	{
		Toybox.getConfigManager().setBoolean(INSTALL_MILLENNIAL_TRACKED, true);
	}

	private void markTrackedTapJoy(Context _context)
	{
		Toybox.getConfigManager().setBoolean(INSTALL_TAPJOY_TRACKED, true);
	}

	private void markTrackedAdFonic(Context _context)
	{
		// Unlike the other marks, this one goes to the named configuration file through the setter
		// that takes a context.
		Toybox.getConfigManager().setString(_context, ADFONIC_CONFIGURATION_FILE, INSTALL_ADFONIC_TRACKED, Boolean.TRUE.toString());
	}
	
	private void markTrackedRingRing(Context _context)
	{
		Toybox.getConfigManager().setString(INSTALL_RING_RING_TRACKED, Boolean.TRUE.toString());
	}
	
	private void markTrackedG6(Context _context)
	{
		Toybox.getConfigManager().setBoolean(INSTALL_G6_TRACKED, true);
	}
	
	
	private void trackInstallTapJoy(final Context _context) {
		if (!hasTrackedTapJoy(_context)) {
			(new Thread(new Runnable() {
				public void run() {
					String deviceId = CurrentDevice.getDeviceId(_context);
					// The literal matches CONFIG_KEY_TAPJOY_APP_ID; with no id configured nothing
					// is sent and the flag stays unset.
					String appID = Toybox.getConfigManager().getString("TapjoyAppId", null);
					if (appID != null) {
						HttpClient client = new DefaultHttpClient();
						HttpPost post = new HttpPost("http://ws.tapjoyads.com/log_device_app");
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
						nameValuePairs.add(new BasicNameValuePair("udid", deviceId));
						nameValuePairs.add(new BasicNameValuePair("app_id", appID));
						nameValuePairs.add(new BasicNameValuePair("device_os_version", CurrentDevice.getOSVersion()));
						nameValuePairs.add(new BasicNameValuePair("device_type", CurrentDevice.getModel()));
						nameValuePairs.add(new BasicNameValuePair("app_version", Toybox.getConfigManager().getSoftwareVersion()));
						nameValuePairs.add(new BasicNameValuePair("library_version", "server"));
						
						HttpResponse response = null;
						try	 {
							post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
							// Turns off the Expect: 100-continue handshake, so the form body is
							// sent with the headers without waiting for the server.
							post.getParams().setParameter("http.protocol.expect-continue", false);
							response = client.execute(post);
						}
						catch (ClientProtocolException e) {
							if (ToyboxConstants.DEBUG_MODE) {
								Log.w(LOG_TAG, "Failed to track tapjoy install", e);
							}
						}
						catch (IOException e) {
							if (ToyboxConstants.DEBUG_MODE) {
								Log.w(LOG_TAG, "Failed to track tapjoy install", e);
							}
						}
						
						// Only a 200 status sets the flag; any other status, a missing status line
						// or a caught exception leaves it unset for the next trackInstalls call.
						if ((response != null) 
								&& (response.getStatusLine() != null)
								&& (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)) {
							if (ToyboxConstants.DEBUG_MODE) {
								Log.d(LOG_TAG, "Tracked TapJoy Install: " + appID + ":" + deviceId);
							}
							markTrackedTapJoy(_context);
						}
						
					}
				}
			})).start();
		}
	}

	
	private void trackInstallMillennial(final Activity activity) {
		if (!hasTrackedMillennial(activity)) {
			(new Thread(new Runnable() {
				public void run() {
					// The thread needs a Looper for MMAdView to be created on it. Looper.loop then
					// handles the queued messages, and the looper quits after them.
					Looper.prepare();
					// A missing app id falls back to the text -1, but a missing goal id skips
					// tracking while the looper is still started and quit.
					String appID = Toybox.getConfigManager().getString(InstallTrackerConstants.CONFIG_KEY_MILLENIAL_APP_ID, "-1");
					String goalID = Toybox.getConfigManager().getString(InstallTrackerConstants.CONFIG_KEY_MILLENIAL_GOAL_ID, null);
					if (goalID != null) {
						MMAdView adView = new MMAdView(activity, appID, "MMBannerAdTop", -1);
						adView.startConversionTrackerWithGoalId(goalID);
						

						if (ToyboxConstants.DEBUG_MODE) {
							Log.d(LOG_TAG, "Tracked Millennial Install: " + goalID);
						}

					}
					new Handler().post(new Runnable() {
						public void run() {
							Looper.myLooper().quit();
						}
					});
					Looper.loop();
				}
			})).start();
		}
	}
	
	private void trackInstallAdFonic(final Context _context) {
		if (!hasTrackedAdFonic(_context)) {
			(new Thread(new Runnable() {
				public void run() {
					// Reads ANDROID_ID directly from secure settings, where the other trackers use
					// CurrentDevice.getDeviceId.
					String deviceId = Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID);
					String packageName = _context.getPackageName();
					HttpGet get = new HttpGet(String.format("http://adfonic.net/is/%s/%s", packageName, deviceId));

					
					HttpResponse response = null;
					try	 {
						HttpClient client = new DefaultHttpClient();
						response = client.execute(get);
					}
					catch (ClientProtocolException e) {
						if (ToyboxConstants.DEBUG_MODE) {
							Log.w(LOG_TAG, "Failed to track adfonic install", e);
						}
					}
					catch (IOException e) {
						if (ToyboxConstants.DEBUG_MODE) {
							Log.w(LOG_TAG, "Failed to track adfonic install", e);
						}
					}
					
					if ((response != null) 
							&& (response.getStatusLine() != null)
							&& (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)) {
						if (ToyboxConstants.DEBUG_MODE) {
							Log.d(LOG_TAG, "Tracked AdFonic Install: " + packageName + ":" + deviceId);
						}
						markTrackedAdFonic(_context);
					}
				}
			})).start();
		}
	}
	
	private void trackInstallRingRing(final Context _context) {
		if (!hasTrackedRingRing(_context)) {
			(new Thread(new Runnable() {
				public void run() {
					String deviceId = CurrentDevice.getDeviceId(_context);
					// Only the device id is sent, as a query parameter on a GET.
					HttpGet get = new HttpGet(String.format("http://mob.zyngatracking.com/SMC?device_id=%s", deviceId));
					
					HttpResponse response = null;
					try	 {
						HttpClient client = new DefaultHttpClient();
						response = client.execute(get);
					}
					catch (ClientProtocolException e) {
						if (ToyboxConstants.DEBUG_MODE) {
							Log.w(LOG_TAG, "Failed to track ring ring install", e);
						}
					}
					catch (IOException e) {
						if (ToyboxConstants.DEBUG_MODE) {
							Log.w(LOG_TAG, "Failed to track ring ring install", e);
						}
					}
					
					if ((response != null) 
							&& (response.getStatusLine() != null)
							&& (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)) {
						if (ToyboxConstants.DEBUG_MODE) {
							Log.d(LOG_TAG, "Tracked RingRing Install: " + deviceId);
						}
						
						markTrackedRingRing(_context);
					}
				}
			})).start();
		}
	}
	
	private void trackInstallG6(final Context _context) {
		if (!hasTrackedG6(_context)) {
			// Config is read and the signature built on the calling thread; only the POST runs in
			// the background. Without both the app id and the secret, nothing is sent.
			String appID = Toybox.getConfigManager().getString(InstallTrackerConstants.CONFIG_KEY_G6_APP_ID, null);
			String secretKey = Toybox.getConfigManager().getString(InstallTrackerConstants.CONFIG_KEY_G6_SECRET, null);
			if ((appID != null)&& (secretKey != null)) {
				// The secret goes into the hash but not into the URL, which carries only the app
				// id, device id and signature.
				Map<String, String> signatureParams = new HashMap<String, String>();
				signatureParams.put("app_id", appID);
				signatureParams.put("phone_id", CurrentDevice.getDeviceId(_context));
				signatureParams.put("secret_key", secretKey);
				String signature = constructSignature(signatureParams, checksumType);			
				final String url = "http://www.g6pay.com/api/installconfirm"
					+ "?app_id=" + appID
					+ "&phone_id=" + CurrentDevice.getDeviceId(_context)
					+ "&signature=" + signature;
					 
				(new Thread(new Runnable() {
					public void run() {
						HttpPost post = new HttpPost(url);
						// The request has no body; every value travels in the URL's query.
						post.getParams().setParameter("http.protocol.expect-continue", false);
						
						HttpResponse response = null;
						try	 {
							HttpClient client = new DefaultHttpClient();
							response = client.execute(post);
						}
						catch (ClientProtocolException e) {
							if (ToyboxConstants.DEBUG_MODE) {
								Log.w(LOG_TAG, "Failed to track G6 install", e);
							}
						}
						catch (IOException e) {
							if (ToyboxConstants.DEBUG_MODE) {
								Log.w(LOG_TAG, "Failed to track G6 install", e);
							}
						}
						
						if ((response != null) 
								&& (response.getStatusLine() != null)
								&& (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)) {
							if (ToyboxConstants.DEBUG_MODE) {
								Log.d(LOG_TAG, "Tracked G6 Install");
							}
							
							markTrackedG6(_context);
						}
					}
				})).start();
			}
		}
	}
	
	
	/**
	 * Digest algorithm used by constructSignature.
	 */
	private static final String checksumType = "SHA-256";
	private static final String HEXES = "0123456789abcdef";
	
	/**
	 * Writes each byte as two lowercase hex digits, high nibble first: 0x3F gives 3f, and -1 gives
	 * ff because the masks drop the sign-extended bits. A null array gives null.
	 */
	private static String getHex( byte [] raw ) {
		if (raw == null) {
			return null;
		}
		final StringBuilder hex = new StringBuilder( 2 * raw.length );
		for (final byte b : raw) {
			hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F)));
		}
		return hex.toString();
	}
	
	/**
	 * Feeds each map value, in the map's iteration order, to a SHA-256 digest, then the bytes of
	 * _checksumKey, and returns the hex of the result; keys are not hashed, and getBytes uses the
	 * platform default charset. Any exception, such as a null value, is logged in debug mode and
	 * gives null.
	 */
	public static String constructSignature(Map<String, String> _params, String _checksumKey) {
		try {
			// Build signature.
			MessageDigest md = MessageDigest.getInstance(checksumType);
			if (md != null) {
				for (Map.Entry<String, String> entry : _params.entrySet()) {
					md.update(entry.getValue().getBytes());
				}
				md.update(_checksumKey.getBytes());
				return getHex(md.digest());
			}
		} 
		catch(Exception e) {
			if (ToyboxConstants.DEBUG_MODE) {
				Log.w(LOG_TAG, e);
			}
		}
		return null;
	}
}
