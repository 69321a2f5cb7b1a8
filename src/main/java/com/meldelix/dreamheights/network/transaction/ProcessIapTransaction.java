/*
 * Targets GameIapController in two steps: the constructor sets only the controller and listener,
 * and processTransaction later sets the function name and adds the signed data and signature to
 * the inherited parameter object. The public constants name status codes, one as a string and the
 * rest as ints from 0 to 6.
 */
package com.meldelix.dreamheights.network.transaction;

import com.meldelix.mobile.transport.ZMTransaction;
import com.meldelix.mobile.transport.ZMTransactionListener;
import com.meldelix.sdk.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ProcessIapTransaction extends ZMTransaction {

	public JSONObject _result;
	
	public static final String STATUS_OK = "ok"; 
	public static final int STATUS_INVALID_PARAMS = 0;
	public static final int STATUS_ALREADY_EXISTS = 1;
	public static final int STATUS_INVALID_DATE = 2;
	public static final int STATUS_RECEIPT_INVALID = 3;
	public static final int STATUS_NOT_GRANTED = 4;
	public static final int STATUS_NOT_A_PURCHASE = 5;
	public static final int STATUS_GRANTED = 6;
	private static final String LOG_TAG = "ProcessIapTransaction";
	private static final String CONTROLLER_NAME = "GameIapController";
	
	public ProcessIapTransaction(final ZMTransactionListener inListener) {
		super(inListener);
		_controllerName = CONTROLLER_NAME;
	}
	/**
	 * Until this runs, _functionName keeps whatever the superclass set, because the constructor
	 * never assigns it. It writes into the existing _parameters object rather than replacing it.
	 */
	public void processTransaction(final String inSignedData, final String inSignature) {
		_functionName = "processAndroidMarketTransaction";
		try {
			_parameters.put("signedData", inSignedData);
			// A null signature is sent as an empty string, so the signature key is always present.
			if (inSignature != null) {
				_parameters.put("signature",inSignature);
			}else {
				_parameters.put("signature", "");
			}
		} catch (final JSONException ex) {
			Log.e(LOG_TAG, "Unable to create processTransaction parameters", ex);
		}
		
	}

}
