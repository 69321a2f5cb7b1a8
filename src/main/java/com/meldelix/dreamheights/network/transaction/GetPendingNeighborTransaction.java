/*
 * Parameterless transaction for UserController getPendingNeighbors, built from the listener alone;
 * setRequiresResponse is never called, so the superclass default stays.
 */
package com.meldelix.dreamheights.network.transaction;

import com.meldelix.mobile.transport.ZMTransaction;
import com.meldelix.mobile.transport.ZMTransactionListener;

public class GetPendingNeighborTransaction extends ZMTransaction {

	public GetPendingNeighborTransaction(final ZMTransactionListener inListener) {
		
		super(inListener);
		_controllerName = "UserController";
		_functionName = "getPendingNeighbors";
	}

}
