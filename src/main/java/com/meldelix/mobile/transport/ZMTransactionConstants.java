/*
 * Holds fixed String keys and two lookup tables for building tracking arrays and naming stored
 * values, error domains and device names. The two static maps take each tracking array key to an
 * Android array resource id, one to its field list and one to its default values; both are filled
 * once, when the class is first loaded. The other constants are plain String names with no
 * behaviour of their own.
 */
package com.meldelix.mobile.transport;

import com.meldelix.mobile.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Constants for transaction counters and error handling.
 */
public class ZMTransactionConstants {
	
	// ZTRACK array keys.
	public static final String ASSOCIATE = "associate";
	public static final String VISIT = "visit";
	public static final String COUNT = "count";
	public static final String COUNT_DTL_SAMPLE = "countDtlSample";
	public static final String COUNT_SAMPLE = "countSample";
	public static final String DEMOGRAPHIC = "demographic";
	public static final String ECONOMY = "economy";
	public static final String MILESTONE = "milestone";
	public static final String LEVEL = "level";
	public static final String PERF = "perf";
	public static final String SOCIAL = "social";
	public static final String ZTRACK_MESSAGE_CLICK = "ztrackMessageClick";
	public static final String ZTRACK_MESSAGE_FROM_TO = "ztrackMessageFromTo";

	// ZTRACK array key to R.array resource identifiers.
	public static final Map<String,Integer> sZTrackArrayKeyMap;
    static {
        // Entries go into a local map first and the field is assigned only once every entry is in,
        // so the final field is set exactly once in this static block. HashMap.get returns null
        // for any key not put here, so a caller must check before unboxing the result to an int.
        Map<String,Integer> map = new HashMap<String,Integer>();
        map.put(ASSOCIATE, R.array.associate);
        map.put(VISIT, R.array.visit);
	    map.put(COUNT, R.array.count);
	    map.put(COUNT_DTL_SAMPLE, R.array.countDtlSample);
	    map.put(COUNT_SAMPLE, R.array.countSample);
	    map.put(DEMOGRAPHIC, R.array.demographic);
	    map.put(ECONOMY, R.array.economy);
	    map.put(MILESTONE, R.array.milestone);
	    map.put(LEVEL, R.array.level);
	    map.put(PERF, R.array.perf);
	    map.put(SOCIAL, R.array.social);
	    map.put(ZTRACK_MESSAGE_CLICK, R.array.ztrackMessageClick);
	    map.put(ZTRACK_MESSAGE_FROM_TO, R.array.ztrackMessageFromTo);
	    // Both constants are declared further down the class. Naming them through the class is
	    // legal here because they are compile-time String constants, whose values exist before
	    // this block runs.
	    map.put(ZMTransactionConstants.SET_USER_EXPERIMENT_VARIANT, R.array.setUserExperimentVariant);
	    map.put(ZMTransactionConstants.EXPERIMENT_GOAL, R.array.experimentGoal);
        sZTrackArrayKeyMap = map;
    }
	    	
	// ZTRACK array key to default R.array resource identifiers.
	public static final Map<String,Integer> sZTrackArrayDefaultsMap;
    static {
        // Holds the same fifteen keys as sZTrackArrayKeyMap, each paired with its matching
        // _defaults array. A key added to one map needs an entry in the other, or a lookup in one
        // map will return null while the other succeeds.
        Map<String,Integer> map = new HashMap<String,Integer>();
        map.put(ASSOCIATE, R.array.associate_defaults);
        map.put(VISIT, R.array.visit_defaults);
	    map.put(COUNT, R.array.count_defaults);
	    map.put(COUNT_DTL_SAMPLE, R.array.countDtlSample_defaults);
	    map.put(COUNT_SAMPLE, R.array.countSample_defaults);
	    map.put(DEMOGRAPHIC, R.array.demographic_defaults);
	    map.put(ECONOMY, R.array.economy_defaults);
	    map.put(MILESTONE, R.array.milestone_defaults);
	    map.put(LEVEL, R.array.level_defaults);
	    map.put(PERF, R.array.perf_defaults);
	    map.put(SOCIAL, R.array.social_defaults);
	    map.put(ZTRACK_MESSAGE_CLICK, R.array.ztrackMessageClick_defaults);
	    map.put(ZTRACK_MESSAGE_FROM_TO, R.array.ztrackMessageFromTo_defaults);
	    map.put(ZMTransactionConstants.SET_USER_EXPERIMENT_VARIANT, R.array.setUserExperimentVariant_defaults);
	    map.put(ZMTransactionConstants.EXPERIMENT_GOAL, R.array.experimentGoal_defaults);
        sZTrackArrayDefaultsMap = map;
    }

	// ZTRACK visit array indexes.
	public static final String BUNDLE_IDENTIFIER = "bundle_identifier";
	public static final String BUNDLE_VERSION = "bundle_version";
	public static final String DEVICE_FAMILY = "device_family";
	public static final String DEVICE_MODEL = "device_model";
	public static final String DEVICE_NAME = "device_name";
	public static final String DEVICE_TYPE = "device_type";
	public static final String OS_VERSION = "os_version";
	public static final String UDID = "udid";
	public static final String CLEAR_TEXT_UDID = "ct_udid";

	// Additional ZTRACK visit array indexes.
	public static final String BATCH_FORMAT_VERSION = "batch_format_version";
	public static final String BATCH_SEQUENCE = "batch_sequence";
	public static final String LOCALE = "locale";

	// User Defaults preference keys.
	public static final String ZME_USER_DEFAULT_BACKUP_USER_KEY = "backupUserKey";
	/**
	 * The stored value is found by this exact String, so changing one of these names means values
	 * already saved under the old name are no longer read back through it.
	 */
	public static final String ZME_USER_DEFAULT_CURRENT_USER_KEY = "currentUserKey";
	public static final String ZME_USER_DEFAULT_FB_ACCESS_TOKEN = "FBAccessTokenKey";
	public static final String ZME_USER_DEFAULT_FB_EXPIRATION_DATE = "FBExpirationDateKey";
	public static final String ZME_USER_DEFAULT_FB_USER_ID = "fb-id";
	public static final String ZME_USER_DEFAULT_ZID = "zid";
	
	// Counter array indexing defaults.
	public static final String USER_KEY = "userKey";
	/**
	 * EXPERIMENT_GOAL also serves as a key in both resource maps above, next to
	 * SET_USER_EXPERIMENT_VARIANT.
	 */
	public static final String EXPERIMENT_GOAL = "experimentGoal";
	
	// Experiment transactions.
	public static final String SET_USER_EXPERIMENT_VARIANT = "setUserExperimentVariant";
	
	// Errors.
	public static final String ZMTRANSACTION_ERROR_DOMAIN_AUTH_FAILURE = "AuthFailure";
	/**
	 * ZMTransactionError keeps its domain as a String, so these names can fill it; they are
	 * separate from that class's byte error codes.
	 */
	public static final String ZMTRANSACTION_ERROR_DOMAIN_OOS_ERROR = "OOSError";
	public static final String ZMTRANSACTION_ERROR_INTERNAL = "Internal";
	public static final String ZMTRANSACTION_ERROR_SERVER = "ServerError";
	
	// Device name.
	public static final String DEVICE_NAME_ANDROID = "Android";
	public static final String DEVICE_NAME_ANDROID_TABLET = "AndroidTablet";
	
}
