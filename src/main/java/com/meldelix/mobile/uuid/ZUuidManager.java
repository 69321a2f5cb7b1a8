/*
 * Keeps a user key and a device id in static fields and persists both in two places: the
 * ZBackupManager preferences, and a file on external storage that holds them as one comma-joined
 * string, AES-encrypted and Base64-encoded. Getters load lazily, trying the cached field, then
 * preferences, then the file; getUuid finally generates and saves a new id if all three are empty.
 * Setters update the cache and, when asked, write the preferences entry and rewrite the whole file
 * from both cached fields. Restoring from the file fills only fields still null and does not copy
 * them back into preferences.
 */
package com.meldelix.mobile.uuid;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.meldelix.mobile.config.BaseConfig;
import com.meldelix.toybox.utils.Base64;
import com.meldelix.toybox.utils.CurrentDevice;
import com.meldelix.toybox.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.spec.AlgorithmParameterSpec;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ZUuidManager {	
	// Private tag
	private static final String TAG = ZUuidManager.class.getSimpleName();
	
	// Keys for datastore
	private static final String ZUKEY_KEY = "zukey";
	private static final String ZUUID_KEY = "zuuid";
	
	// Storage Vars
	private static String DEVICE_ID = null; // If not found, we will generate it...
	/**
	 * Like DEVICE_ID, a process-wide cache where null means not loaded or not found, so the getter
	 * searches the stores again on each call until a value appears.
	 */
	private static String USER_KEY = null; // The current selected user
	
	// Storage Constants
	private static final SecretKey AES_KEY = new SecretKeySpec(new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 }, "AES"); // 256-bit AES key (placeholder)
	private static byte[] INIT_VECTOR = null; // Derived from the storage file name.
		
	/**
	 * Resolved against the external storage directory rather than the app's private files.
	 */
	private static final String PUBLIC_STORAGE_PATH = "data/com.meldelix";
	private static final String PUBLIC_STORAGE_FILENAME = "meldelix.properties";
	
	// Should persistant storage use cloud storage?
	private static boolean _cloudStorage = true;
	
	/**
     * Configure cloud storage
     * 
     * @param enable		Enable or disabled cloud storage (Google Cloud)
     */
	public static void setEnableCloudStorage(boolean enable) {
		// Read at each later save, so it affects only writes made after this call.
		_cloudStorage = enable;
	}
	
	/**
	 * Returns the User Key (stored in backup manager)
	 * 
	 * @param context	Caller context
	 * @return			Return current user key otherwise null
	 */
	public static String getUserKey(Context context) {		
		if (USER_KEY == null) {
			USER_KEY = ZBackupManager.restore(ZUKEY_KEY, context);
			
			// The file may also fill DEVICE_ID as a side effect; a user key found there stays only
			// in memory and is not written to preferences.
			if (USER_KEY == null) 
				restoreValuesFromPublicStorage();
		}

		return USER_KEY;
	}
	
	/**
	 * Sets the the current User Key
	 * 
	 * @param context	Caller context
	 * @param value		User Key
	 * @param save		Should we save or not?
	 */
	public static void setUserKey(Context context, String value, boolean save) {		
		// Unchanged values return early, so repeated calls don't rewrite preferences or the file.
		if (!StringUtils.equals(value, USER_KEY)) {
		    if (BaseConfig.DEBUG_LOGGING)
	            Log.d(TAG, "setting user key = " + value);
		    
			USER_KEY = value;

			// With save false only the in-memory value changes and it is lost with the process.
			if (save) {
				// The file is then rewritten from both cached fields, so if DEVICE_ID hasn't been
				// loaded yet by getUuid the file's id part is written empty.
				ZBackupManager.save(ZUKEY_KEY, USER_KEY, context, _cloudStorage);
				
				// Backup to local public device storage
				saveValuesToPublicStorage();
			}
		}
	}
	
	/**
	 * Returns the Device UUID, generating and saving a new one if none is stored
	 * 
	 * @param context	Caller context
	 * @return			Return current uuid
	 */
	public static String getUuid(Context context) {		
		if (DEVICE_ID == null) {
			DEVICE_ID = ZBackupManager.restore(ZUUID_KEY, context);
			
			// If the file holds a user key and USER_KEY is still null, this also sets it.
			if (DEVICE_ID == null) 
				restoreValuesFromPublicStorage();
			
			// Reached only when neither store has an id; the new id is saved to preferences and
			// the file, so later lookups find it.
			if (DEVICE_ID == null) 
				setUuid(context, generateNewUuid(), true);
		}
		
		return DEVICE_ID;
	}
			
	/**
	 * Sets the current Device UUID
	 * 
	 * @param context	Caller context
	 * @param value		Device UUID
	 * @param save		Should we save or not?
	 */
	public static void setUuid(Context context, String value, boolean save) {
		if (!StringUtils.equals(value, DEVICE_ID)) {
		    if (BaseConfig.DEBUG_LOGGING)
		        Log.d(TAG, "setting device id = " + value);
		    
			DEVICE_ID = value;
			
			if (save) {	
				ZBackupManager.save(ZUUID_KEY, DEVICE_ID, context, _cloudStorage);
				
				// Backup to local public device storage
				saveValuesToPublicStorage();
			}
		}
	}

	/**
	 * @return		Returns a 32 character hex representation of a newly generated uuid.
	 */
    private static String generateNewUuid() {
        // randomUUID gives 36 characters in 8-4-4-4-12 groups; dropping the four hyphens leaves 32
        // hex digits.
        String uuid = UUID.randomUUID().toString();
                
    	// Convert uuid to all lower case, remove uuid "formatting" characters (-)
    	return uuid.toLowerCase().replace("-", "");
    }

    /**
     * Attempts to restore stored values from public storage folder
     */
    private static void restoreValuesFromPublicStorage() {
        // Only for FROYO (android 2.2 +)
        if (!CurrentDevice.isFroyoOrHigher())
            return;

        File path = new File(Environment.getExternalStorageDirectory(), PUBLIC_STORAGE_PATH);
        File pubFile = new File(path, PUBLIC_STORAGE_FILENAME);
        if (!pubFile.exists()) {
            if (BaseConfig.DEBUG_LOGGING)
                Log.d(TAG, "could not restore values from local public storage (file doesn't exist)");

            return;
        }

        // Attempt to read contents of file
        InputStream is = null;
        // The file length, cast to int, sizes the read buffer; an empty file is treated as holding
        // nothing.
        int length = (int)pubFile.length();

        if (length == 0) {
            if (BaseConfig.DEBUG_LOGGING)
                Log.d(TAG, "could not restore values from local public storage (file is empty)");

            return;
        }

        try {
            // Read entire file into buffer
            is = new FileInputStream(pubFile);

            byte[] data = new byte[length];
            is.read(data);

            // String is stored encrypted in base64 format
            String value = decryptString(PUBLIC_STORAGE_FILENAME, new String(data, "UTF-8"));
            // A null result from a failed decrypt, or text with no comma, leaves both fields
            // untouched; the saved form always contains a comma.
            int idx = value == null ? -1 : value.indexOf(",");

            if (idx >= 0) {
                // First entry is user key
                String ukey = value.substring(0, idx);
                // The first comma splits the text: "k1,ab12" gives key "k1" and id "ab12", while
                // ",ab12" skips the empty key and takes only the id. Values already in memory are
                // never replaced.
                if (ukey != null && ukey.length() > 0 && USER_KEY == null)
                    USER_KEY = ukey;

                // Second part of data is uuid
                String uuid = value.substring(idx + 1);
                if (uuid != null && uuid.length() > 0 && DEVICE_ID == null)
                    DEVICE_ID = uuid;
            }
        }
        catch(Throwable t) {
            // Failures are logged and swallowed, leaving the getters to go on with whatever fields
            // are still null.
            Log.e(TAG, "could not restore values from local public storage", t);
        }
        finally {
            try {
                if (is != null)
                    is.close();
            }
            catch(Throwable t) {

            }
        }
    }

    /**
     * Save values to public storage folder
     */
    private static void saveValuesToPublicStorage() {
        // Only for FROYO (android 2.2 +)
        if (!CurrentDevice.isFroyoOrHigher())
            return;

        File path = new File(Environment.getExternalStorageDirectory(), PUBLIC_STORAGE_PATH);

        // Attempt to write contents of file
        OutputStream os = null;

        try {
            // mkdirs creates the whole path on the first save; if that fails nothing is written.
            if (path.exists() || path.mkdirs()) {
                File pubFile = new File(path, PUBLIC_STORAGE_FILENAME);
                // Opening the stream truncates the file before encryption runs, so if encryption
                // fails the file is left empty, which restore treats as holding no values.
                os = new FileOutputStream(pubFile);

                // Save the ukey and uuid to a simple comma separated string
                StringBuilder buf = new StringBuilder();
                if (USER_KEY != null)
                    buf.append(USER_KEY);

                // The comma is always written so restore can split the text even when a part is
                // empty: a null user key with id "ab12" gives ",ab12".
                buf.append(",");

                if (DEVICE_ID != null)
                    buf.append(DEVICE_ID);

                // Encrypt and encode
                String value = encryptString(PUBLIC_STORAGE_FILENAME, buf.toString());

                if (value != null)
                    os.write(value.getBytes("UTF-8"));
            }
            else {
                if (BaseConfig.DEBUG_LOGGING)
                    Log.d(TAG, "could not create dirs in local public storage");
            }
        }
        catch(Throwable t) {
            Log.e(TAG, "could not save values to local public storage", t);
        }
        finally {
            try {
                if (os != null)
                    os.close();
            }
            catch(Throwable t) {

            }
        }
    }

    private static String encryptString(String filename, String value) {
        // Null or empty input is returned unchanged without encryption; any cipher failure returns
        // null.
        if (value != null && value.length() != 0) {
            try {
                final AlgorithmParameterSpec algoParamSpec = new IvParameterSpec(getInitializationVector(filename));

                final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                cipher.init(Cipher.ENCRYPT_MODE, AES_KEY, algoParamSpec);

                // Ciphertext is Base64-encoded so the file holds text that restore reads back as
                // UTF-8.
                value = Base64.encodeBytes(cipher.doFinal(value.getBytes("UTF-8")));
            }
            catch(Throwable t) {
                Log.e(TAG, "could not encrypt string", t);
                value = null;
            }
        }

        return value;
    }

    private static String decryptString(String filename, String value) {
        if (value != null && value.length() != 0) {
            try {
                final AlgorithmParameterSpec algoParamSpec = new IvParameterSpec(getInitializationVector(filename));

                final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                cipher.init(Cipher.DECRYPT_MODE, AES_KEY, algoParamSpec);

                // Reverses encryptString by decoding the Base64, decrypting with the same key and
                // vector, and reading the result as UTF-8; damaged text or a different key throws,
                // which yields null.
                value = new String(cipher.doFinal(Base64.decode(value)), "UTF-8");
            }
            catch(Throwable t) {
                Log.e(TAG, "could not decrypt string", t);
                value = null;
            }
        }

        return value;
    }
	
    
    /**
     * Generates a 128bit byte array iv key based on the input parameter
     * @param name	Vector key
     * @return		The 16 byte initialization vector
     */
    private static byte[] getInitializationVector(String name) {
        byte[] vector = null;

        // Cached after the first call and reused whatever name later calls pass, so encryption and
        // decryption share one vector for the life of the process.
        if (INIT_VECTOR != null)
            vector = INIT_VECTOR;
        else {
            StringBuilder builder = new StringBuilder(name);
            // The name is repeated until it has at least 16 characters ("abc" becomes
            // "abcabcabcabcabcabc", 18 characters), and the vector is the first 16 bytes of its
            // default-charset encoding; the 19-character storage file name needs no repeat and
            // gives its own first 16 bytes.
            while (builder.length() < 16)
                builder.append(name);

            byte[] byteArray = builder.toString().getBytes();
            vector = new byte[16];

            for (int i=0; i<16; i++)
                vector[i]=byteArray[i];

            INIT_VECTOR = vector;
        }

        return vector;
    }
}
