package com.meldelix.toybox.payments;

import android.content.Context;
import android.util.Log;

import com.meldelix.toybox.Toybox;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nonce handling and purchase verification for in-app billing.
 */
public class Security {
    private static final String LOG_TAG = Security.class.getName();
    private static Verifier mVerifier;

    /** The random number generator */
    private static final SecureRandom sRandom = new SecureRandom();

    /**
     * Contains the nonces that have been generated for purchase requests
     * to help prevent certain replay attacks.
     */
    private static HashSet<Long> sKnownNonces = new HashSet<Long>();


    /**
     * Generates a random nonce and then stores that nonce in the set
     * of known nonces.
     *
     * @return the new nonce
     */
    public static long generateNonce() {
        // The set keeps a repeated value only once, so one removeNonce forgets it for every
        // request that received it.
        long nonce = sRandom.nextLong();
        sKnownNonces.add(nonce);
        return nonce;
    }

    /**
     * Removes Nonce from our set of stored nonces.
     *
     * @param nonce the nonce to remove
     */
    public static void removeNonce(long nonce) {
        sKnownNonces.remove(nonce);
    }

    /**
     * Checks if the nonce exists in our set of stored nonces.
     *
     * @param nonce the nonce to check
     * @return true if the nonce exists in the set of stored nonces
     */
    public static boolean isNonceKnown(long nonce) {
        return sKnownNonces.contains(nonce);
    }

    /**
     * Sets the verifier which will be used to verify signatures and other purchase responses.
     *
     * @param verifier the verifier to use
     */
    public static void setVerifier(Verifier verifier) {
        // The field is static, so one verifier serves every caller. Until it is set,
        // verifyPurchase returns null for all data.
        mVerifier = verifier;
    }

    /**
     * Verifies the data packet returned in the purchase or entitlement response
     * using the configured verifier, and collects the verified purchases.
     *
     * @param signedData the signed JSON string (signed, not encrypted)
     * @param signature the signature for the data, signed with the private key
     * @return the verified purchases if the nonce contained in the data is found in the list
     * of known nonces and the signature was validated successfully, null otherwise.
     */
    public static ArrayList<VerifiedPurchase> verifyPurchase(Context context, String signedData, String signature) {
        ArrayList<VerifiedPurchase> allPurchases;

        // A missing verifier, null data, unparsable JSON or a bad signature all return null
        // without touching the nonce set.
        if (mVerifier == null) {
            if (BillingConstants.DEBUG_MODE) Log.e(LOG_TAG, "Verifier was not provided - Billing cannot verify purchases!");
            return null;
        }

        if (signedData == null) {
            if (BillingConstants.DEBUG_MODE) Log.e(LOG_TAG, "data is null");
            return null;
        }

        if (BillingConstants.DEBUG_MODE) Log.i(LOG_TAG, "signedData: " + signedData);

        long nonce;
        int length;
        JSONArray jTransactionsArray;

        try {
            JSONObject jObject = new JSONObject(signedData);
            // A missing nonce reads as 0, which passes the later check only if 0 was generated.
            nonce = jObject.optLong("nonce");
            jTransactionsArray = jObject.optJSONArray("orders");

            // With no orders array the length is 0, and the method later returns null without
            // consuming the nonce.
            length = (jTransactionsArray == null) ? 0 : jTransactionsArray.length();
        } catch (JSONException e) {
            return null;
        }

        // The verifier decides signature validity itself from the raw data and signature;
        // jTransactionsArray may be null here.
        VerifierResult verifyResult = mVerifier.verifyPurchase(context, signedData, signature, jTransactionsArray);

        if (!verifyResult.isValidSignature()) {
            // debugging message to developer, otherwise record it in the app log
            if (BillingConstants.DEBUG_MODE) {
                Log.w(LOG_TAG, "signature does not match data.");
            } else {
                // In release builds the failure goes to the app log instead of logcat.
                Toybox.getLogManager().add("Billing validation failed - signature does not match data");
            }

            return null;
        }

        // The data is valid, but we need to confirm that the nonce
        // matches. A nonce should only ever be used once. If it has
        // been used before, that is a replay attack and we should
        // not accept the data.
        if (!isNonceKnown(nonce)) {
            if (BillingConstants.DEBUG_MODE) Log.w(LOG_TAG, "Nonce not found: " + nonce);
            return null;
        }

        // if we don't have any transactions to parse, don't try to do it
        if( (jTransactionsArray != null) ) {

            allPurchases = new ArrayList<VerifiedPurchase>();

            for (int i = 0; i < length; i++) {
                try {
                    JSONObject jElement = jTransactionsArray.getJSONObject(i);

                    // getInt, getString and getLong throw for a missing key, which ends the whole
                    // call with null.
                    int response = jElement.getInt("purchaseState");
                    BillingConstants.PurchaseState purchaseState = BillingConstants.PurchaseState.valueOf(response);
                    String productId = jElement.getString("productId");
                    long purchaseTime = jElement.getLong("purchaseTime");
                    // Orders without an orderId use "", so the verifier must record them under ""
                    // for them to count as successful.
                    String orderId = jElement.optString("orderId", "");
                    String notificationId = null;
                    // notificationId is not always sent.
                    if (jElement.has("notificationId")) {
                        notificationId = jElement.getString("notificationId");
                    }

                    String developerPayload = jElement.optString("developerPayload", null);

                    // Only add purchases that are actually purchases, or that at least were verified
                    // successfully on our backend.
                    if (purchaseState != BillingConstants.PurchaseState.PURCHASED || verifyResult.isSuccessfulTransaction(orderId)) {
                        // Orders in any state other than PURCHASED are always passed on. PURCHASED
                        // orders are passed on only when the verifier marked their orderId
                        // successful.
                        allPurchases.add(new VerifiedPurchase(purchaseState, notificationId, productId, orderId,
                                purchaseTime, developerPayload, verifyResult.getTransactionResponse(orderId)));
                    }
                }
                catch (JSONException e) {
                    if (BillingConstants.DEBUG_MODE) Log.e(LOG_TAG, "JSON exception: ", e);
                    return null;
                }
            }

            // The nonce is removed only after every order has parsed, so replaying the same data
            // then fails the nonce check. A JSON error in any order returns null and leaves the
            // nonce known.
            removeNonce(nonce);
        } else {
            allPurchases = null;
        }

        return allPurchases;
    }


