/*
 * Carries an add-friend code. The constructor passes null parameters up, then sets _parameters to
 * a new object holding only "code" and also keeps the code in mFriendCode.
 */
package com.meldelix.mobile.transport;

import org.json.JSONException;
import org.json.JSONObject;

public class ZMAddFriendViaCodeTransaction extends ZMTransaction {

	String mFriendCode;
	
	public ZMAddFriendViaCodeTransaction(String pCode, ZMTransactionListener listener) {
		super(null, listener);
		//Function and controller names are unknown yet.
		JSONObject obj = new JSONObject();
		try {
			obj.put("code", pCode);
		} catch (JSONException e) {
		}
		_parameters = obj;
		mFriendCode = pCode;
	}
	
	@Override
	public String getControllerFunctionName() {
		return "Notsure.yet";
	}

	public String getFriendCode() {
		return mFriendCode;
	}

	/**
	 * Changes only mFriendCode; the "code" already stored in _parameters keeps its old value.
	 */
	public void setFriendCode(String pFriendCode) {
		mFriendCode = pFriendCode;
	}

}
