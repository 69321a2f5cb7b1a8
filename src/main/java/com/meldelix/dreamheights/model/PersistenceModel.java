/*
 * Ties the saved tower file to this device by keeping, in shared preferences, an MD5 hash of its
 * text plus the device id and a fixed salt. genKeyForSaveData stores the hash after a save.
 * checkSaveModel recomputes the hash from the file and deletes tower.json when no hash is stored,
 * the read fails or the two hashes differ.
 */
package com.meldelix.dreamheights.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.toybox.utils.StringUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;

public class PersistenceModel {

	private static final String PERSISTENCE_HASH_SALT = "PERSISTENCE_HASH_SALT_PLACEHOLDER";
	private static final String MODEL_PERSISTENCE_KEY = "model_persistence";

	
	public static void checkSaveModel() {
		File modelFile = new File(DreamheightsApplication.getContext().getFilesDir(), "tower.json");
		
		// With no file present, nothing is checked or deleted.
		if(modelFile.exists()) {
			SharedPreferences settings = DreamheightsApplication.getContext().getSharedPreferences("com.meldelix.dreamheigts.preference", Context.MODE_PRIVATE);
			String hashFromDevice = settings.getString(MODEL_PERSISTENCE_KEY, null);
			
			if(hashFromDevice == null) {
				modelFile.delete();
				return;
			}
			
			byte buffer[] = new byte[(int)modelFile.length()];
			
			BufferedInputStream inputStream = null;
			try {
				inputStream = new BufferedInputStream(new FileInputStream(modelFile));
				inputStream.read(buffer, 0, buffer.length);
				inputStream.close();
			} catch (Exception e) {
				inputStream = null;
				e.printStackTrace();
			}
			
			if(inputStream == null) {
				modelFile.delete();
			} else {
				//Compare file hash and stored hash
				String expected = StringUtils.md5HexDigest(new String(buffer) +
						DreamheightsUserSettings.getInstance().getDeviceId() +
						PERSISTENCE_HASH_SALT);
				// A changed device id also changes the expected hash, so the file is deleted in
				// that case too.
				if(!hashFromDevice.equals(expected)) {
					modelFile.delete();
				}
			}
		}
	}

	/**
	 * The argument must be exactly the text later read from tower.json, since checkSaveModel
	 * hashes the file contents with the same device id and salt suffix.
	 */
	public static void genKeyForSaveData(String md5) {
		String hash = StringUtils.md5HexDigest(md5 + DreamheightsUserSettings.getInstance().getDeviceId() + PERSISTENCE_HASH_SALT);
		SharedPreferences settings = DreamheightsApplication.getContext().getSharedPreferences("com.meldelix.dreamheigts.preference", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(MODEL_PERSISTENCE_KEY, hash);
		editor.commit();
	}

}
