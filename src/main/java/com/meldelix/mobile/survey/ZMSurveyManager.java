/*
 * Decides when a survey page may be shown. initializeSurveys stores the URL and load time, and the
 * host then reports touches and deactivation. needToShowSurveyNow needs enough time since load and
 * enough idle time since the latest activity. setSurveyShown(true) disables the survey until it is
 * initialized again, while false restarts the idle wait. All times are whole seconds since the
 * epoch, cast to int.
 */
package com.meldelix.mobile.survey;

import android.util.Log;

import com.meldelix.mobile.config.BaseConfig;

import org.json.JSONObject;

public class ZMSurveyManager {
	
	public String _surveyUrl;
	public boolean _canShowSurvey;
	public int _surveyLoadTimeSeconds;
	public int _lastTouchTimeSeconds;
	public int _loadDelayBeforeSurveySeconds;
	public int _idleDelayBeforeSurveySeconds;
	public int _deactivationTimeSeconds;
	
	private static final String TAG = ZMSurveyManager.class.getSimpleName();
	
	/**
	 * The delays are always overwritten; with a null jsonObject the URL, load time and flag keep
	 * their previous values.
	 */
	public void initializeSurveys(JSONObject jsonObject, int loadDelay, int idleDelay) {
        // always initialize the delay values
        _loadDelayBeforeSurveySeconds = loadDelay;
        _idleDelayBeforeSurveySeconds = idleDelay;
		
		if (jsonObject != null) {
        	_surveyUrl = jsonObject.optString("zsurvey");
        	_surveyLoadTimeSeconds = (int)(System.currentTimeMillis() / 1000L);
        	// optString returns an empty string for a missing "zsurvey" key, so the survey stays
        	// disabled in that case.
        	_canShowSurvey = (_surveyUrl != null && _surveyUrl.length() > 0);
        }
		
		if (BaseConfig.DEBUG_LOGGING) {
			Log.d(TAG, "survey manager initialized (url = " + _surveyUrl + ")");
		}
    }
	
	public void updateLastTouchTime() {
        _lastTouchTimeSeconds = (int)(System.currentTimeMillis() / 1000L);
    }
	
	public void updateDeactivationTime() {
        _deactivationTimeSeconds = (int)(System.currentTimeMillis() / 1000L);
    }
	
	/**
	 * Example: load at 1000, load delay 60, idle delay 30, last touch 1050. At 1085 the load delta
	 * is 85 and the idle delta 35, so it returns true; at 1075 the idle delta is only 25. Both
	 * comparisons are strict, so an exactly equal delta is not enough.
	 */
	public boolean needToShowSurveyNow() {
        boolean show = false;
        
        if (_canShowSurvey) {
            int currentTime = (int)(System.currentTimeMillis() / 1000L);
            int deltaFromLoad = currentTime - _surveyLoadTimeSeconds;
            
            // find the greater one: _lastTouchTime or _deactivationTime
            int latestActivityTime = _lastTouchTimeSeconds;
            // Zero means deactivation was never recorded.
            if (_deactivationTimeSeconds > 0 && _deactivationTimeSeconds > latestActivityTime) {
                latestActivityTime = _deactivationTimeSeconds;
            }
            
            // make sure that the latest activity time is not before the survey was loaded
            if (_surveyLoadTimeSeconds > latestActivityTime) {
                latestActivityTime = _surveyLoadTimeSeconds;
            }
            
            int deltaFromActivity = currentTime - latestActivityTime;
            show = (deltaFromLoad > _loadDelayBeforeSurveySeconds) && (deltaFromActivity > _idleDelayBeforeSurveySeconds);
        }
        
        return show;
    }
	
	/**
	 * On false, resetting the touch time means a full idle delay must pass again before the next
	 * attempt.
	 */
	public void setSurveyShown(boolean shown) {
        
		if (shown) {
            // survey was successfully shown to user
            _canShowSurvey = false;
            
            if (BaseConfig.DEBUG_LOGGING) {
            	Log.d(TAG, "survey shown to user");
            }
        } else {
            // survey was dismissed for some reason, try again later
            updateLastTouchTime();
            
            if (BaseConfig.DEBUG_LOGGING) {
            	Log.d(TAG, "survey could not be shown to user - will try again later");
            }
        }
    }
}
