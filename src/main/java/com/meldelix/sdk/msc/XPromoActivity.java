/*
 * Hosts one shared WebView that shows a promo page and passes identity and configuration values
 * into it as JavaScript globals. The page calls back into Java to close the screen, launch apps or
 * open links, store a new page URL, read and write preferences, report a promo count and report
 * its load state. Nearly all state is static, so the view and its page survive from one activity
 * instance to the next, and onCreate moves the view into each new container. When the bridge test
 * reports the JavaScript interface as broken, the interface is not registered. The page's calls
 * then arrive as navigations to bridge-fix URLs, which the web client decodes and runs by
 * reflection. A page load runs in this order: onCreate loads the URL, onPageFinished injects the
 * globals, the page reports state 5 through pageLoadState, and after that onResume sends pageView
 * along with the frame size.
 */
package com.meldelix.sdk.msc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.meldelix.sdk.util.R;
import com.meldelix.sdk.util.BridgeTestListener;
import com.meldelix.sdk.util.JavascriptBridgeTest;
import com.meldelix.sdk.util.Log;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XPromoActivity extends Activity {
	private static final String TAG = XPromoActivity.class.getSimpleName();
	
	// Bundle keys used to pass in parameters to the WebView
	/**
	 * The zid (meldelix id) of the user.
	 */
	public static final String BUNDLE_ZID = "zid";
	/**
	 * Master id from the same extras; setExtras turns a missing value into an empty string, so the
	 * page gets '' for it rather than the text null.
	 */
	public static final String BUNDLE_MASTER_ZID = "mzid";
	
	/** Facebook authentication fields */
	public static final String BUNDLE_UID = "uid"; // Facebook Uid
	/**
	 * The uid, access token and expiry count only together: setExtras picks a uid-based mode only
	 * when all three are present.
	 */
	public static final String BUNDLE_ACCESS_TOKEN = "aToken"; // Facebook Access token
	public static final String BUNDLE_EXPIRES = "exp"; // Facebook token expiration
	/**
	 * Pushed to the page as window.gGameId in every auth mode.
	 */
	public static final String BUNDLE_GAME_ID = "gid"; // Game Object Id
	
	/**
	 * Modes chosen by setExtras; onPageFinished switches on them to decide which identity globals
	 * to inject, and getAuthContextString maps them to the page's context name.
	 */
	private static final int AUTH_NONE = 0; // No auth
	private static final int AUTH_ZID = 1; // Identity only
	private static final int AUTH_FB_NO_ZID = 2; // No identity just facebook loaded
	private static final int AUTH_FB_ZID = 3; // Facebook with zid
	
	/**
	 * Static so the web client can read it on any page load; onCreate resets it to AUTH_NONE
	 * before reading the new intent's extras.
	 */
	private static int AUTH_MODE = AUTH_NONE;
	
	/**
	 * Sent to the page as window.gDeviceId; only setDeviceId in debug mode replaces it.
	 */
	private static String ANDROID_DEVICE_ID = "3";
	
	/**
	 * Identity values copied from the latest non-null extras; the web client reads them whenever a
	 * promo page finishes loading.
	 */
	private static String sUid = null;
	private static String sZid = null;
	private static String sMasterZid = null;
	private static String sAccessToken = null;
	private static String sExpires = null;
	private static String sGameId = null;
	
	/**
	 * Set in onResume and cleared in onPause, so it is non-null only while an instance is in the
	 * foreground; bridge methods use it for a context and to finish the screen.
	 */
	private static XPromoActivity sCurrentInstance = null;
	
	private static String DAPI_SERVER_URL = "https://services.example/";
	private static boolean DEBUG_MODE = false;
	
	private static SharedPreferences sPreferences = null;
	
	/**
	 * Overlay of the most recently created instance; show and hide post to it so that calls from
	 * the bridge's thread still change it on the UI thread.
	 */
	private static FrameLayout sLoadingOverlay = null;

	/**
	 * Result of the bridge test; when true, the JavaScript interface is not registered and page
	 * calls arrive as navigations that MyWebClient handles.
	 */
	private static boolean sJSBroken = false;
	
	/**
	 * Receiver for reflective calls in broken-bridge mode; it is created only when createWebView
	 * finds sJSBroken true.
	 */
	private static ZJavaScriptInterface sJSBrokenInterface = null;
	
	public static final String SHARED_PREFS_KEY = "XPromoActivity_Prefs";
	public static final String URL_PREF_KEY = "X_Promo_Url";
	public static final String SGS_PACKAGE_NAME = "gSGS_Android";
	private static final String DEFAULT_PROMO_URL = "https://promo-host.example/sgs/index.html";
	private static final String sJsBFixUrlId = "bridgeFix";
	/**
	 * Effective promo page URL; getPromoUrl fills it lazily from preferences or the default, and
	 * updateUrl or overridePromoUrl replace it.
	 */
	private static String X_PROMO_URL;

	/**
	 * One WebView shared by all activity instances, so the loaded page and its state outlive a
	 * single screen.
	 */
	private static PromoWebView sWebView = null;
	
	private boolean mVisible = false;

	/**
	 * Listeners for the promo count the page reports; addCountListener rejects duplicates.
	 */
	private static ArrayList<XPromoCountListener> sCountListeners = new ArrayList<XPromoCountListener>();
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.x_promo_activity);
        sLoadingOverlay = (FrameLayout)findViewById(R.id.webview_loading_overlay);
        sLoadingOverlay.setVisibility(View.INVISIBLE);
        // Reset before setExtras, so an intent without identity extras starts unauthenticated;
        // null extras leave this at none but keep earlier identity values.
        AUTH_MODE = AUTH_NONE;

        // Get parameters, set the auth mode
        Bundle extras = getIntent().getExtras();
        setExtras(extras);
        
		// Set here only if setupPreferences has not already supplied a store.
		if(sPreferences == null) {
			sPreferences = getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
		}
        
        final FrameLayout webViewCont = (FrameLayout)findViewById(R.id.x_promo_inner_layout);
        // The first creation loads the page and shows the overlay until the page hides it; later
        // creations reuse the view and reload only if the page never reported the loaded state.
        if(sWebView == null) {
	        sWebView = createWebView(this);
	    	sWebView.loadUrl(getPromoUrl());
	    	showLoadingOverlay();
        } else {
        	if(PromoWebView.getLoadState() != PromoWebView.STATE_LOADED) {
        		Log.i(TAG, "Page wasn't loaded refreshing");
        		sWebView.loadUrl(getPromoUrl());
        	}
        }
        
        // The shared view may still sit in a previous instance's container, and a view can have
        // only one parent, so it is detached first or addView would throw.
        ViewParent parent = sWebView.getParent();
        if(parent != null) {
        	try {
        		((FrameLayout)parent).removeView(sWebView);
        	} catch(Throwable t) {
        		Log.e(TAG, "Unable to remove webview from parent");
        	}
        }
        webViewCont.addView(sWebView);
    	webViewCont.requestLayout();
    	sWebView.requestLayout();
    }

    /**
     * Builds the promo view with JavaScript on and caching off, so each load fetches the page from
     * the network.
     */
    public static PromoWebView createWebView(Context context) {
        PromoWebView wv = new PromoWebView(context);
        wv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        final WebSettings wSettings = wv.getSettings();
        wSettings.setSavePassword(false);
        wSettings.setSaveFormData(true);
        wSettings.setJavaScriptEnabled(true);
        wSettings.setAppCacheEnabled(false);
        wSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        wSettings.setAllowFileAccess(true);
        wSettings.setSupportZoom(false);
        wv.setWebChromeClient(new MyChromeClient(context));
        wv.setWebViewClient(new MyWebClient(context));
        // The bridge test decides how the page reaches Java: the interface is either registered
        // under SGS_PACKAGE_NAME or kept aside for the URL workaround, depending on the value
        // sJSBroken holds at this point.
        XPromoActivity.runBridgeTest(context);
        if(!sJSBroken) {
	        wv.addJavascriptInterface(new ZJavaScriptInterface(), SGS_PACKAGE_NAME);
        } else {
        	sJSBrokenInterface = new ZJavaScriptInterface();
        }
        wv.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        return wv;
    }
    
    /**
     * Starts the bridge test and stores its verdict in sJSBroken when the listener fires;
     * createWebView, getPromoUrl and the web client all read that flag later.
     */
    public static void runBridgeTest(Context context) {
    	JavascriptBridgeTest tester = JavascriptBridgeTest.getInstance(context);
    	tester.isBridgeBroken(new BridgeTestListener() {
			
			@Override
			public void testResult(boolean isBridgeBroken) {
				sJSBroken = isBridgeBroken;
			}
		});
    }
    
    /**
     * Setup SharedPreferences to store settings. One call will be necessary before using X-Promo package
     * @param prefs Shared Preferences to be used by X-Promo package
     */
    public static void setupPreferences(SharedPreferences prefs) {
    	sPreferences = prefs;
    }
    
    /**
     * Picks the auth mode from the values present. A zid alone gives AUTH_ZID. A zid plus uid,
     * token and expiry gives AUTH_FB_ZID. Those three without a zid give AUTH_FB_NO_ZID. Anything
     * else leaves the mode unchanged; for example, uid and token with no expiry and no zid keep
     * the mode onCreate set.
     */
    public static void setExtras(Bundle extras) {
    	if(extras != null) {
    		sUid = extras.getString(BUNDLE_UID);
	        sZid = extras.getString(BUNDLE_ZID);
	        sAccessToken = extras.getString(BUNDLE_ACCESS_TOKEN);
	        sExpires = extras.getString(BUNDLE_EXPIRES);
	        sGameId = extras.getString(BUNDLE_GAME_ID);
	        sMasterZid = extras.getString(BUNDLE_MASTER_ZID);
	        // Empty rather than null so onPageFinished writes '' instead of the text null into
	        // window.gMasterZid.
	        if(sMasterZid == null) {
	        	sMasterZid = "";
	        }
	        if(sZid != null) {
	        	AUTH_MODE = AUTH_ZID;
	        	if(sUid != null && sAccessToken != null && sExpires != null) {
	        		AUTH_MODE = AUTH_FB_ZID;
	        	}
	        } else if(sUid != null && sAccessToken != null && sExpires != null) {
	        	AUTH_MODE = AUTH_FB_NO_ZID;
	        }
    	}
    }
    
    public static void setWebView(PromoWebView newView) {
    	sWebView = newView;
    }
    
    public static PromoWebView getWebView() {
    	return sWebView;
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	// Clearing the instance makes bridge calls that need an activity, such as
    	// launchApplication, refuse to act while the screen is hidden.
    	hideLoadingOverlay();
    	mVisible = false;
    	sCurrentInstance = null;
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	mVisible = true;
    	
    	// A page view is reported here only after the page has declared itself loaded; before
    	// that, onPageFinished sends it if the activity is visible.
    	if(sWebView != null && PromoWebView.getLoadState() == PromoWebView.STATE_LOADED) {
    		Log.d(TAG, "CALL gSGS.pageView()!");
    		StringBuilder sb = new StringBuilder();
    		sb.append("javascript: window.android_height=");
    		DisplayMetrics metrics = new DisplayMetrics();
    		getWindowManager().getDefaultDisplay().getMetrics(metrics);
    		int densityDpi = metrics.densityDpi;
    		// Converts pixels to dp with an integer density factor. Example: densityDpi 320 gives
    		// factor 2, and 1080 by 1920 pixels gives dpWidth 540 and dpHeight 960. That is
    		// portrait and not large, so android_height is 2*437=874 and android_width is
    		// 2*318=636.
    		int dpWidth = metrics.widthPixels / (densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    		int dpHeight = metrics.heightPixels / (densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    		
    		// Large Xlarge
    		if(dpWidth >= 960 && dpHeight >= 720){
    			// Large screens of at least 960 by 720 dp get the same frame as portrait; only
    			// smaller landscape screens get the wider, shorter frame.
    			sb.append((densityDpi/DisplayMetrics.DENSITY_DEFAULT)*437); sb.append(";window.android_width=");
    			sb.append((densityDpi/DisplayMetrics.DENSITY_DEFAULT)*318);
    		} else if (dpWidth > dpHeight){ // if orientation is landscape
        		sb.append((densityDpi/DisplayMetrics.DENSITY_DEFAULT)*287); sb.append(";window.android_width=");
    			sb.append((densityDpi/DisplayMetrics.DENSITY_DEFAULT)*488); 
    		} else { // Normal or small
    			sb.append((densityDpi/DisplayMetrics.DENSITY_DEFAULT)*437); sb.append(";window.android_width=");
    			sb.append((densityDpi/DisplayMetrics.DENSITY_DEFAULT)*318);
    		}

    		
    		sb.append("; gSGS.pageView();");
    		
    		sWebView.loadUrl(sb.toString());
    	}
    	// Set after the load check, so the instance becomes current whether or not the page was
    	// ready.
    	sCurrentInstance = this;
    }
    
    /**
     * True only between onResume and onPause of the current instance.
     */
    private static boolean isActivityVisible() {
    	return (sCurrentInstance == null) ? false : sCurrentInstance.mVisible;
    }
    
    public static void addCountListener(XPromoCountListener listener) {
    	if(!sCountListeners.contains(listener)) {
    		sCountListeners.add(listener);
    	}
    	
    }
    
    public static void removeCountListener(XPromoCountListener listener) {
    	if(sCountListeners.contains(listener)) {
    		sCountListeners.remove(listener);
    	}
    	
    }
    
    /**
     * Calls each listener with the parsed count; a listener that throws is logged and skipped, so
     * the rest are still notified.
     */
    private static void notifyCountListners(int newCount) {
    	int total = sCountListeners.size();
    	for(int i = 0; i < total; i++) {
    		try {
    			sCountListeners.get(i).updateCount(newCount);
    		} catch(Throwable t) {
    			Log.w(TAG, "Error notifying listener of count update", t);
    		}
    	}
    }
    
    
    /**
     * Posts to the overlay view so the change runs on its UI thread; does nothing before any
     * instance has been created.
     */
    public static void showLoadingOverlay() {
    	if(sLoadingOverlay != null) {
    		sLoadingOverlay.post(new Runnable() {
				
				@Override
				public void run() {
					sLoadingOverlay.setVisibility(View.VISIBLE);
				}
			});
    	}
    }
    
    public static void hideLoadingOverlay() {
    	if(sLoadingOverlay != null) {
    		sLoadingOverlay.post(new Runnable() {
				
				@Override
				public void run() {
					sLoadingOverlay.setVisibility(View.INVISIBLE);
				}
			});
    	}
    }
    
    /**
     * Override the URL used to call the backend. The value is only changed if setDebugMode(true) has been set!
     * @param newUrl The url of the new apis we should be interacting with
     * @return the URL we are currently interacting with.
     */
    public static String overrideDAPIurl(String newUrl) {
    	// Example: with debug off and newUrl "x", the server stays as it is and its current value
    	// is returned; with debug on but an empty newUrl, the same happens.
    	if(DEBUG_MODE && newUrl != null && !newUrl.equals("")) {
    		DAPI_SERVER_URL = newUrl;
    	} else {
    		newUrl = DAPI_SERVER_URL;
    	}
    	return newUrl;
    }
    
    /**
     * Override the URL used to display promoted games. The value is only changed if setDebugMode(true) has been set!
     * @param newUrl The url of the web page
     * @return the URL we are actually viewing.
     */
    public static String overridePromoUrl(String newUrl) {
    	// When nothing changes, this returns the stored X_PROMO_URL, which is still null if
    	// getPromoUrl has not yet run.
    	if(DEBUG_MODE && newUrl != null && !newUrl.equals("")) {
    		X_PROMO_URL = newUrl;
    	} else {
    		newUrl = X_PROMO_URL;
    	}
    	return newUrl;
    }
    
    /**
     * Resolves the base URL once, then appends the locale and, in broken-bridge mode, the stored
     * values the page would otherwise read through getPreference.
     */
    public static String getPromoUrl() {
    	// Null, empty or the literal text null all mean unset, so the stored URL is tried, then
    	// DEFAULT_PROMO_URL; the result is cached in X_PROMO_URL.
    	if(X_PROMO_URL == null || X_PROMO_URL.equals("") || X_PROMO_URL.equals("null")) {
    		String url = null;
    		if(sPreferences != null) {
    			url = sPreferences.getString(URL_PREF_KEY, null);
    		}
    		
    		if(url == null || url.equals("") || url.equals("null")) {
    			url = DEFAULT_PROMO_URL;
    		}
    		X_PROMO_URL = url;
    	}
    	StringBuilder urlBuilder = new StringBuilder();
    	
    	urlBuilder.append(X_PROMO_URL);
    	
    	if (X_PROMO_URL.contains("?")){
    		urlBuilder.append("&");
    	} else {
    		urlBuilder.append("?");
    	}
    	
    	urlBuilder.append("gLocale="); urlBuilder.append(Locale.getDefault().toString());
    	
    	// With a broken bridge the page cannot call getPreference, so the stored values travel in
    	// the query string, each 0 when absent, and gIsJSBridgeBroken=1 marks the mode. Each
    	// lookup also writes window.gPrefResult into the current view if one exists.
    	if(sJSBroken) {
    		String lViewed = sJSBrokenInterface.getPreference("lastViewed");
    		urlBuilder.append("&gLastViewed=");
    		urlBuilder.append(((lViewed == null) ? "0" : lViewed));
    		
    		String version = sJSBrokenInterface.getPreference("sgs_ver");
    		urlBuilder.append("&gSGSVersion=");
    		urlBuilder.append(((version == null) ? "0" : version));
    		
    		urlBuilder.append("&gIsAmazonMarket=");
    		urlBuilder.append((sJSBrokenInterface.isAmazonMarket() ? "1" : "0"));
    		
    		urlBuilder.append("&gIsJSBridgeBroken=1");
    		
    		String modTime = sJSBrokenInterface.getPreference("prevModifyTime");
    		urlBuilder.append("&gPrevModifyTime=");
    		urlBuilder.append(((modTime == null) ? "0" : modTime));

    		String viewTime = sJSBrokenInterface.getPreference("prevViewedModifyTime");
    		urlBuilder.append("&gPrevViewedModifyTime=");
    		urlBuilder.append(((viewTime == null) ? "0" : viewTime));
    		
    		String viewed = sJSBrokenInterface.getPreference("sgs_xpromo_viewed");
    		urlBuilder.append("&gSgs_xpromo_viewed=");
    		urlBuilder.append(((viewed == null) ? "0" : viewed));
    	}
    	
    	Log.i(TAG, "PromoUrl: " + urlBuilder.toString());
    	return urlBuilder.toString();
    }
    
    /**
     * Null or empty keys return null without touching the store; any other key needs sPreferences
     * to be set already, by onCreate or setupPreferences.
     */
    public static String readPreference(String key) {
    	if(key == null || key.length() < 1) {
    		return null;
    	}
    	
    	return sPreferences.getString(key, null);
    }
    
    /**
     * Uses commit, so the write is synchronous and the result reports whether it reached storage;
     * a null key returns false.
     */
    public static boolean writePreference(String key, String value) {
    	if(key == null || key.length() < 0) {
    		return false;
    	}
    	return sPreferences.edit().putString(key, value).commit();
    }
    
    /**
     * Outside debug mode the argument is ignored and the current id is returned; in debug mode the
     * argument replaces the id, even when it is null.
     */
    public static String setDeviceId(String deviceId) {
    	if(!DEBUG_MODE) {
    		deviceId = ANDROID_DEVICE_ID; 
    	} else {
    		ANDROID_DEVICE_ID = deviceId;
    	}
    	return deviceId;
    }
    
    public static boolean setDebugMode(boolean onOff) {
    	Log.i(TAG,"Debug mode set: "+onOff);
    	DEBUG_MODE = (onOff == true) ? true : false;
    	return DEBUG_MODE;
    }
    
    public static boolean getDebugMode() {
    	return DEBUG_MODE;
    }
    
    /**
     * Returns false when the package has no launch intent, for example when it is not installed,
     * so launchApplication moves on to the next package.
     */
    private boolean openApplication(String packageName) {
    	if(packageName != null && packageName.length() < 1) {
    	}
    	boolean success = true;
    	
    	PackageManager manager = getPackageManager();
    	Intent appIntent = manager.getLaunchIntentForPackage(packageName);
    	if(appIntent != null) {
    		getApplicationContext().startActivity(appIntent);
    	} else {
    		success = false;
    	}
    	
    	return success;
    }
    
    /**
     * Ignores null and strings of three characters or fewer. The new-task flag is needed because
     * the intent starts from the application context rather than the activity, and launch failures
     * are logged instead of thrown.
     */
    private void openUrl(String url) {
    	if(url != null && url.length() > 3) {
    		try {
	    		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	    		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    		getApplicationContext().startActivity(intent);
    		} catch(Throwable t) {
    			Log.e(TAG, "Error launching URL", t);
    		}
    	}
    }
    /**
     * Persists the URL so later sessions start from it, then reloads the shared view. Example:
     * updateUrl("") stores an empty string, which getPromoUrl treats as unset, so
     * DEFAULT_PROMO_URL is loaded.
     */
    public static void updateUrl(String url) {
    	if(sPreferences != null) {
        	sPreferences.edit().putString(URL_PREF_KEY, url).commit();
    	}
    	X_PROMO_URL = url;
    	final PromoWebView view = sWebView;
    	if(view != null) {
    		// Posting moves the reload onto the view's thread, since bridge calls arrive on
    		// another thread. Resetting to loading makes onCreate and onResume wait until the page
    		// reports loaded again.
    		view.post(new Runnable() {
    			@Override
    			public void run() {
    				view.loadUrl(getPromoUrl());
    				PromoWebView.setLoadState(PromoWebView.STATE_LOADING);
    			}
    		});
    	}
    }
    
    /**
     * JavaScript interface exposed to the page as SGS_PACKAGE_NAME, or invoked
     * through bridge-fix URLs when the JavaScript bridge is broken.
     * From API 17 the page reaches only the methods marked @JavascriptInterface.
     *
     */
    public static final class ZJavaScriptInterface {
    	
    	@JavascriptInterface
    	public boolean isBridgeBroken() {
    		return false;
    	}
        /**
         * Close the current window.
         */
        @JavascriptInterface
        public void close(){
        	Log.i(TAG, "Close window!");
        	sCurrentInstance.finish();
        }
        
        /**
         * Stores a new promo location and reloads the page from it.
         * 
         * @param collectorUrl The new URL the promo activity will use in the future to source its content.
         */
        @JavascriptInterface
        public void updateStoredUrl(String collectorUrl){
        	updateUrl(collectorUrl);
        }
        
        /**
         * Launch the first installed application from the "packages" list, otherwise open the "marketUrl".
         * @param infoJSON - JSON object holding the "packages" array and the "marketUrl"
         */
        @JavascriptInterface
        public void launchApplication(String infoJSON){
        	// Launching needs a foreground instance for its package manager and context; calls
        	// while the screen is hidden are logged and dropped.
        	if(sCurrentInstance == null) {
        		Log.e(TAG, "Attempt to launch application without displaying page to user!");
				return;
        	}
        	

        	XPromoActivity.showLoadingOverlay();
        	Log.i(TAG, "Launch app string: " + infoJSON);
        	// Two characters is the shortest JSON object, {}. Packages are tried in array order
        	// and the first that launches ends the call; if none launches, or the list is missing
        	// or empty, marketUrl is opened. Example: with packages ["a","b"] and only b
        	// installed, b is launched.
        	if(infoJSON != null && infoJSON.length() >= 2) {
        		JSONObject jsonObj = null;
        		
        		try {
        			jsonObj = new JSONObject(infoJSON);
        		}catch (JSONException exception) {
        			Log.e(TAG, "Error parsing JSON Object from server", exception);
        		}
        		
        		if(jsonObj != null) {
        			JSONArray packageList = null;
        			try {
        				packageList = jsonObj.getJSONArray("packages");
        			} catch(JSONException e) {
        				Log.e(TAG, "Error parsing JSON Array packages", e);
        			}
        			if(packageList != null && packageList.length() > 0) {
        				for(int idx = 0; idx < packageList.length(); idx++) {
        					try {
        						if(sCurrentInstance.openApplication(packageList.getString(idx))) {
        							return;
        						}
        					}catch(JSONException exception) {
        						Log.e(TAG, "Error retrieving string package name from packages array", exception);
        					}
        				}
        				
        			}

    				try {
						sCurrentInstance.openUrl(jsonObj.getString("marketUrl"));
					} catch (JSONException e) {
						Log.e(TAG, "Error retrieving market url from json object", e);
					}
        		}
        	}
        }
        
        @JavascriptInterface
        public void showLoading() {
        	showLoadingOverlay();
        }
        
        @JavascriptInterface
        public void hideLoading() {
        	hideLoadingOverlay();
        }
        
        @JavascriptInterface
        public boolean isAmazonMarket() {
        	// Reports true when no activity resolves a market: search intent; with no foreground
        	// instance it answers false.
        	boolean amazonMarket = false;
        	if(sCurrentInstance != null) {
	        	Intent intent = new Intent();
	        	intent.setAction(Intent.ACTION_VIEW);
	        	intent.setData(Uri.parse("market://search?q=foo"));
	        	PackageManager manager = sCurrentInstance.getPackageManager();
	        	List<ResolveInfo> results = manager.queryIntentActivities(intent, 0);
	        	
	        	amazonMarket = (results.size() <= 0);
        	}
        	return amazonMarket;
        }
        
        /**
    	 * Returns a stored preference value, also pushing it to the page when the bridge is broken.
    	 * 
    	 * @param key the name of the variable from the preference to be returned
    	 * @return The stored value, or null.
    	 */
    	@JavascriptInterface
    	public String getPreference(final String key){
    		// In broken-bridge mode the return value cannot reach the page, so it is also written
    		// to window.gPrefResult. JSONObject.quote makes it a JavaScript string literal, and a
    		// missing value becomes null.
    		String result = XPromoActivity.readPreference(key);
    		Log.i(TAG, "Get Pref called: " + key + " Value: " + result);
    		if(sJSBroken && sWebView != null) {
    			sWebView.loadUrl("javascript: window.gPrefResult=" + ((result == null) ? "null" : JSONObject.quote(result)));
    		}
    		return result;
    	}

        /**
    	 * Sets the value of the preference list. 
    	 * 
    	 * @param key the name of the variable to be set
    	 * @param value The stringed value to be assigned to the variable
    	 */
    	@JavascriptInterface
    	public void setPreference(final String key, final String value){
    		Log.i(TAG, "Write pref: " + value + " to key: " + key);
    		// The write's success flag is dropped, so the page gets no result.
    		XPromoActivity.writePreference(key, value);
    	}
    	
    	/**
    	 * Opens the specified URL.
    	 * 
    	 * @param url the URL to be opened
    	 */
    	@JavascriptInterface
    	public void openURL(final String url){
    		sCurrentInstance.openUrl(url);
    	}
    	
    	/**
    	 * Used to update promo button count
    	 */
    	@JavascriptInterface
    	public void updateCount(final String count) {
    		Log.i(TAG, "Update Button Count: " + count);
    		// Null or empty input becomes 0, and text that fails to parse is logged and also
    		// reported as 0. Example: "7" notifies 7, and "abc" notifies 0.
    		String parseCount = (count == null || count.equals("")) ? "0" : count;
    		
    		int iCount = 0;
    		try {
    			iCount = Integer.parseInt(parseCount);
    		} catch(Throwable t) {
    			Log.e(TAG, "Error parsing count", t);
    		}
    		XPromoActivity.notifyCountListners(iCount);
    	}
    	
    	/**
    	 * Used to update web page load State
    	 */
    	@JavascriptInterface
    	public void pageLoadState(final String state) {
    		// Parses like updateCount, and setLoadState then accepts only 0 and 5. Example: "5"
    		// marks the page loaded, "3" is ignored, and "x" becomes 0 and marks it loading.
    		String parseState = (state == null || state.equals("")) ? "0" : state;
    		int iState = 0;
    		try {
    			iState = Integer.parseInt(parseState);
    		} catch(Throwable t) {
    			Log.e(TAG, "Error parsing pageLoadState", t);
    		}
    		Log.i(TAG, "Set page state: " + iState);
    		PromoWebView.setLoadState(iState);
    	}
    }
    
    /**
     * Handles JavaScript alerts without a dialog: the message is logged, shown as a toast in debug
     * mode and confirmed at once so the script goes on, and returning true tells the WebView the
     * alert was handled.
     */
    public static final class MyChromeClient extends WebChromeClient {
    	Context mContext = null;
    	
    	MyChromeClient(Context context) {
    		mContext = context.getApplicationContext();
    	}
    	
    	@Override
    	public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
    		Log.d(TAG, "JS Alert: " + message);
    		
    		
    		if(DEBUG_MODE) {
    			Toast.makeText(mContext, "JavaScript Alert: " + message, Toast.LENGTH_LONG).show();
    		}
			result.confirm();
    		
    		return true;
    	}
    }
    
    /**
     * Routes navigation, reports load errors, and after each promo page load injects the identity
     * and configuration globals; in broken-bridge mode it also runs page calls carried in
     * navigations.
     */
    public static final class MyWebClient extends WebViewClient {
    	private static final int METHOD_CLOSE = 0;
    	private static final int METHOD_UPDATEURL = 1;
    	private static final int METHOD_LAUNCHAPP = 2;
    	private static final int METHOD_SHOWLOADING = 3;
    	private static final int METHOD_HIDELOADING = 4;
    	private static final int METHOD_ISAMZMARKET = 5;
    	private static final int METHOD_GETPREF = 6;
    	private static final int METHOD_SETPREF = 7;
    	private static final int METHOD_OPENURL = 8;
    	private static final int METHOD_UPCOUNT = 9;
    	private static final int METHOD_PAGESTATE = 10;
    	/**
    	 * Table from method name to code, rebuilt by setupBridgeWorkaround on each promo page load
    	 * in broken-bridge mode; invokeMethod looks names up here.
    	 */
    	private static HashMap<String, Integer> sMethodMap = null;
    	Context mContext = null;
    	
    	MyWebClient(Context context) {
    		mContext = context.getApplicationContext();
    	}
    
    	
    	private void invokeMethod(String url) {
    		Log.d(TAG, "invoke Method: " + url);
    		StringTokenizer tk = new StringTokenizer(url, ":");
    		tk.nextToken(); tk.nextToken(); // Kill the : and / garbage we don't need it.
    		String methodName = tk.nextToken();
    		ArrayList<String> params = new ArrayList<String>();
    		while(tk.hasMoreElements()) {
    			params.add(tk.nextToken());
    		}
    		
    		if(sMethodMap.containsKey(methodName)) {
	    		switch(sMethodMap.get(methodName)) {
    				// Methods with no arguments, invoked by reflection on the interface kept for
    				// broken-bridge mode; any return value, such as the market check's, is
    				// discarded.
    				case METHOD_CLOSE:
    				case METHOD_HIDELOADING:
    				case METHOD_SHOWLOADING:
    				case METHOD_ISAMZMARKET:
    					try {
    						Method m = ZJavaScriptInterface.class.getMethod(methodName);
    						m.invoke(sJSBrokenInterface);
    					} catch(Throwable t) {
    						Log.e(TAG, "Error invoking method " + methodName, t);
    					}
    					break;
    				// These two take percent-encoded UTF-8 text, which is decoded first before
    				// falling through to the one-argument call below.
    				case METHOD_UPDATEURL:
    				case METHOD_LAUNCHAPP:
	    				// Escaped so fix it
	    				try {
	    					params.set(0, URLDecoder.decode(params.get(0), "UTF-8"));
	    				} catch(UnsupportedEncodingException exception) {
	    					Log.e(TAG, "Error unescaping parameter string", exception);
	    				}
	    			case METHOD_PAGESTATE:
	    			case METHOD_UPCOUNT:
	    			case METHOD_GETPREF:
	    			case METHOD_OPENURL:
	    				try {
	    					Method m = ZJavaScriptInterface.class.getMethod(methodName, String.class);
	    					m.invoke(sJSBrokenInterface, params.get(0));
	    				} catch(Throwable t) {
	    					Log.e(TAG, "Error invoking method " + methodName, t);
	    				}
	    				break;
	    			// Two arguments: the key first, then the value.
	    			case METHOD_SETPREF:
	    				try {
	    					Method m = ZJavaScriptInterface.class.getMethod(methodName, String.class, String.class);
	    					m.invoke(sJSBrokenInterface, params.get(0), params.get(1));
	    				} catch(Throwable t) {
	    					Log.e(TAG, "Error invoking method " + methodName, t);
	    				}
	    			default:
    				break;
	    		}
    		} else {
    			Log.e(TAG, "Undefined method: " + methodName);
    		}
    		// Every call, known or not, ends by telling the page through gSGS.advanceQueue which
    		// method was handled.
    		StringBuilder result = new StringBuilder();
    		
    		result.append("javascript: window.gSGS.advanceQueue('");
    		result.append(methodName); result.append("');");
    		if(sWebView != null) {
    			sWebView.loadUrl(result.toString());
    		}
    		Log.i(TAG,"notify function complete: " + result.toString());
    	}
    	
    	@Override
    	public boolean shouldOverrideUrlLoading(WebView view, String url) {
    		if(sJSBroken && url.contains(sJsBFixUrlId)) {
    			invokeMethod(url);
    		} else if(isPromoHost(url)) {
    			view.loadUrl(url);
    		} else {
    			try {
    				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    				mContext.startActivity(intent);
    			} catch(Throwable t) {
    				Log.e(TAG, "Error launching URL", t);
    			}
    		}
    		return true;
    	}
    	
    	private static boolean isPromoHost(String url) {
    		String host = (url == null) ? null : Uri.parse(url).getHost();
    		return X_PROMO_URL != null && host != null && host.equalsIgnoreCase(Uri.parse(X_PROMO_URL).getHost());
    	}
    	
    	@Override
    	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    		if(DEBUG_MODE) {
    			Toast.makeText(mContext, "Page Error: " + description, Toast.LENGTH_LONG).show();
    		}
    		// Only these connection-type errors alert the user, and only while an instance is
    		// visible; the dialog cannot be cancelled, and its one button finishes the activity.
    		// Other codes are only logged.
    		switch(errorCode) {
    			case WebViewClient.ERROR_HOST_LOOKUP:
    			case WebViewClient.ERROR_BAD_URL:
    			case WebViewClient.ERROR_CONNECT:
    			case WebViewClient.ERROR_TIMEOUT:
    			case WebViewClient.ERROR_AUTHENTICATION:
    			case WebViewClient.ERROR_UNKNOWN:
    				if(isActivityVisible()) {
	    				final AlertDialog.Builder builder = new AlertDialog.Builder(sCurrentInstance);
	    				builder.setTitle(R.string.no_connection_title);
	    				builder.setMessage(R.string.no_connection_message);
	    				builder.setCancelable(false);
	    				builder.setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								try {
									sCurrentInstance.finish();
								} catch(Throwable t) {
									Log.e(TAG, "Error closing x-promo window", t);
								}
								
							}
						});
	    				// Queued on the view's UI thread, where the dialog is then built and
	    				// shown.
	    				view.post(new Runnable() {
							
							@Override
							public void run() {
								builder.show();
								
							}
						});
    				}
    				break;
    			default:
    				break;
    		}
    		
    		Log.e(TAG, "Web View Error: ("+errorCode+") " + description);
    	}
    		
    	/**
    	 * Called before any bridge-fix navigation on the page can be handled, because invokeMethod
    	 * reads the table it builds.
    	 */
    	private void setupBridgeWorkaround(WebView view) {
    		sMethodMap = new HashMap<String, Integer>();
    		sMethodMap.put("close", METHOD_CLOSE);
    		sMethodMap.put("updateStoredUrl", METHOD_UPDATEURL);
    		sMethodMap.put("launchApplication", METHOD_LAUNCHAPP);
    		sMethodMap.put("showLoading", METHOD_SHOWLOADING);
    		sMethodMap.put("hideLoading", METHOD_HIDELOADING);
    		sMethodMap.put("isAmazonMarket", METHOD_ISAMZMARKET);
    		sMethodMap.put("getPreference", METHOD_GETPREF);
    		sMethodMap.put("setPreference", METHOD_SETPREF);
    		sMethodMap.put("openURL", METHOD_OPENURL);
    		sMethodMap.put("updateCount", METHOD_UPCOUNT);
    		sMethodMap.put("pageLoadState", METHOD_PAGESTATE);
    	}
    	
    	@Override
    	public void onPageFinished(WebView view, String url) {
    		Log.d(TAG,"Page load complete, push JS details");
    		// Pages from other hosts get no injected globals and no state change.
    		if(!isPromoHost(url)) {
    			return;
    		}
    		if(sJSBroken) {
    			setupBridgeWorkaround(view);
    		}

    		StringBuilder sb = new StringBuilder();
    		sb.append("javascript:");
    		// A zid with uid, token and expiry falls through to add those three after the zid
    		// values, while the no-zid case adds only the three. Example: AUTH_FB_ZID emits gZid,
    		// gMasterZid, gUid, gAccessToken and gExpires.
    		switch(AUTH_MODE) {
    			default:
    			case AUTH_NONE:
    					break;
    			case AUTH_FB_ZID:
    				sb.append("window.gZid='"); sb.append(sZid); sb.append("'; ");
    				sb.append("window.gMasterZid='"); sb.append(sMasterZid); sb.append("'; ");
    			case AUTH_FB_NO_ZID:
    				sb.append("window.gUid='"); sb.append(sUid); sb.append("'; ");
    				sb.append("window.gAccessToken='"); sb.append(sAccessToken); sb.append("'; ");
    				sb.append("window.gExpires='"); sb.append(sExpires); sb.append("'; ");
    				break;
    			case AUTH_ZID:
    				sb.append("window.gZid='"); sb.append(sZid); sb.append("'; ");
    				sb.append("window.gMasterZid='"); sb.append(sMasterZid); sb.append("'; ");
    				break;
    		}
    		// These globals are pushed in every mode, followed by a call to setUpDAPI, which the
    		// loaded page has to define.
    		sb.append("window.gDapiServer='"); sb.append(DAPI_SERVER_URL); sb.append("'; ");
    		sb.append("window.gGameId='"); sb.append(sGameId); sb.append("'; ");
    		sb.append("window.gDeviceId='"); sb.append(ANDROID_DEVICE_ID); sb.append("'; ");
    		sb.append("window.gLocale='"); sb.append(Locale.getDefault().toString()); sb.append("'; ");
    		sb.append("window.gAuthContext='"); sb.append(getAuthContextString(AUTH_MODE)); sb.append("'; ");
    		sb.append("setUpDAPI();");

    		// Notify only if the activity is visible.
    		if(sCurrentInstance != null && sCurrentInstance.mVisible) {
    			sb.append("gSGS.pageView();");
    		}
    		// The access token is masked in the log output
    		Log.i(TAG, "push details: " + ((sAccessToken == null || sAccessToken.length() == 0) ? sb.toString() : sb.toString().replace(sAccessToken, "***")));
    		view.loadUrl(sb.toString());
    		// Marks the page loading again; only the page's own pageLoadState call moves it to
    		// loaded, which onResume and onCreate check.
    		PromoWebView.setLoadState(PromoWebView.STATE_LOADING);
    	}
    }
    
    /**
     * Unknown modes map to AuthNone, matching the default branch in onPageFinished.
     */
    public static String getAuthContextString(int authMode) {
    	String ret;
    	switch(authMode) {
    		case AUTH_ZID:
    			ret = "AuthIdentified";
    			break;
    		case AUTH_FB_NO_ZID:
    			ret = "AuthFacebookNoZid";
    			break;
    		case AUTH_FB_ZID:
    			ret = "AuthFacebook";
    			break;
    		case AUTH_NONE:
    		default:
    			ret = "AuthNone";
    			break;
    	}
    	
    	return ret;
    }
    
    /**
     * The load state is static, so it tracks the one shared view rather than each instance.
     */
    public static class PromoWebView extends WebView {
    	static final int STATE_LOADING = 0;
    	static final int STATE_LOADED = 5;
    	
    	private static int sLoadState = STATE_LOADING;
    	
    	public PromoWebView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
      }
      public PromoWebView(Context context, AttributeSet attrs) {
            super(context, attrs);
      }
      public PromoWebView(Context context) {
          super(context);
      }
      
      
      /**
       * Accepts only STATE_LOADING (0) and STATE_LOADED (5); any other value is logged and leaves
       * the state unchanged.
       */
      public static void setLoadState(int loadState) {
    	  if(loadState != STATE_LOADED && loadState != STATE_LOADING) {
    		  Log.d(TAG,"Invalid state sent to setLoadState in PromoWebView, ignoring state change");
    	  } else {
    		  sLoadState = loadState;
    	  }
      }
      
      public static int getLoadState() {
    	  return sLoadState;
      }
    }
   
}
