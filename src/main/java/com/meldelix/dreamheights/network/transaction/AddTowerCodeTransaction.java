/*
 * Wraps the caller's JSON parameters and listener in a transaction for NeighborController's
 * anonymousNeighborRequest; it never calls setRequiresResponse, so the superclass default applies.
 */
package com.meldelix.dreamheights.network.transaction;

import com.meldelix.mobile.transport.ZMTransaction;
import com.meldelix.mobile.transport.ZMTransactionListener;

import org.json.JSONObject;

public class AddTowerCodeTransaction extends ZMTransaction {

	public AddTowerCodeTransaction(final JSONObject inObject, final ZMTransactionListener inListener) {
		super(inObject, inListener);
		_controllerName = "NeighborController";
		_functionName = "anonymousNeighborRequest";
	}

}
