/*
 * Builds calls to CrossPromoController for one promo. Construct it with a parameters object, then
 * call acceptPromo, declinePromo or viewedPromo. Each of these sets the function name and writes
 * the promo id under "promoID" into that same object. Calling a second one overwrites both values,
 * so the last call decides what the transaction carries.
 */
package com.meldelix.mobile.transport;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class CrossPromoTransaction extends ZMTransaction {
	private static final String CONTROLLER_NAME = "CrossPromoController";
	private static final String TAG = CrossPromoTransaction.class.getSimpleName();
	public static final String TX_ACCEPT = "acceptPromo";
	public static final String TX_DECLINE = "declinePromo";
	public static final String TX_VIEWED = "viewedPromo";
	

	public CrossPromoTransaction(JSONObject parameters) {
		super(parameters, CONTROLLER_NAME);
	}

	public CrossPromoTransaction(JSONObject parameters, ZMTransactionListener listener) {
		super(parameters, listener, CONTROLLER_NAME);
	}

	/**
	 * A JSONException from put is only logged, so the function name stays set but the id is
	 * absent.
	 */
	public void acceptPromo(int crossPromoId) {
		_functionName = TX_ACCEPT; 
		try {
			_parameters.put("promoID", crossPromoId); //probably should move this hardcode string to a const
		} catch (JSONException e) {
			Log.e(TAG, "acceptPromo caused JSONException", e);
		}
	}
	
	public void declinePromo(int crossPromoId) {
		_functionName = TX_DECLINE; 
		try {
			_parameters.put("promoID", crossPromoId); //probably should move this hardcode string to a const
		} catch (JSONException e) {
			Log.e(TAG, "declinePromo caused JSONException", e);
		}
	}
	
	public void viewedPromo(int crossPromoId) {
		_functionName = TX_VIEWED; 
		try {
			_parameters.put("promoID", crossPromoId); //probably should move this hardcode string to a const
		} catch (JSONException e) {
			Log.e(TAG, "viewedPromo caused JSONException", e);
		}
	}

}
