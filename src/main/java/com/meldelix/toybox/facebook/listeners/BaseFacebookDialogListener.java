/*
 * Logs the outcome of a Facebook SDK dialog. A completed dialog is logged at info level. A
 * Facebook error, a dialog error and a cancel all go through handleError, which logs the message
 * via displayError and then calls the empty respondToError hook that subclasses override.
 * Dismissal does nothing, and nothing is logged unless ToyboxConstants.DEBUG_MODE is set.
 */
package com.meldelix.toybox.facebook.listeners;

import android.os.Bundle;
import android.util.Log;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.meldelix.toybox.ToyboxConstants;

public class BaseFacebookDialogListener implements Facebook.DialogListener
{
	private static final String LOG_TAG = "gwf_fb";
	
	@Override
	public void onComplete(Bundle _bundle)
    {
		if (ToyboxConstants.DEBUG_MODE)
		{
			Log.i(LOG_TAG, getClass().getName() + " dialog listener completed!  Bundle = " + _bundle);	
		}
	}
	
	@Override
	public void onFacebookError(FacebookError _err)
	{
		handleError(String.format("onFacebookError: %s", _err));
	}
	
	@Override
	public void onError(DialogError _err)
	{
		handleError(String.format("onError: %s", _err));
	}

	@Override
	public void onCancel()
	{
		// A user cancel is handled like an error, so it also triggers respondToError.
		handleError("onCancel!");
	}
	
	@Override
	public void onDialogDismissed()
	{
		
	}
	
	
	protected void handleError(String _errorMsg)
	{
		displayError(_errorMsg);
		respondToError();
	}
	
	
	public void displayError(String _errorMsg)
	{
		if (ToyboxConstants.DEBUG_MODE)
		{
			Log.e(LOG_TAG, String.format("%s: %s", getClass().getName(), _errorMsg));	
		}
	}
	
	
	public void respondToError()
	{
	}
}
