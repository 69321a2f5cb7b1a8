/*
 * Sends the caller's JSON to NeighborController's AcceptNeighborRequest and flags the transaction
 * as requiring a response. The parameters pass to the superclass unchanged.
 */
package com.meldelix.dreamheights.network.transaction;

import com.meldelix.mobile.transport.ZMTransaction;
import com.meldelix.mobile.transport.ZMTransactionListener;

import org.json.JSONObject;

public class NeighborAcceptTransaction extends ZMTransaction {

	public NeighborAcceptTransaction(final JSONObject inObject,	final ZMTransactionListener inListener) {
		
		super(inObject, inListener);
		_controllerName = "NeighborController";
		_functionName = "AcceptNeighborRequest";
		setRequiresResponse(true);
	}

}
