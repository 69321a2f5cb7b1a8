/*
 * Keeps at most one PurchaseObserver in a static field and forwards each billing answer to it.
 * Every method takes the class lock, so register, unregister and forwarding never interleave.
 * Answers about billing support and purchase state are posted to the observer's handler. The buy
 * page and request response codes are handed over on the calling thread.
 */
package com.meldelix.toybox.payments;

import android.app.PendingIntent;
import android.content.Intent;

import com.meldelix.toybox.payments.BillingConstants.PurchaseState;
import com.meldelix.toybox.payments.BillingConstants.ResponseCode;
import com.meldelix.toybox.payments.BillingService.RequestPurchase;

/**
 * Passes the billing service's answers on to the registered {@link PurchaseObserver}. Only one
 * observer is held; registering another replaces it. With no observer the answers are dropped,
 * and Market sends unconfirmed purchases again later.
 */
public class ResponseHandler {
    private static PurchaseObserver sPurchaseObserver;

    public static synchronized void register(PurchaseObserver observer) {
        sPurchaseObserver = observer;
    }

    public static synchronized void unregister(PurchaseObserver observer) {
        // Comparing by identity means an observer that was already replaced cannot clear its
        // successor; unregistering any other object leaves the field as it is.
        if (sPurchaseObserver == observer) {
            sPurchaseObserver = null;
        }
    }

    public static synchronized void checkBillingSupportedResponse(boolean supported) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.postBillingSupported(supported);
        }
    }

    /**
     * Starts Market's buy page for a purchase request.
     */
    public static synchronized void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.startBuyPageActivity(pendingIntent, intent);
        }
    }

    /**
     * Called for each purchase that {@link Security#verifyPurchase} let through. A purchased
     * order counts one item; a canceled or refunded one counts none.
     */
    public static synchronized void purchaseResponse(PurchaseState purchaseState, String productId,
            long purchaseTime, String developerPayload, Object verifierResponse) {
        if (sPurchaseObserver != null) {
            // PURCHASED gives quantity 1 and every other state gives 0, so an observer that adds
            // up quantities per item ends with the net count.
            int quantity = (purchaseState == PurchaseState.PURCHASED) ? 1 : 0;
            sPurchaseObserver.postPurchaseStateChange(purchaseState, productId, quantity, purchaseTime,
                    developerPayload, verifierResponse);
        }
    }

    public static synchronized void responseCodeReceived(RequestPurchase request, ResponseCode responseCode) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.onRequestPurchaseResponse(request, responseCode);
        }
    }
}
