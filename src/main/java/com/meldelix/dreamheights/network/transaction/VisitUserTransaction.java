/*
 * Sends the caller's JSON to SkybridgeController's visitUser and flags the transaction as
 * requiring a response. The parameters reach the superclass unchanged.
 */
package com.meldelix.dreamheights.network.transaction;

import com.meldelix.mobile.transport.ZMTransaction;
import com.meldelix.mobile.transport.ZMTransactionListener;

import org.json.JSONObject;

public class VisitUserTransaction extends ZMTransaction {

	public VisitUserTransaction(final JSONObject inObject, final ZMTransactionListener inListener) {
		
		super(inObject, inListener);
		_controllerName = "SkybridgeController";
		_functionName = "visitUser";
		setRequiresResponse(true);
	}

}
