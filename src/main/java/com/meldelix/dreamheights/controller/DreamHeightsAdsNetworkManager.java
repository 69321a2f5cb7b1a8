/*
 * Reads the "adNetworks" section of a session JSON response and reports an app install to the
 * TapJoy and W3i SDKs for each network enabled for Android. A lazily created singleton keeps the
 * base context of the running activity. It can only be created once DreamheightsActivity has an
 * instance. sendInstallNotificationsToAdNetworks stores the section in a field, then hands each
 * network's sub-object to its notify method. Each notify method checks the app ID, and for TapJoy
 * also the secret key, before calling the SDK, and logs rather than throws when a step inside its
 * try block fails.
 */
package com.meldelix.dreamheights.controller;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.tapjoy.TapjoyConnect;
import com.w3i.advertiser.W3iConnect;
import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.toybox.analytics.AnalyticsDetailer;

import org.apache.http.HttpRequest;
import org.json.JSONObject;

public class DreamHeightsAdsNetworkManager 
{
    public static String TAG = DreamHeightsAdsNetworkManager.class.toString();
    public final static String JSON_KEY_AD_NETWORK = "adNetworks";
    public final static String JSON_KEY_FLURRY      = "Flurry";    
    public final static String JSON_KEY_TAPJOY      = "TapJoy";
    public final static String JSON_KEY_W3I      = "W3i";
    
  //Singleton stuff
    private DreamHeightsAdsNetworkManager(Context context)
    {
        _context = context;
    }
    
    public static DreamHeightsAdsNetworkManager getInstance() 
    {
        // Returns null while DreamheightsActivity has no instance, so callers must handle null
        // until the activity exists.
        if(sInstance == null && DreamheightsActivity.getInstance() != null)
        {
            sInstance = new DreamHeightsAdsNetworkManager(DreamheightsActivity.getInstance().getBaseContext());
        }
        return sInstance;
    }
    
    private static DreamHeightsAdsNetworkManager sInstance = null;
    
    private Context         _context;
    private JSONObject      _adsNetworks;
    
    public void sendInstallNotificationsToAdNetworks(final JSONObject sessionObj)
    {
        final JSONObject respObj = sessionObj;
        if(respObj == null)
        {
            Log.e(TAG, "Null session json object received.");
            return;
        }
        
        // optJSONObject gives null when the key is missing or is not an object; the field is
        // overwritten on every call, including with null.
        _adsNetworks = respObj.optJSONObject(JSON_KEY_AD_NETWORK);
        
        if (_adsNetworks == null)
        {
            Log.e(TAG, "Null adnetwork json object received.");
            return;
        }
        
        // TapJoy is notified before W3i; a network whose sub-object is absent is skipped inside
        // its notify method.
        notifyTapJoy(_adsNetworks.optJSONObject(JSON_KEY_TAPJOY));
        notifyW3iConnect(_adsNetworks.optJSONObject(JSON_KEY_W3I));
    }
    
   
    
    private void notifyW3iConnect(JSONObject w3iJsonObject)
    {
        // optBoolean yields false when "androidEnabled" is missing or not a boolean, so a network
        // must be switched on explicitly.
        if(w3iJsonObject == null || !w3iJsonObject.optBoolean("androidEnabled"))
        {
            return;
        }
        
        try
        {
            String appIdStr  = w3iJsonObject.optString("androidAppID", null);
            if(TextUtils.isEmpty(appIdStr))
            {
                Log.e(TAG, "Empty androidAppID for w3i");
            }else
            {
                // The ID must be numeric; a value such as "12a" makes valueOf throw, which the
                // catch below logs.
                int appId = Integer.valueOf(appIdStr);
                // W3i receives the activity instance itself, while TapJoy receives the stored base
                // context.
                W3iConnect w3iConnect = new W3iConnect(DreamheightsActivity.getInstance(), false);
                w3iConnect.appWasRun(appId);
            }
        }catch(Exception e)
        {
            Log.e(TAG, "Failed to notify ad network install for w3i", e);
        }
    }
    
    private void notifyTapJoy(JSONObject tapJoyJsonObject)
    {
        if(tapJoyJsonObject == null || !tapJoyJsonObject.optBoolean("androidEnabled"))
        {
            return;
        }
        
        try
        {
            String appIdStr  = tapJoyJsonObject.optString("androidAppID", null);
            if(TextUtils.isEmpty(appIdStr))
            {
                Log.e(TAG, "Empty androidAppID for TapJoy");
            }else
            {
                String secretKeyStr = tapJoyJsonObject.optString("androidSecretKey", null);
                if(TextUtils.isEmpty(secretKeyStr))
                {
                    Log.e(TAG, "Empty androidSecretKey for TapJoy");                
                }else
                {
                    // Reached only when both the app ID and the secret key are non-empty.
                    TapjoyConnect.requestTapjoyConnect(_context, appIdStr, secretKeyStr);
                }
            }
        }catch(Exception e)
        {
            Log.e(TAG, "Failed to notify ad network install for tap joy", e);
        }
    }
    
    public static class DreamHeightsAnalyticsDetailer implements AnalyticsDetailer
    {
        /**
         * Adds no headers, so requests pass through unchanged.
         */
        public void addCustomHeaders(HttpRequest req)
        {
        }
                
        public DreamHeightsAnalyticsDetailer()
        {
        
        }
    }

}
