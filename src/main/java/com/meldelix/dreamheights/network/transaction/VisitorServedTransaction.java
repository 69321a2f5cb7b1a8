/*
 * Sends the caller's JSON to SkybridgeController's serveUser and flags the transaction as
 * requiring a response. The parameters pass to the superclass unchanged.
 */
package com.meldelix.dreamheights.network.transaction;

import com.meldelix.mobile.transport.ZMTransaction;
import com.meldelix.mobile.transport.ZMTransactionListener;

import org.json.JSONObject;

public class VisitorServedTransaction extends ZMTransaction {

	public VisitorServedTransaction(final JSONObject inObject,	final ZMTransactionListener inListener) {
		
		super(inObject, inListener);
		_controllerName = "SkybridgeController";
		_functionName = "serveUser";
		setRequiresResponse(true);
	}

}
