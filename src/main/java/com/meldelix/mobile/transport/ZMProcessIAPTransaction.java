/*
 * Builds the getProductIds call on IapController. Both constructors fix the controller and
 * function, so only the parameters and listener vary. Package-private access limits creation to
 * this package.
 */
package com.meldelix.mobile.transport;

import org.json.JSONObject;

public class ZMProcessIAPTransaction extends ZMTransaction {
	private static final String CONTROLLER_NAME = "IapController";
	private static final String FUNCTION_NAME = "getProductIds";

	ZMProcessIAPTransaction(JSONObject parameters) {
		super(parameters, CONTROLLER_NAME);
		_functionName = FUNCTION_NAME;
	}

	ZMProcessIAPTransaction(JSONObject parameters, ZMTransactionListener listener) {
		super(parameters, listener, CONTROLLER_NAME);
		_functionName = FUNCTION_NAME;
	}

}
