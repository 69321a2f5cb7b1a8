/*
 * Builds the "init" call on MobileGameController with null parameters and the given listener.
 */
package com.meldelix.mobile.transport;

import org.json.JSONObject;

public class InitTransaction extends ZMTransaction {

	public InitTransaction(ZMTransactionListener listener) {
		super(null, listener, "MobileGameController");
		_functionName="init";
	}
	
	public InitTransaction(JSONObject parameters, ZMTransactionListener listener) {
		this(listener);
	}

}
