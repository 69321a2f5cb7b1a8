/*
 * Parameterless transaction for UserController getAppFriends, built from a listener alone and
 * flagged with setRequiresResponse(true).
 */
package com.meldelix.dreamheights.network.transaction;

import com.meldelix.mobile.transport.ZMTransaction;
import com.meldelix.mobile.transport.ZMTransactionListener;

public class GetFacebookAppFriendsTransaction extends ZMTransaction {

	public GetFacebookAppFriendsTransaction(final ZMTransactionListener inListener) {
		super(inListener);
		_controllerName = "UserController";
		_functionName = "getAppFriends";
		setRequiresResponse(true);
	}

}
