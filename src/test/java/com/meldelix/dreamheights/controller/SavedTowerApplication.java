/*
 * Prepares the device as though an earlier run had saved a tower, before the game application's
 * own onCreate runs. It writes the chosen resource as the tower data file and stores a persistence
 * hash for it in shared preferences. Subclasses only name the resource. The hash is an MD5 digest
 * of the tower text, the device UUID and PersistenceModel's private salt, which is read by
 * reflection. Both the file and the hash are in place before super.onCreate runs.
 */
package com.meldelix.dreamheights.controller;

import android.content.Context;

import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.model.PersistenceModel;
import com.meldelix.dreamheights.model.TowerModel;
import com.meldelix.mobile.uuid.ZUuidManager;
import com.meldelix.toybox.utils.StringUtils;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Scanner;

/** The game's application on a device where an earlier run saved the given tower (and its hash) as files/tower.json. */
public abstract class SavedTowerApplication extends DreamheightsApplication {

	/** A saved tower.json text from this package's test resources. */
	public static String resource(String name) throws Exception {
		InputStream in = SavedTowerApplication.class.getResourceAsStream(name);
		// The \\A delimiter makes Scanner return the whole stream as a single token; an empty
		// resource makes next throw.
		String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		return text;
	}

	protected abstract String towerResource();

	@Override
	public void onCreate() {
		try {
			String tower = resource(towerResource());
			// The tower is written as the game's data file, and the hash computed from the same
			// text is stored with it.
			FileOutputStream out = openFileOutput(TowerModel.TOWER_DATA_FILE, Context.MODE_PRIVATE);
			out.write(tower.getBytes());
			out.close();
			Field salt = PersistenceModel.class.getDeclaredField("PERSISTENCE_HASH_SALT");
			salt.setAccessible(true);
			getSharedPreferences("com.meldelix.dreamheigts.preference", Context.MODE_PRIVATE).edit()
				.putString("model_persistence", StringUtils.md5HexDigest(tower + ZUuidManager.getUuid(this) + salt.get(null)))
				.commit();
		} catch (Exception e) {
			// onCreate can't declare checked exceptions, so any failure is rethrown unchecked and
			// the application fails to start rather than run without its tower.
			throw new RuntimeException(e);
		}
		super.onCreate();
	}
}
