/*
 * Selects one of three ZMessageCenterController functions by an int index, so a single class
 * covers getEvents, clickEvent and removeEvent. Each one is flagged as requiring a response, and
 * the JSON passes to the superclass unchanged.
 */
package com.meldelix.dreamheights.network.transaction;

import com.meldelix.mobile.transport.ZMTransaction;
import com.meldelix.mobile.transport.ZMTransactionListener;

import org.json.JSONObject;

public class ZMCTransaction extends ZMTransaction {
    private static final String ZMC_CONTROLLER = "ZMessageCenterController",
                                mFunctionArray[] = {"getEvents",
                                                    "clickEvent",
                                                    "removeEvent"};

    /**
     * Each value is a position in mFunctionArray, so the two lists must stay in the same order.
     */
    public static final int ZMC_GET_EVENT_FUNCTION = 0,
                            ZMC_CLICK_EVENT_FUNCTION = 1,
                            ZMC_REMOVE_EVENT_FUNCTION = 2;

    public ZMCTransaction(JSONObject inObject, ZMTransactionListener inListener,int functionIndex) {
        super(inObject, inListener);
        _controllerName = ZMC_CONTROLLER;

        // Any index outside 0 to 2 falls back to getEvents: for example, 3 or -1 becomes 0. This
        // keeps the array lookup in range.
        if (functionIndex < 0 || functionIndex > 2) {
            functionIndex = ZMC_GET_EVENT_FUNCTION;
        }
        _functionName = mFunctionArray[functionIndex];
		setRequiresResponse(true);
    }

}
