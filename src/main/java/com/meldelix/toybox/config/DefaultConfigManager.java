/*
 * Single, eagerly created ConfigManager backed by one map of strings; booleans are stored as their
 * text and parsed on read. Every accessor locks the one instance, so all threads share one
 * consistent map.
 */
package com.meldelix.toybox.config;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps configuration values in memory for the life of the process; setString with a Context
 * also writes the value to a private preferences file of that name.
 */
public class DefaultConfigManager implements ConfigManager {
	public static final String KEY_SOFTWARE_VERSION = "software_version";

	private static final DefaultConfigManager sSingleton = new DefaultConfigManager();

	/**
	 * Filled only by the setters; the constructor loads nothing from preferences files, so a value
	 * persisted by an earlier process is absent here until it is set again.
	 */
	private final Map<String, String> mValues = new HashMap<String, String>();

	public static ConfigManager getInstance() {
		return sSingleton;
	}

	private DefaultConfigManager() {
	}

	@Override
	public synchronized boolean getBoolean(String key, boolean defaultValue) {
		String value = mValues.get(key);
		// parseBoolean is true only for "true", ignoring case; a stored "yes" reads as false, not
		// as the default.
		return (value == null) ? defaultValue : Boolean.parseBoolean(value);
	}

	@Override
	public synchronized void setBoolean(String key, boolean value) {
		mValues.put(key, Boolean.toString(value));
	}

	@Override
	public synchronized String getString(String key, String defaultValue) {
		String value = mValues.get(key);
		return (value == null) ? defaultValue : value;
	}

	@Override
	public synchronized void setString(String key, String value) {
		mValues.put(key, value);
	}

	@Override
	public synchronized void setString(Context context, String file, String key, String value) {
		mValues.put(key, value);
		SharedPreferences.Editor editor = context.getSharedPreferences(file, Context.MODE_PRIVATE).edit();
		editor.putString(key, value);
		// commit writes synchronously while the lock is held; the in-memory put comes first, so
		// the new value is readable even if the write fails.
		editor.commit();
	}

	@Override
	public String getSoftwareVersion() {
		// Not synchronized itself, but getString is, so the read still happens under the lock.
		return getString(KEY_SOFTWARE_VERSION, null);
	}
}
