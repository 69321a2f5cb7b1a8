/*
 * Builds stats transactions for tracked events. Positional-argument calls go through
 * sendStatsTransaction, which looks up resource string arrays of parameter keys and their defaults
 * by function name. It pairs each key with the matching argument or default and stamps the device
 * time in seconds. Named-parameter calls (experiments, milestones) fill their JSON directly. Both
 * paths end in sendTransactionWithParams, which wraps the JSON in a ZMStatsTransaction tagged with
 * the function name and returns it to the caller.
 */
package com.meldelix.mobile.transport;

import android.content.Context;
import android.util.Log;

import com.meldelix.mobile.config.BaseConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class ZMStatsManager {

	public static final String GOALNAME = "goalName";
	public static final String TEST_NAME = "testName";
	public static final String VARIANT = "variant";
	public static final String EXTRA_VALUE = "extraValue";
	public static final String UID = "uid";
	public static final String MILESTONE = "milestone";
	public static final String VALUE = "value";
	public static final String CLIENT_DEVICE_TS = "client_device_ts";
	public static final String ZSTATS_FUNCTION_EXPERIMENT_GOAL = "experimentGoal";
	public static final String ZSTATS_FUNCTION_SET_USER_EXPERIMENT_VARIANT = "setUserExperimentVariant";
	public static final String ZSTATS_FUNCTION_MILESTONE = "milestone";
	public static final String RATE = "rate";
	private static final String TAG = ZMStatsManager.class.getSimpleName();

	/**
	 * Used for resource lookups and handed to every transaction so it can reorder parameters
	 * later.
	 */
	private Context mContext;

	public ZMStatsTransaction visit(String[] pCounter) {
		return sendStatsTransaction("visit", pCounter, null);
	}

	public ZMStatsTransaction count(String[] pCounter) {
		return sendStatsTransaction("count", pCounter, null);
	}

	public ZMStatsTransaction countSample(int pRate, String[] pCounter) {
		JSONObject opt = new JSONObject();
		try {
			// The rate goes in as a string under "rate", so 10 becomes "10". This object then
			// becomes the base that the counter arguments are added to.
			opt.put(RATE, Integer.toString(pRate));
		} catch (JSONException e) {
			Log.e(TAG, "could not construct countSample stats tx", e);
		}
		return sendStatsTransaction("countSample", pCounter, opt);
	}

	public ZMStatsTransaction countDtlSampleWithParams(String[] counter) {
		return sendStatsTransaction("countDtlSample", counter, null);
	}

	public ZMStatsTransaction demographic(String param[]) {
		return sendStatsTransaction("demographic", param, null);
	}

	public ZMStatsTransaction associate(String[] pKey) {
		return sendStatsTransaction("associate", pKey, null);
	}

	public ZMStatsTransaction perf(String[] pMetric) {
		
		return sendStatsTransaction("perf", pMetric, null);
	}

	/**
	 * Unlike the positional calls, these parameters are named directly and get no defaults or
	 * timestamp from sendStatsTransaction.
	 */
	public ZMStatsTransaction setUserExperiment(String pTestName, String pVariant) {
		JSONObject params = new JSONObject();
		try {
			params.put(TEST_NAME, pTestName);
			params.put(VARIANT, pVariant);
		} catch (JSONException e) {
			Log.e(TAG, "could not construct setUserExperiment stats tx", e);
		}
		return sendTransactionWithParams(params, ZSTATS_FUNCTION_SET_USER_EXPERIMENT_VARIANT);
	}

	public ZMStatsTransaction experimentGoal(String pTestName, String pGoalName, String pExtraValue) {
		JSONObject params = new JSONObject();
		try {
			params.put(TEST_NAME, pTestName);
			params.put(GOALNAME, pGoalName);
			params.put(EXTRA_VALUE, pExtraValue);
		} catch (JSONException e) {
			Log.e(TAG, "could not construct experiment goal stats tx", e);
		}
		return sendTransactionWithParams(params, ZSTATS_FUNCTION_EXPERIMENT_GOAL);
	}

	public ZMStatsTransaction milestone(String pMilestone, String pValue, String pZid) {
		JSONObject params = new JSONObject();
		
		try {
			params.put(MILESTONE, pMilestone);
			params.put(VALUE, pValue);
			params.put(UID, pZid);
			// Device time in whole seconds: 1,234,567 ms becomes "1234".
			params.put(CLIENT_DEVICE_TS, Long.toString(System.currentTimeMillis() / 1000));
		} catch (JSONException e) {
			Log.e(TAG, "could not construct milestone stats tx", e);
		}
		return sendTransactionWithParams(params, ZSTATS_FUNCTION_MILESTONE);
	}

	public ZMStatsTransaction social(String[] pVerb) {
		return sendStatsTransaction("social", pVerb, null);
	}

	public ZMStatsTransaction economy(String[] pCurrency) {
		return sendStatsTransaction("economy", pCurrency, null);
	}

	public ZMStatsTransaction ztrackMessageFromTo(String[] pTo) {
		return sendStatsTransaction("ztrackMessageFromTo", pTo, null);
	}

	public ZMStatsTransaction ztrackMessageClick(String[] pFromUid) {
		return sendStatsTransaction("ztrackMessageClick", pFromUid, null);
	}

	/**
	 * Uses "level" as the function key, not the method name.
	 */
	public ZMStatsTransaction ztrackLevel(String[] pLevel) {
		return sendStatsTransaction("level", pLevel, null);
	}

	/**
	 * Startup event codes 0 to 4, with kZAppMAX_EVENT one past the last.
	 */
	static public class ZAppStartupEvent {
		public static final int kZAppStartupEventLaunch = 0;
		public static final int kZAppStartupEventLogin = 1;
		public static final int kZAppStartupEventLoginClick = 2;
		public static final int kZAppStartupEventSession = 3;
		public static final int kZAppStartupEventStart = 4;
		public static final int kZAppMAX_EVENT = 5;
	}

	/**
	 * Known codes fall through silently, and unknown ones are logged only when debug logging is
	 * on. In every case the result is associate(null), so the event code itself never reaches the
	 * parameters and every associate key takes its default.
	 */
	public ZMStatsTransaction countStartupEvent(int event) {
		switch (event) {
		case ZAppStartupEvent.kZAppStartupEventLaunch:
		case ZAppStartupEvent.kZAppStartupEventLoginClick:
		case ZAppStartupEvent.kZAppStartupEventLogin:
		case ZAppStartupEvent.kZAppStartupEventSession:
		case ZAppStartupEvent.kZAppStartupEventStart:
			break;
		default:
			if (BaseConfig.DEBUG_LOGGING)
				Log.d(TAG, "Unknown startup event");
			break;
		}

		return associate(null);
	}

	static public class ZStatsCountArg {
		public static int kCountArgCounter = 0;
	}

	public ZMStatsManager(Context ctx) {
		mContext = ctx;
	}

	protected String currentUserIDAsNSString() {
		return null;
	}
	protected void flushQueue() {}
	/**
	 * Creates the transaction with no listener and sets its stats function name. The transaction
	 * later uses that name to look up the same key arrays when it builds its request body.
	 */
	protected ZMStatsTransaction sendTransactionWithParams(JSONObject params, String pFunctionName) {

		ZMStatsTransaction transaction = new ZMStatsTransaction(mContext, params, null);
		transaction.setStatsFunctionName(pFunctionName);
		if (BaseConfig.DEBUG_LOGGING) {
			Log.d(TAG, "stats transaction " + transaction.getStatsFunctionName() + ": [" + params.toString() + "]");
		}
		return transaction;
	}

	protected ZMStatsTransaction sendStatsTransaction(String pFunctionName, String[] pArgs, JSONObject pOpt) {
		JSONObject params;
		// A supplied pOpt is filled in place, so keys it already holds, such as "rate", stay
		// unless a key array entry overwrites them.
		if (pOpt != null) {
			params = pOpt;
		} else {
			params = new JSONObject();
		}
		// pFunctionName must be present in both maps: a missing entry yields null, and intValue
		// then throws NullPointerException.
		String[] parameterArrays = mContext.getResources().getStringArray(ZMTransactionConstants.sZTrackArrayKeyMap.get(pFunctionName).intValue());
		String[] parameterDefaultsArrays = mContext.getResources().getStringArray(ZMTransactionConstants.sZTrackArrayDefaultsMap.get(pFunctionName).intValue());

		try {
			// The defaults array needs at least as many entries as the keys. For keys [a, b, c],
			// defaults [x, y, z] and args ["1", null], the result is a=1, b=y, c=z.
			for (int i = 0; i < parameterArrays.length; i++) {
				if (pArgs != null && i < pArgs.length && pArgs[i] != null) {
					params.put(parameterArrays[i], pArgs[i]);
				} else {
					// missing arguments fall back to the configured defaults
					params.put(parameterArrays[i], parameterDefaultsArrays[i]);
					// Logged on every fallback, not only when DEBUG_LOGGING is set.
					Log.d(TAG, "StatsTransaction " + pFunctionName + " : set default value " + parameterDefaultsArrays[i] + 
							" to " + parameterArrays[i]);
				}
			}
			
			// Written after the arguments, so it wins over any key of the same name from the
			// array.
			params.put(CLIENT_DEVICE_TS, Long.toString(System.currentTimeMillis() / 1000));
		} catch (JSONException e) {
			Log.e(TAG, "JSON Exception for sendStatsTransaction", e);
		}
		return sendTransactionWithParams(params, pFunctionName);
	}
}