    /**
     * Interface allowing consumers to provide their own implementation of purchase
     * verification, as well as define how to identify successful transactions, and what additional
     * data they might be interested in.
     */
    public interface Verifier {
        /**
         * Method is called to verify the signature and the transactions of the signed data. This
         * method should verify the purchase on its backend, and provide a success/failure
         * response. Additionally can provide any additional data in the purchase transaction
         * response which should be kept alongside the VerifiedPurchase object that will be
         * created for the transaction.
         *
         * @param context The app or activity context calling this, used in case you need to
         *                display an alert message.
         * @param signedData Raw string of all signed transaction data.
         * @param signature Raw string of transaction signature data.
         * @param transactionsArray Parsed JSONArray of only the purchase data being verified.
         *
         * @return Result object to indicate individual success/failures, and optional additional
         * data to be returned in VerifiedPurchase.
         */
        VerifierResult verifyPurchase(Context context, String signedData, String signature, JSONArray transactionsArray);
    }


    /**
     * Container class for allowing verifier to mark down individual transaction successes/failures,
     * and add any additional data, if needed.
     */
    public static class VerifierResult {
        protected List<String> _successfulTransactions;
        protected Map<String, Object> _transactionResponses;
        protected boolean _validSignature;

        /**
         * A result stays invalid until signatureVerified is called, so a verifier that never calls
         * it causes every purchase to be rejected.
         */
        public VerifierResult() {
            _validSignature = false;
        }

        public void signatureVerified() {
            _validSignature = true;
        }

        public boolean isValidSignature() {
            return _validSignature;
        }

        /**
         * A response is stored even when success is false. Repeating an id overwrites its response
         * and adds the id to the success list again.
         */
        public void addTransactionResponse(String transactionId, Object response, boolean success) {
            if (success) {
                if (_successfulTransactions == null) {
                    _successfulTransactions = new ArrayList<String>();
                }
                _successfulTransactions.add(transactionId);
            }

            if (_transactionResponses == null) {
                _transactionResponses = new HashMap<String, Object>();
            }
            _transactionResponses.put(transactionId, response);
        }

        public boolean isSuccessfulTransaction(String transactionId) {
            return (_successfulTransactions == null) ? false : _successfulTransactions.contains(transactionId);
        }

        /**
         * Null when the verifier recorded nothing for this id.
         */
        public Object getTransactionResponse(String transactionId) {
            return (_transactionResponses == null) ? null : _transactionResponses.get(transactionId);
        }
    }

    /**
     * A class that is used to abstract necessary information from the signed purchase
     * transaction data, and combine with any additional data set by the verifier.
     */
    public static class VerifiedPurchase {
        /**
         * The PurchaseState of the purchase.
         */
        public BillingConstants.PurchaseState purchaseState;

        /**
         * The id of the notification that was sent about this
         * receipt. This field may be null if the receipt was returned to
         * the client but a notification was never sent.
         */
        public String notificationId;

        /**
         * The String SKU that was purchased, if any.
         */
        public String productId;

        /**
         * The generated orderId for this receipt. Empty if it was not sent.
         */
        public String orderId;

        /**
         * The time the purchase was made.
         */
        public long purchaseTime;

        /**
         * The developer specified payload set along with the purchase request.
         */
        public String developerPayload;

        /**
         * Any additional data returned by the custom verifier. Can be null if no data is returned.
         */
        public Object verifierResponse;

        /**
         * The response is whatever the verifier stored under this orderId, or null.
         */
        public VerifiedPurchase(BillingConstants.PurchaseState state, String notificationId, String productId,
                                String orderId, long purchaseTime, String developerPayload, Object response) {
            this.purchaseState = state;
            this.notificationId = notificationId;
            this.productId = productId;
            this.orderId = orderId;
            this.purchaseTime = purchaseTime;
            this.developerPayload = developerPayload;
            this.verifierResponse = response;
        }
    }


}
