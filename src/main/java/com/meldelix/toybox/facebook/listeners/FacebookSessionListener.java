/*
 * Outcomes of a session check: valid, missing listed permissions, invalid with a Facebook error,
 * or another failure.
 */
package com.meldelix.toybox.facebook.listeners;

import com.facebook.android.FacebookError;

import java.util.ArrayList;

public interface FacebookSessionListener 
{
	void onSessionValid();
	void onSessionMissingPermissions(ArrayList<String> _missingPermissions);
	void onSessionInvalid(FacebookError _err);
	void onError(Exception _err);
}
