/*
 * Sends the caller's JSON to StateController's takeGameState and flags the transaction as
 * requiring a response. The parameters pass to the superclass unchanged.
 */
package com.meldelix.dreamheights.network.transaction;

import com.meldelix.mobile.transport.ZMTransaction;
import com.meldelix.mobile.transport.ZMTransactionListener;

import org.json.JSONObject;

public class TakeServerGameStateTransaction extends ZMTransaction {

	public TakeServerGameStateTransaction(final JSONObject inObject,	final ZMTransactionListener inListener) {
		
		super(inObject, inListener);
		_controllerName = "StateController";
		_functionName = "takeGameState";
		setRequiresResponse(true);
	}

}
