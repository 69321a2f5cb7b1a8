/*
 * Reads both extras once at construction; the message stays a string, the data becomes a parsed
 * JSON object or null.
 */
package com.meldelix.mobile.notification;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A push message as delivered in the intent extras: the text under "message" and the game's
 * data as a JSON object string under "data".
 */
public class ZMPushNotification {

    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_DATA = "data";

    private String mMessage;
    private JSONObject mAppData;

    /**
     * @throws JSONException when the data is not a JSON object
     */
    public ZMPushNotification(Bundle extras) throws JSONException {
        // A missing extra gives null, as Bundle.getString does for absent keys.
        mMessage = extras.getString(EXTRA_MESSAGE);
        String data = extras.getString(EXTRA_DATA);
        // Only a present value is parsed; malformed data makes the constructor throw instead of
        // building a half-filled object.
        mAppData = (data != null) ? new JSONObject(data) : null;
    }

    public String getMessage() {
        return mMessage;
    }

    /**
     * @return the game's data, or null when the message carried none
     */
    public JSONObject getAppData() {
        return mAppData;
    }
}
