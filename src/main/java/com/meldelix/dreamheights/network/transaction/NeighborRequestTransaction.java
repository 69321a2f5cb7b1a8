/*
 * Sends the caller's JSON to NeighborController's NeighborRequest and flags the transaction as
 * requiring a response. The parameters pass to the superclass unchanged.
 */
package com.meldelix.dreamheights.network.transaction;

import com.meldelix.mobile.transport.ZMTransaction;
import com.meldelix.mobile.transport.ZMTransactionListener;

import org.json.JSONObject;

public class NeighborRequestTransaction extends ZMTransaction {

	public NeighborRequestTransaction(final JSONObject inParams,final ZMTransactionListener inListener) {
		super(inParams, inListener);
		_controllerName = "NeighborController";
		_functionName = "NeighborRequest";
		setRequiresResponse(true);
	}

}
