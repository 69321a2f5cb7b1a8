/*
 * Bridges billing answers to app code. ResponseHandler keeps one registered observer and calls its
 * package-private methods. Those methods either start the buy page from the stored activity or
 * post the abstract callbacks onto the stored handler. Posting only queues a Runnable, so the
 * posted callbacks run later on the handler's thread, in the order they were posted, and never
 * inside ResponseHandler's lock. The activity must stay valid while the observer is registered,
 * because the buy page is started from it.
 */
package com.meldelix.toybox.payments;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.util.Log;

import com.meldelix.toybox.payments.BillingConstants.PurchaseState;
import com.meldelix.toybox.payments.BillingConstants.ResponseCode;
import com.meldelix.toybox.payments.BillingService.RequestPurchase;
import com.meldelix.toybox.payments.BillingService.RestoreTransactions;

/**
 * An interface for observing changes related to purchases. The methods in this class are called
 * on the handler's thread, so subclasses may update the UI from them. Register an observer with
 * {@link ResponseHandler#register(PurchaseObserver)}.
 */
public abstract class PurchaseObserver {
    private static final String LOG_TAG = "PurchaseObserver";
    /**
     * Used only to launch the buy page; holding it keeps the activity reachable for as long as
     * this observer is.
     */
    private final Activity mActivity;
    private final Handler mHandler;

    public PurchaseObserver(Activity activity, Handler handler) {
        mActivity = activity;
        mHandler = handler;
    }

    /**
     * Called with the answer to {@link BillingService#checkBillingSupported()}.
     */
    public abstract void onBillingSupported(boolean supported);

    /**
     * Called when Market reports a change in a purchase that has passed {@link Security}'s checks.
     *
     * @param quantity the number of items of this kind this purchase accounts for
     * @param verifierResponse whatever the {@link Security.Verifier} stored for the order, or null
     */
    public abstract void onPurchaseStateChange(PurchaseState purchaseState, String itemId, int quantity,
            long purchaseTime, String developerPayload, Object verifierResponse);

    /**
     * Called with Market's response code for a purchase request. RESULT_OK only means the
     * request reached Market; the purchase itself arrives through onPurchaseStateChange.
     */
    public abstract void onRequestPurchaseResponse(RequestPurchase request, ResponseCode responseCode);

    /**
     * Called with Market's response code for a restore transactions request.
     */
    public abstract void onRestoreTransactionsResponse(RestoreTransactions request, ResponseCode responseCode);

    /**
     * Starts Market's buy page from the activity that registered this observer.
     */
    void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
        try {
            // The three zeros change no flags, so the pending intent launches as the billing
            // service built it, with intent as its fill-in.
            mActivity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // A failed launch is only logged; no callback reaches the observer, so the request
            // just never shows a buy page.
            Log.e(LOG_TAG, "error starting activity", e);
        }
    }

    void postPurchaseStateChange(final PurchaseState purchaseState, final String itemId, final int quantity,
            final long purchaseTime, final String developerPayload, final Object verifierResponse) {
        // The parameters are final so the anonymous Runnable can capture them;
        // onPurchaseStateChange sees them only when run executes on the handler's thread.
        mHandler.post(new Runnable() {
            public void run() {
                onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload, verifierResponse);
            }
        });
    }

    void postBillingSupported(final boolean supported) {
        mHandler.post(new Runnable() {
            public void run() {
                onBillingSupported(supported);
            }
        });
    }
}
