/*
 * Parameterless transaction for UserSessionController getCSLink, built from the listener alone; it
 * leaves the response requirement at the superclass default.
 */
package com.meldelix.dreamheights.network.transaction;

import com.meldelix.mobile.transport.ZMTransaction;
import com.meldelix.mobile.transport.ZMTransactionListener;

public class GetCSLinkTransaction extends ZMTransaction {

	public GetCSLinkTransaction(final ZMTransactionListener inListener) {
		super(inListener);
		_controllerName = "UserSessionController";
		_functionName = "getCSLink";
	}

}
