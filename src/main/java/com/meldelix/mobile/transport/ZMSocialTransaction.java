/*
 * Social-graph requests built without a controller. Each of getAppFriends, getNeighbors and
 * getPotentialNeighbours sets both the controller and the function name, so the last one called
 * decides the request.
 */
package com.meldelix.mobile.transport;

import org.json.JSONObject;

public class ZMSocialTransaction extends ZMTransaction {
	public static final String KEY_APP_FRIEINDS = "appFriends";
	
	public ZMSocialTransaction(JSONObject parameters, ZMTransactionListener listener) {
		super(parameters, listener);
	}
	
	public void getAppFriends() {
		setControllerName("MobileUserController");
		setFunctionName("getAppFriends");
	}

	public void getNeighbors() {
		setControllerName("UserController");
		setFunctionName("getNeighbors");
	}

	public void getPotentialNeighbours() {
		setControllerName("ZMSocialGraphController");
		setFunctionName("getPotentialNeighbors");
	}

}
