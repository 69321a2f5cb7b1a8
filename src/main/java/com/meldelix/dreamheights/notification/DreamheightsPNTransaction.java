package com.meldelix.dreamheights.notification;

import android.util.Log;

import com.meldelix.mobile.transport.ZMPushNotificationTransaction;
import com.meldelix.mobile.transport.ZMTransaction;
import com.meldelix.mobile.transport.ZMTransactionListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds calls to the push notification server controller; each setup method sets the function
 * name and adds its parameters.
 */
public class DreamheightsPNTransaction extends ZMTransaction {
    /**
     * The log tag uses the transport library's push transaction class name.
     */
    private final static String TAG = ZMPushNotificationTransaction.class.getSimpleName();
    
    ////////////////////////////////
    //    Transaction Parameters    
    ////////////////////////////////
    
    public final static String KEY_DEVICE_TOKEN = "deviceToken";
    public final static String KEY_PUSH_NOTIFICATION_SETTING_TYPE = "pushNotificationType";
    public final static String KEY_PUSH_NOTIFICATION_SETTING_VALUE = "value";
    public final static String KEY_PUSH_NOTIFICATION_INFO = "pushNotificationInfo";
    
    private static final String CONTROLLER_NAME = "TowerPushNotificationController";
    
    public DreamheightsPNTransaction(JSONObject parameters) {
        super(parameters, CONTROLLER_NAME);
    }
    public DreamheightsPNTransaction(JSONObject parameters, String controllerName) {
        super(parameters, controllerName);
    }
    
    public DreamheightsPNTransaction(JSONObject parameters, ZMTransactionListener listener) {
        super(parameters, listener, CONTROLLER_NAME);
    }
    public DreamheightsPNTransaction(JSONObject parameters, ZMTransactionListener listener, String controllerName) {
        super(parameters, listener, controllerName);
    }    
    
    /**
     * Sets up the addDeviceToken call with the given device token.
     * @param pDeviceToken
     */
    public void addDeviceToken(String pDeviceToken) {
        _functionName = "addDeviceToken";
        
        try {
            // The put failure is only logged, so the call is still set up without a token.
            _parameters.put(KEY_DEVICE_TOKEN, pDeviceToken);
        } catch (JSONException e) {
            Log.e(TAG, "Bad device token data for json", e);
        }        
    }
    
    /**
     * Sets up the setPushNotificationValue call for a single push notification setting.
     * @param category -- Push notification type
     * @param value -- Push notification value, sent as 1 or 0
     */
    public void setSinglePnSetting(String category, boolean value) {
        _functionName = "setPushNotificationValue";
        
        try 
        {
            _parameters.put(KEY_PUSH_NOTIFICATION_SETTING_TYPE, category);
            // The server receives 1 or 0, not a JSON boolean.
            _parameters.put(KEY_PUSH_NOTIFICATION_SETTING_VALUE, (value) ? 1 : 0);
        } 
        catch (JSONException e) 
        {
            Log.e(TAG, "Bad push notification setting for json", e);
        }        
    }

    /**
     * Sets up the setPushNotificationValue call with a set of push notification settings.
     * @param settings -- Push notification settings
     */
    public void setPnSettings(JSONObject settings) {
        _functionName = "setPushNotificationValue";
        
        try {
            // The whole settings object goes under the type key, not the value key, unlike the
            // single-setting call.
            _parameters.put(KEY_PUSH_NOTIFICATION_SETTING_TYPE, settings);
        } catch (JSONException e) {
            Log.e(TAG, "Bad push notification setting for json: " + settings.toString(), e);
        }        
    }
    
    /**
     * Sets up the receivedPushNotificationInfo call, used to send back information
     * about received push notifications.
    *
    *@param dictionary The payload of the push notification
    **/
    public void receivedPushNotificationInfo(JSONObject dictionary)
    {
        _functionName = "receivedPushNotificationInfo";
        
        try {
            _parameters.put(KEY_PUSH_NOTIFICATION_INFO, dictionary);
        } catch (JSONException e) {
            Log.e(TAG, "Bad received push notification info for json", e);
        }        
        
    }
}
