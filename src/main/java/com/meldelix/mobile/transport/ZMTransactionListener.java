package com.meldelix.mobile.transport;

import org.json.JSONObject;

/**
 * Protocol for defining an object as a listener and notifying it of the success
 * or failure of ZMTransaction requests.
 */
public interface ZMTransactionListener {
	
	/**
	 * Called from ZMTransaction with the transaction itself, so one listener can serve several
	 * transactions.
	 */
	public abstract void succeededWithResult(JSONObject result, ZMTransaction trans);
	public abstract void failedWithResult(JSONObject result, ZMTransaction trans);
	/**
	 * Called once no retries remain for the transaction.
	 */
	public abstract void maxRetriesReached(ZMTransaction trans);
	
}
