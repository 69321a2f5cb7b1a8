/*
 * Keyed boolean and string settings; each getter returns the given default when the key holds no
 * value, and one setString variant also persists.
 */
package com.meldelix.toybox.config;

import android.content.Context;

/**
 * Process-wide configuration values by key.
 */
public interface ConfigManager {
	boolean getBoolean(String key, boolean defaultValue);

	void setBoolean(String key, boolean value);

	String getString(String key, String defaultValue);

	void setString(String key, String value);

	/**
	 * Also keeps the value in the named preferences file.
	 */
	void setString(Context context, String file, String key, String value);

	/**
	 * The app's version, as set under KEY_SOFTWARE_VERSION; null if never set.
	 */
	String getSoftwareVersion();
}
