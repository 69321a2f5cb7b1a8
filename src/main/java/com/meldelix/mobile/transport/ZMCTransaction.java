/*
 * Wraps calls to ZMessageCenterController with caller-supplied parameters.
 */
package com.meldelix.mobile.transport;

import org.json.JSONObject;

public class ZMCTransaction extends ZMTransaction {
	private static final String CONTROLLER_NAME = "ZMessageCenterController";

	public ZMCTransaction(JSONObject parameters) {
		super(parameters, CONTROLLER_NAME);
	}

	public ZMCTransaction(JSONObject parameters, ZMTransactionListener listener) {
		super(parameters, listener, CONTROLLER_NAME);
	}
	
	/**
	 * Selects getEvents as the function; the parameters stay as given at construction.
	 */
	protected void getEventData() {
		_functionName = "getEvents";
	}
}
