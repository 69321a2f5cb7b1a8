/*
 * Keeps one BaseUserSettings instance, created when the class is first initialized; its only
 * change is that isPushNotificationsEnabled returns false no matter what the base class stores.
 */
package com.meldelix.dreamheights.model;

import android.content.Context;

import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.mobile.config.BaseUserSettings;

public class DreamheightsUserSettings extends BaseUserSettings {

	private static DreamheightsUserSettings sInstance = new DreamheightsUserSettings(DreamheightsApplication.getContext());

	private DreamheightsUserSettings(Context context) {
		super(context);
	}
	
	public static DreamheightsUserSettings getInstance() {
		return sInstance;
	}

	@Override
	public boolean isPushNotificationsEnabled() {
		return false;
	}
}
