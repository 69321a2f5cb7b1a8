/*
 * Passes the caller's JSON unchanged to the superclass and targets UserSessionController's create
 * function. The transaction is flagged with setRequiresResponse(true).
 */
package com.meldelix.dreamheights.network.transaction;

import com.meldelix.mobile.transport.ZMTransaction;
import com.meldelix.mobile.transport.ZMTransactionListener;

import org.json.JSONObject;

public class CreateTransaction extends ZMTransaction {

	public CreateTransaction(final JSONObject inObject,	final ZMTransactionListener inListener) {
		super(inObject, inListener);
		_controllerName = "UserSessionController";
		_functionName = "create";
		setRequiresResponse(true);
	}

}
