/*
 * Sends the caller's JSON to SkybridgeController's getUsersToVisit and flags the transaction as
 * requiring a response. The parameter object is handed to the superclass unchanged.
 */
package com.meldelix.dreamheights.network.transaction;

import com.meldelix.mobile.transport.ZMTransaction;
import com.meldelix.mobile.transport.ZMTransactionListener;

import org.json.JSONObject;

public class GetSkybridgePlayerTransaction extends ZMTransaction {

	public GetSkybridgePlayerTransaction(final JSONObject inObject,	final ZMTransactionListener inListener) {
		
		super(inObject, inListener);
		_controllerName = "SkybridgeController";
		_functionName = "getUsersToVisit";
		setRequiresResponse(true);
	}

}
