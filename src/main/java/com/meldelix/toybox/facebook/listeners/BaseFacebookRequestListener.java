/*
 * Logs the outcome of an AsyncFacebookRunner request. A completed request logs its response. Each
 * of the four failure callbacks passes only a fixed label naming itself to handleError; the
 * exception and the request state are dropped. handleError logs through displayError and then
 * calls the empty respondToError hook for subclasses. Logging happens only when
 * ToyboxConstants.DEBUG_MODE is set.
 */
package com.meldelix.toybox.facebook.listeners;

import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;
import com.meldelix.toybox.ToyboxConstants;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class BaseFacebookRequestListener implements AsyncFacebookRunner.RequestListener
{
	private static final String LOG_TAG = "gwf_fb";

	@Override
	public void onComplete(String _response, Object _state)
	{
		if (ToyboxConstants.DEBUG_MODE)
		{
			Log.i(LOG_TAG, getClass().getName() + " request listener completed! Response = " + _response);			
		}
	}
	
	@Override
	public void onIOException(IOException _err, Object _state)
	{
		handleError("onIOException");
	}
	
	@Override
	public void onFileNotFoundException(FileNotFoundException _err, Object _state)
	{
		handleError("onFileNotFoundException");
	}

	@Override
	public void onMalformedURLException(MalformedURLException _err, Object _state)
	{
		handleError("onMalformedURLException");
	}

	@Override
	public void onFacebookError(FacebookError _err, Object _state)
	{
		handleError("onFacebookError");
	}
	
	
	/**
	 * Logging runs before the hook, so the message is recorded even if an overriding
	 * respondToError throws.
	 */
	protected void handleError(String _errorMsg)
	{
		displayError(_errorMsg);
		respondToError();
	}
	
	
	public void displayError(String _errorMsg)
	{
		if (ToyboxConstants.DEBUG_MODE)
		{
			Log.e(LOG_TAG, getClass().getName() + " : " + _errorMsg);			
		}
	}
	
	
	public void respondToError()
	{
	}
}
