/*
 * Finds out, once per process, whether the WebView JavaScript bridge is broken, and reports the
 * answer asynchronously to listeners. isBridgeBroken registers the caller. On any release that
 * does not start with 2.3, it caches not broken and posts that result after 50 ms. On 2.3 it loads
 * a javascript: URL into a new WebView; the script raises an alert with a numeric code, and
 * MyChromeClient.onJsAlert parses that code, caches the verdict and notifies listeners. The
 * completion flag, cached result and listener list are static, so they are shared by every
 * instance and by the chrome client. notifyListeners empties the list after each delivery.
 */
package com.meldelix.sdk.util;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 
 * Advanced Javascript Bridge Tests to determine Javascript framework in place in underlying device webkit
 * Detects JSC = WebView Javascript Bridge Broken
 * V8 = WebView Javascript Bridge is Working.
 * 
 */
public class JavascriptBridgeTest {
	
	/* 
	 * Logging
	 */
	private static final boolean DEBUG_LOGGING = false;
    public static final String TAG = JavascriptBridgeTest.class.getSimpleName();

    /*
     * Key values
     */
	private static final int NON_WEBKIT = -1;
	/**
	 * The script raises these codes as alert text and onJsAlert parses them back with
	 * Integer.parseInt, so the numbers and the switch cases must stay in step.
	 */
	private static final int JSC = 10;
	private static final int V8 = 20;

	private Context mContext;
	private Handler mHandler;
	private static boolean sTestComplete = false;
	private static boolean sCachedResult = false;
	private static JavascriptBridgeTest sInstance = null;
	/**
	 * Weak references mean registering does not keep a listener alive. Cleared references are
	 * skipped during notification.
	 */
	private static ArrayList<WeakReference<BridgeTestListener>> sListeners = null;

	/**
	 * The constructor keeps the application context rather than c itself. new Handler() binds to
	 * the calling thread's Looper, so construct on such a thread; posted results run there.
	 */
	public JavascriptBridgeTest(Context c) {
		mContext = c.getApplicationContext();
		mHandler = new Handler();
		if (sListeners == null) {
			sListeners = new ArrayList<WeakReference<BridgeTestListener>>();
		}
	}
	
	/**
	 * Lazily creates one shared instance; the Context is used only by the first call.
	 */
	public static JavascriptBridgeTest getInstance(Context c) {
		if (sInstance == null) {
			sInstance = new JavascriptBridgeTest(c);
		}
		return sInstance;
	}
	
	private WebView setupTest() {
		WebView wv = new WebView(mContext);
		// required for javascript bridge
		WebSettings webSettings = wv.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// Without this client, the script's alert would never reach onJsAlert and no result would
		// be delivered.
		wv.setWebChromeClient(new MyChromeClient());
		return wv;
	}
	
	public void isBridgeBroken(BridgeTestListener l) {
		addListener(l);
		WebView wv = null;
		// Once a result is cached, later calls skip the test and simply repost it.
		boolean postResult = sTestComplete;
		if (!postResult) {
			try {
				String osImplementation = Build.VERSION.RELEASE;
				// Only 2.3 releases need the javascript test
				if (!osImplementation.startsWith("2.3")) {
					sCachedResult = false;
					sTestComplete = true;
					postResult = true;
				}
			} catch (Throwable t) {
				Log.w(TAG, "version check failed");
			}
		}
		if (postResult) {
			// Cached or computed without a test, the verdict still reaches listeners through the
			// handler 50 ms later rather than inside this call.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					notifyListeners(sCachedResult);
				}
			}, 50);
		} else {
			wv = setupTest();
			StringBuilder sbTest = new StringBuilder();
			sbTest.append("javascript: ");
			// ^ protocol identifier
			sbTest.append("var v8string = 'function%20javaEnabled%28%29%20%7B%20%5Bnative%20code%5D%20%7D'; ");
			// ^ Set a variable for comparison check to determine if V8 implementation
			sbTest.append("if (window.devicePixelRatio) { ");
			// Without devicePixelRatio the script reports NON_WEBKIT. Otherwise it compares the
			// escaped source text of navigator.javaEnabled with v8string and reports V8 on a
			// match, JSC otherwise.
			sbTest.append("if (escape(navigator.javaEnabled.toString()) === v8string) { alert('");
		    sbTest.append(V8).append("');");
			//
			// V8 or JSC Check
			sbTest.append("} else { alert('").append(JSC).append("');}");
			// Without devicePixelRatio the webkit is reported as non webkit
			sbTest.append("} else { alert('").append(NON_WEBKIT).append("'); }");
			if (DEBUG_LOGGING) Log.d(TAG, "TEST JAVASCRIPT BRIDGE WITH THIS CODE: " + sbTest.toString());
			// The outcome arrives later through onJsAlert. Until sTestComplete is set, each call
			// on this path starts another WebView and script.
			wv.loadUrl(sbTest.toString());
		}
	}

	/**
	 * Add a listener for callbacks
	 * @param l
	 */
	public void addListener(BridgeTestListener l) {
		// Removing first keeps at most one entry per listener, so registering twice still yields a
		// single callback.
		removeListener(l);
		sListeners.add(new WeakReference<BridgeTestListener>(l));
	}
	
	/**
	 * Remove a listener.
	 * @param l
	 */
	public void removeListener(BridgeTestListener l) {
		// Matching is by identity and stops after the first hit. Entries whose referent was
		// collected are left in the list.
		for (int i =0; i<sListeners.size(); i++) {
			WeakReference<BridgeTestListener> iRef = sListeners.get(i);
			if (iRef != null) {
				BridgeTestListener li = iRef.get();
				if (li != null) {
					if (li == l) {
						sListeners.remove(i);
						return;
					}
				}
			}
		}
	}
	
	/**
	 * Static so the static chrome client can call it. One listener throwing is logged and does not
	 * stop the others.
	 */
	private static void notifyListeners(boolean broken) {
		for (int i =0; i<sListeners.size(); i++) {
			WeakReference<BridgeTestListener> iRef = sListeners.get(i);
			if (iRef != null) {
				BridgeTestListener li = iRef.get();
				if (li != null) {
					try {
						li.testResult(broken);
					} catch (Throwable t) {
						Log.e(TAG, "Error notifying listeners of javascript bridge test result", t);
					}
				}
			}
		}
		// The list is replaced after every delivery, so a listener must register again to hear
		// another result.
		sListeners = new ArrayList<WeakReference<BridgeTestListener>>();
	}
	
	/**
	 * Receives the alert raised by the test script and records whether the
	 * javascript bridge is broken (JSC) or working (V8 / non webkit).
	 */
	public static final class MyChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result) {
			// A JSC code means the bridge is broken. V8 and NON_WEBKIT both mean it works.
			switch(Integer.parseInt(message)) {
				case JSC:
					sCachedResult = true;
					notifyListeners(true);
					break;
				case V8:
				case NON_WEBKIT:
					sCachedResult = false;
					notifyListeners(false);
					break;
				// An unknown code notifies no one and leaves the cached result as it was, yet the
				// test is still marked complete below.
				default:
					if (DEBUG_LOGGING) Log.e(TAG, "Error Cache key acquired invalid message: " + message);
			}
			sTestComplete = true;
			// Confirming dismisses the script's alert, and returning true tells the WebView the
			// alert was handled, so no dialog is shown.
			result.confirm();
			return true;
		}

	}
	
}
