/*
 * Checks a store purchase with the game server and blocks until it answers. verifyPurchase queues
 * a ProcessIapTransaction with this object as its listener and waits on that transaction's
 * monitor. Each listener callback stores the server JSON, or null on failure, in the transaction's
 * _result and then notifies. The woken thread turns an "ok" status and its orders into a
 * Security.VerifierResult.
 */
package com.meldelix.dreamheights.iap;

import android.content.Context;

import com.meldelix.dreamheights.network.DreamheightsTransactionManager;
import com.meldelix.dreamheights.network.transaction.ProcessIapTransaction;
import com.meldelix.mobile.transport.ZMTransaction;
import com.meldelix.mobile.transport.ZMTransactionListener;
import com.meldelix.toybox.payments.Security;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IapVerifier implements Security.Verifier, ZMTransactionListener
{
    @SuppressWarnings("unused")
    private static final String     DEBUG_TAG   = "IapVerifier";

    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile IapVerifier mInstance = null;

    public static IapVerifier getInstance() {
        if (mInstance == null) {
            synchronized (IapVerifier.class) {
                if (mInstance == null) {
                    mInstance = new IapVerifier();
                }
            }
        }
        return mInstance;
    }

    private IapVerifier()
    {

    }

    /**
     * A null signedData skips the server round trip and returns a VerifierResult with nothing
     * added.
     */
    @SuppressWarnings("synthetic-access")
    @Override
    public Security.VerifierResult verifyPurchase(Context context, String signedData, String signature, JSONArray transactions)
    {
        Security.VerifierResult verifierResult = new Security.VerifierResult();
        if (signedData != null) {
            ProcessIapTransaction transaction = new ProcessIapTransaction(this);
            transaction.processTransaction( signedData, signature );
            DreamheightsTransactionManager.getManager().addTransaction(transaction, true);
            // Waiting on the transaction's monitor pairs with the synchronized notify in the three
            // callbacks below.
            synchronized (transaction) {
                try {
                    transaction.wait();
                } catch (InterruptedException ex) {
                    // ignore these.
                }
            }

            JSONObject result = transaction._result;
            // Only a non-null result whose status string is exactly "ok" marks the signature
            // verified. After a failure _result is null, so nothing is added.
            if ((result != null) && "ok".equals(result.optString("status", null)))
            {
                verifierResult.signatureVerified();
                JSONArray orders = result.optJSONArray("orders");
                if (orders != null) {
                    // Orders are walked from last to first. An entry that is not an object, or has
                    // no transactionId, throws JSONException and is skipped. A missing completed
                    // flag counts as false.
                    for (int x = orders.length() - 1; x >= 0; x--) {
                        try {
                            JSONObject order = orders.getJSONObject(x);
                            verifierResult.addTransactionResponse(
                                order.getString("transactionId"),
                                order,
                                order.optBoolean("completed", false));
                        } catch (JSONException ex) {
                            // skip bad orders
                        }
                    }
                }
            }
        }

        return verifierResult;
    }

    @Override
    public void failedWithResult(JSONObject result, ZMTransaction transaction)
    {
        // Clearing _result makes verifyPurchase treat the purchase as unverified once it wakes.
        synchronized (transaction) {
            ((ProcessIapTransaction)transaction)._result = null;
            transaction.notify();
        }

    }

    @Override
    public void maxRetriesReached(ZMTransaction transaction)
    {
        // Running out of retries is reported the same way as a server failure.
        synchronized (transaction) {
            ((ProcessIapTransaction)transaction)._result = null;
            transaction.notify();
        }
    }

    @Override
    public void succeededWithResult(JSONObject result, ZMTransaction transaction)
    {
        synchronized (transaction) {
            ((ProcessIapTransaction)transaction)._result = result;
            transaction.notify();
        }
    }

}
