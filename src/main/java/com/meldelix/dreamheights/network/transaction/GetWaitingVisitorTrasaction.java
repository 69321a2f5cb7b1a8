/*
 * Parameterless transaction for SkybridgeController getWaitingVisitors, built from only a listener
 * and flagged with setRequiresResponse(true).
 */
package com.meldelix.dreamheights.network.transaction;

import com.meldelix.mobile.transport.ZMTransaction;
import com.meldelix.mobile.transport.ZMTransactionListener;

public class GetWaitingVisitorTrasaction extends ZMTransaction {

	public GetWaitingVisitorTrasaction(final ZMTransactionListener inListener) {
		super(inListener);
		_controllerName = "SkybridgeController";
		_functionName = "getWaitingVisitors";
		setRequiresResponse(true);
	}

	

}
