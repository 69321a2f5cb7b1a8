/*
 * Stores string values in a private SharedPreferences file and, when asked, tells the platform
 * backup service that the data changed. save and clear write synchronously with commit before any
 * backup notice is sent. Whether backup exists is probed once per process and cached in a static
 * field shared by every call.
 */
package com.meldelix.mobile.uuid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.meldelix.mobile.config.BaseConfig;

public class ZBackupManager {
	public static final String BACKUP_PERFERENCES_FILE_NAME = "persisting_preferences";
	
	// Boolean is tri-state (!null=true, !null=false, null=unknown)
    private static Boolean mCloudBackupAvailable = null;

	private static final String TAG = "ZBackupManager";
	
	public static void save(String key, String value, Context context, boolean enableCloudStorage) {
        SharedPreferences preferences = context.getSharedPreferences(BACKUP_PERFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.commit();
        
        if (enableCloudStorage)
            dataChanged(context);
	}
	
	public static String restore(String key, Context context) {
        SharedPreferences preferences = context.getSharedPreferences(BACKUP_PERFERENCES_FILE_NAME, Context.MODE_PRIVATE);
		// Returns null when the key was never saved or after clear.
		return preferences.getString(key, null);
	}

	public static void clear(Context context, boolean enableCloudStorage) {
        SharedPreferences preferences = context.getSharedPreferences(BACKUP_PERFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.commit();
        
        if (enableCloudStorage)
            dataChanged(context);
	}
	
	private static void dataChanged(Context context) {
        if (mCloudBackupAvailable == null) // Availability not checked yet
        {
            // Any Throwable, including errors from a missing class, marks backup unavailable for
            // the rest of the process, so the probe is never retried.
            try {
                // Throws if the backup API is not available
                ZBackupWrapper.checkAvailable();
                // Success
                mCloudBackupAvailable = true;
            } 
            catch (Throwable t) {
                // Swallow the exception
                mCloudBackupAvailable = false;
            }
        }
        // After the block above the flag is never null, so this only tests whether the probe
        // succeeded; a new wrapper is made for each notice.
        if (mCloudBackupAvailable != null && mCloudBackupAvailable.booleanValue()==true) {
            ZBackupWrapper backup = new ZBackupWrapper(context);
            backup.dataChanged();
            
            if (BaseConfig.DEBUG_LOGGING)
                Log.d(TAG, "backing data up to google cloud");
        }
        else
            Log.e(TAG, "google cloud backup not available.");
	}
}
