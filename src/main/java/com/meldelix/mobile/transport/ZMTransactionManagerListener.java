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
	 * Both the previous error code and the new server error code are passed, so the listener can
	 * compare them.
	 */
	public abstract void handleServerError(int oldErrorCode, int serverErrorCode);		
	
}
