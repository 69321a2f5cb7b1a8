/*
 * Parameterless transaction for UserController getNeighbors, built from a listener alone and
 * flagged with setRequiresResponse(true).
 */
package com.meldelix.dreamheights.network.transaction;

import com.meldelix.mobile.transport.ZMTransaction;
import com.meldelix.mobile.transport.ZMTransactionListener;

public class GetFacebookNeighborsTransaction extends ZMTransaction {

	public GetFacebookNeighborsTransaction(
			final ZMTransactionListener inListener) {
		super(inListener);
		_controllerName = "UserController";
		_functionName = "getNeighbors";
		setRequiresResponse(true);
	}

}
