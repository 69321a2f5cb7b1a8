/*
 * Parameterless transaction for getProductIds on GameIapController, flagged as requiring a
 * response. The controller name is held in a constant that has the same value
 * ProcessIapTransaction uses.
 */
package com.meldelix.dreamheights.network.transaction;

import com.meldelix.mobile.transport.ZMTransaction;
import com.meldelix.mobile.transport.ZMTransactionListener;

public class GetProductIdTransaction extends ZMTransaction {

	private static final String CONTROLLER_NAME = "GameIapController";
	
	public GetProductIdTransaction(final ZMTransactionListener inListener) {
		super(inListener);
		_controllerName = CONTROLLER_NAME;
		_functionName = "getProductIds";
		setRequiresResponse(true);
	}

}
