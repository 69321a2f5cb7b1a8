/*
 * A stats transaction whose parameters are stored by name but sent by position. getParameters
 * reads the key and default arrays for mStatsFunctionName and lists each key's value in array
 * order. It wraps that list as {"stats":[{"statfunction":name,"data":[...]}]}.
 * serializeToDictionary saves that same built body.
 */
package com.meldelix.mobile.transport;

import android.content.Context;
import android.util.Log;

import com.meldelix.mobile.config.BaseConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZMStatsTransaction extends ZMTransaction {
	public static final String RECORD_STATS_CONTROLLER_DEFAULT = "RecordStatsController.default";
	public static final String SIGNED_PARAMS = "signedParams";
	private static final String TAG = ZMStatsTransaction.class.getSimpleName();
	
	private String mStatsFunctionName;
	private JSONObject mRequestParams;
	protected Context mContext;
	
	public String getStatsFunctionName() {
		return mStatsFunctionName;
	}

	public void setStatsFunctionName(String pStatsFunctionName) {
		this.mStatsFunctionName = pStatsFunctionName;
	}

	public JSONObject getRequestParams() {
		return mRequestParams;
	}

	public void setRequestParams(JSONObject pRequestParams) {
		this.mRequestParams = pRequestParams;
	}

	public ZMStatsTransaction(Context context, JSONObject parameters, ZMTransactionListener listener) {
		super(parameters, listener);
		mContext = context;
	}

	/**
	 * Every stats transaction reports this one name, whatever its stats function.
	 */
	@Override
	public String getControllerFunctionName() {
		return RECORD_STATS_CONTROLLER_DEFAULT;
	}

	@Override
	public JSONObject getParameters() {
		
		// mStatsFunctionName must be set and have entries in both maps before this runs.
		String[] parameterArrays = mContext.getResources().getStringArray(ZMTransactionConstants.sZTrackArrayKeyMap.get(mStatsFunctionName).intValue());
		String[] defaultValues = mContext.getResources().getStringArray(ZMTransactionConstants.sZTrackArrayDefaultsMap.get(mStatsFunctionName).intValue());

		JSONArray orderedList = new JSONArray();
		int length = parameterArrays.length;
		// A null defaults array is only logged here.
		if(defaultValues == null) {
			if (BaseConfig.DEBUG_LOGGING) {
				Log.d(TAG, "Parameters in StatsFunctions.plist should be mentioned in an array and have a default value.");
			}
		}

		for(int i = 0; i < length; i++){
			try {
				if (_parameters.has(parameterArrays[i])) {
					// Values are read as strings, so a number in _parameters is sent as its text.
					orderedList.put(_parameters.getString(parameterArrays[i]));
				} else {
					// missing values are sent as empty strings, except where the default is "uid"
					if (!"uid".equals(defaultValues[i])) {
						orderedList.put("");
					}
				}
			} catch (JSONException e) {
				Log.e(TAG, "JSON Exception in getParameters", e);
			}
		}
		
		JSONObject statsParams = new JSONObject();
		JSONObject transactionParams = new JSONObject();

		try {
			statsParams.put("statfunction", mStatsFunctionName);
			statsParams.put("data", orderedList);
			transactionParams.put("stats", new JSONArray().put(statsParams));
		} catch (JSONException e) {
			Log.e(TAG, "JSON Exception in getParameters", e);
		}
		return transactionParams;
	}
	
	/**
	 * Saves the body getParameters sends, as the plain transaction loaded back from disk sends its
	 * saved parameters as they are.
	 */
	@Override
	public JSONObject serializeToDictionary() {
		JSONObject transInfo = super.serializeToDictionary();
		try {
			// Calls getParameters, so the same map lookups must succeed at save time.
			transInfo.put(KEY_PARAMETERS, getParameters());
		} catch (JSONException e) {
			Log.e(TAG, "JSON Exception in serializeToDictionary", e);
		}
		return transInfo;
	}

	@Override
	public String toString() {
		// For this class this gives, for example, "ZMStatsTransaction:count, #3".
		return this.getClass().getSimpleName() + ":" + mStatsFunctionName + ", #" + getSequenceNumber();
	}

}
