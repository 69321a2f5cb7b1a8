/*
 * Builds a UserController saveHeartsLog transaction that carries a new hearts balance, the old
 * balance and a consumption label. The constructor is private, so the static factory is the only
 * way in: it assembles the JSON, then constructs the transaction flagged as requiring a response.
 */
package com.meldelix.dreamheights.network.transaction;

import com.meldelix.mobile.transport.ZMTransaction;
import com.meldelix.mobile.transport.ZMTransactionListener;

import org.json.JSONException;
import org.json.JSONObject;

public class CSSaveHeartsLogTransaction extends ZMTransaction{

	private CSSaveHeartsLogTransaction(final JSONObject inObject,	final ZMTransactionListener inListener) {
		
		super(inObject, inListener);
		_controllerName = "UserController";
		_functionName = "saveHeartsLog";
		setRequiresResponse(true);
	}
	
	public static CSSaveHeartsLogTransaction createCSSaveHeartsLogTransaction(final int inNewBalance,
																		  final int inOldBalance,
																		  String inConsumption,	
																		  final ZMTransactionListener inListener) { 
		
		final JSONObject parameter = new JSONObject();
		// A null label is sent as the literal text "null", so the consumption key is present in
		// every request.
		if (inConsumption == null) {
			inConsumption = "null";
		}
		try {
			parameter.put("hearts",inNewBalance);
			parameter.put("oldHearts",inOldBalance);
			parameter.put("consumption",inConsumption);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		final CSSaveHeartsLogTransaction transaction = new CSSaveHeartsLogTransaction(parameter, inListener);
		return transaction;
	}
	
}
