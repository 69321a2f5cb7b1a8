/*
 * Targets ZMessageCenterController removeEvent with the caller's JSON. ZMCTransaction with index 2
 * reaches the same function, but this class does not call setRequiresResponse.
 */
package com.meldelix.dreamheights.network.transaction;

import com.meldelix.mobile.transport.ZMTransaction;
import com.meldelix.mobile.transport.ZMTransactionListener;

import org.json.JSONObject;

public class ZMCRemoveEventTransaction extends ZMTransaction {

	public ZMCRemoveEventTransaction(JSONObject inRequest,
			ZMTransactionListener inListener) {
		super(inRequest, inListener);
		_controllerName = "ZMessageCenterController";
        _functionName = "removeEvent";
	}

}
