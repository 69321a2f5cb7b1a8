package com.meldelix.mobile.transport;

import org.json.JSONObject;

/**
 * Protocol for defining an object as a listener and notifying it of various states of communications with the server
 * (e.g. OOS Error, new SGS data).
 */

public interface ZMTransactionManagerListener {
		
	/**
	 * Calls for connectivity loss and restore are expected in pairs.
	 */
	public abstract void connectivityLost();
	public abstract void connectivityRestored();	
	public abstract void handleGameUpdateData(JSONObject gameUpdateData);	
	public abstract void handleOOSError();	
	public abstract void handleRepeatedTransaction(ZMTransaction trans);	
	public abstract void handleSGSUpdateData(JSONObject sgsUpdateData);
	public abstract void handleSNLoginPrompt();
	/**
	 * Passes the HTTP status code and the error type: 1 for an invalid response, 2 for
	 * maintenance, 3 for any other server error.
	 */
	public abstract void handleServerError(int httpStatusCode, int errorType);		
	
}
