/*
 * Builds a StateController saveGameState transaction that requires a response. Its parameters are
 * not given at construction; setGameStateParameter builds a fresh JSON object and stores it as the
 * transaction's parameters.
 */
package com.meldelix.dreamheights.network.transaction;

import android.os.Build;

import com.meldelix.mobile.transport.ZMTransaction;
import com.meldelix.mobile.transport.ZMTransactionListener;

import org.json.JSONObject;

public class PushGameStateTransaction extends ZMTransaction {

	public PushGameStateTransaction(final ZMTransactionListener inListener) {
		super(inListener);
		_controllerName = "StateController";
		_functionName = "saveGameState";
		setRequiresResponse(true);
	}

	public void setGameStateParameter(final String inGameStateJson, final String inStateCounter, final String inDeviceId, final boolean mForce){
		
		final JSONObject param = new JSONObject();

		try {
			param.put("gameState",inGameStateJson);
			param.put("stateCounter",inStateCounter);
			param.put("force",mForce);
			param.put("deviceId",inDeviceId);
			// Seconds, not milliseconds, because integer division drops the remainder: 1500 ms
			// becomes 1.
			param.put("timestamp",System.currentTimeMillis() / 1000);
			param.put("deviceName",Build.MODEL);
			// The new object is assigned only after every put succeeds, so on an exception the
			// previous _parameters stay in place.
			_parameters = param;
		} 
		catch(final Exception e) {
			e.printStackTrace();
		}
	}
}
