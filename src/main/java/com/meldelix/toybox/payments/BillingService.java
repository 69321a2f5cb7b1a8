/*
 * All billing requests follow one path: runRequest sends a request at once if the shared binder is
 * set, and otherwise queues it and binds, after which onServiceConnected drains the queue in
 * order. The binder, the queue and the table of sent requests are static, so the app's own
 * instance and the instances started for broadcasts all share them. Ids that Market returns key
 * that table until checkResponseCode routes the matching code and drops the entry. Signed purchase
 * data is verified on a background thread before the observer sees it and before its notifications
 * are confirmed.
 */
package com.meldelix.toybox.payments;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;
import com.meldelix.toybox.payments.BillingConstants.ResponseCode;
import com.meldelix.toybox.payments.Security.VerifiedPurchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Talks to Android Market's in-app billing service (protocol version 2). Requests are queued
 * until the service is bound, then sent; Market answers a request at once with a request id and
 * later with broadcasts that {@link BillingReceiver} hands back to this service. Purchase data
 * only reaches the {@link PurchaseObserver} after {@link Security#verifyPurchase} has let it
 * through, and only those purchases are confirmed to Market.
 *
 * The app creates one with the constructor and {@link #setContext(Context)}; the receiver starts
 * it as a service for each broadcast. The bound Market service and the sent requests are shared
 * by both.
 */
public class BillingService extends Service implements ServiceConnection {
    private static final String LOG_TAG = "BillingService";

    /** The service connection to the remote MarketBillingService. */
    private static IMarketBillingService mService;

    /** Requests waiting for the service to be bound. */
    private static LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();

    /** Requests sent to Market, by request id, waiting for their response code. */
    private static HashMap<Long, BillingRequest> mSentRequests = new HashMap<Long, BillingRequest>();

    /**
     * The base class for all requests that use the MarketBillingService.
     */
    abstract class BillingRequest {
        /**
         * Lets runPendingRequests call stopSelf with the highest start id once queued requests
         * have run; only ids of zero or more ever reach stopSelf.
         */
        private final int mStartId;
        /**
         * Set by run. Only values of zero or more enter mSentRequests, so
         * BILLING_RESPONSE_INVALID_REQUEST_ID leaves the request untracked.
         */
        protected long mRequestId;

        /**
         * @param startId the service start id to stop once this request is done, or -1 when the
         * request was not made by starting the service
         */
        public BillingRequest(int startId) {
            mStartId = startId;
        }

        public int getStartId() {
            return mStartId;
        }

        /**
         * Runs the request now if the service is bound, otherwise queues it and binds.
         *
         * @return false if the billing service could not be bound
         */
        public boolean runRequest() {
            // When mService is already bound, the request is sent now and never queued.
            if (runIfConnected()) {
                return true;
            }

            // Binding is asynchronous, so the request waits in the static queue until
            // onServiceConnected runs it; each request queued this way makes its own bindService
            // call.
            if (bindToMarketBillingService()) {
                // Add a pending request to run when the service is connected.
                mPendingRequests.add(this);
                return true;
            }
            // The request is neither sent nor queued; the false result is the only sign of
            // failure, and no response will arrive.
            return false;
        }

        public boolean runIfConnected() {
            if (mService != null) {
                try {
                    // Recording the id lets checkResponseCode route Market's later RESPONSE_CODE
                    // broadcast back to this object.
                    mRequestId = run();
                    if (mRequestId >= 0) {
                        mSentRequests.put(mRequestId, this);
                    }
                    // Returns true once run has returned, even with an invalid id, because the
                    // request was delivered and must leave the queue.
                    return true;
                } catch (RemoteException e) {
                    // A crashed remote call clears mService and returns false, so
                    // runPendingRequests binds again and retries this request.
                    onRemoteException(e);
                }
            }
            return false;
        }

        protected void onRemoteException(RemoteException e) {
            Log.w(LOG_TAG, "remote billing service crashed");
            // Clearing the shared binder makes every later request queue and bind again, instead
            // of calling a dead service.
            mService = null;
        }

        /**
         * Sends the request to Market.
         *
         * @return the request id Market gave it, or BILLING_RESPONSE_INVALID_REQUEST_ID when no
         * response code is to follow
         */
        protected abstract long run() throws RemoteException;

        /**
         * Called with the response code Market broadcast for this request.
         */
        protected void responseCodeReceived(ResponseCode responseCode) {
        }

        protected Bundle makeRequestBundle(String method) {
            Bundle request = new Bundle();
            request.putString(BillingConstants.BILLING_REQUEST_METHOD, method);
            request.putInt(BillingConstants.BILLING_REQUEST_API_VERSION, 1);
            // getPackageName needs a base context, so setContext or a service start must come
            // before any request is built.
            request.putString(BillingConstants.BILLING_REQUEST_PACKAGE_NAME, getPackageName());
            return request;
        }

        protected void logResponseCode(String method, Bundle response) {
            if (BillingConstants.DEBUG_MODE) {
                // A code missing from the bundle reads as 0, which is RESULT_OK.
                ResponseCode responseCode = ResponseCode.valueOf(response.getInt(BillingConstants.BILLING_RESPONSE_RESPONSE_CODE));
                Log.e(LOG_TAG, method + " received " + responseCode.toString());
            }
        }
    }

    /**
     * Asks Market whether in-app billing is supported; the answer goes to the observer.
     */
    class CheckBillingSupported extends BillingRequest {
        public CheckBillingSupported() {
            // -1 marks a request the app made directly, so running it never stops the service.
            super(-1);
        }

        @Override
        protected long run() throws RemoteException {
            Bundle request = makeRequestBundle("CHECK_BILLING_SUPPORTED");
            Bundle response = mService.sendBillingRequest(request);
            int responseCode = response.getInt(BillingConstants.BILLING_RESPONSE_RESPONSE_CODE);
            // Only code 0, RESULT_OK, counts as supported; for example, 3
            // (RESULT_BILLING_UNAVAILABLE) gives false.
            boolean billingSupported = (responseCode == ResponseCode.RESULT_OK.ordinal());
            ResponseHandler.checkBillingSupportedResponse(billingSupported);
            // The answer is complete in the synchronous response, so no response code is awaited
            // and the request is not tracked.
            return BillingConstants.BILLING_RESPONSE_INVALID_REQUEST_ID;
        }
    }

    /**
     * Asks Market to buy an item. Market answers with its buy page, which is started from the
     * observer's activity; the outcome comes back as a response code and, when paid, a
     * notification.
     */
    public class RequestPurchase extends BillingRequest {
        public final String mProductId;
        public final String mDeveloperPayload;

        public RequestPurchase(String itemId, String developerPayload) {
            super(-1);
            mProductId = itemId;
            mDeveloperPayload = developerPayload;
        }

        public String getProductId() {
            return mProductId;
        }

        @Override
        protected long run() throws RemoteException {
            Bundle request = makeRequestBundle("REQUEST_PURCHASE");
            request.putString(BillingConstants.BILLING_REQUEST_ITEM_ID, mProductId);
            // Note that the developer payload is optional.
            if (mDeveloperPayload != null) {
                request.putString(BillingConstants.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
            }
            Bundle response = mService.sendBillingRequest(request);
            PendingIntent pendingIntent = response.getParcelable(BillingConstants.BILLING_RESPONSE_PURCHASE_INTENT);
            // With no buy page intent there is nothing to start; the invalid id means no response
            // code is tracked for this request.
            if (pendingIntent == null) {
                Log.e(LOG_TAG, "Error with requestPurchase");
                return BillingConstants.BILLING_RESPONSE_INVALID_REQUEST_ID;
            }

            Intent intent = new Intent();
            ResponseHandler.buyPageIntentResponse(pendingIntent, intent);
            // The returned id lets the later RESPONSE_CODE broadcast, such as
            // RESULT_USER_CANCELED, reach responseCodeReceived below.
            return response.getLong(BillingConstants.BILLING_RESPONSE_REQUEST_ID,
                    BillingConstants.BILLING_RESPONSE_INVALID_REQUEST_ID);
        }

        @Override
        protected void responseCodeReceived(ResponseCode responseCode) {
            // Only RequestPurchase forwards response codes; the other requests keep the empty base
            // method.
            ResponseHandler.responseCodeReceived(this, responseCode);
        }
    }

    /**
     * Tells Market that the app has the purchase information for these notifications, so it
     * stops sending them.
     */
    class ConfirmNotifications extends BillingRequest {
        final String[] mNotifyIds;

        public ConfirmNotifications(int startId, String[] notifyIds) {
            super(startId);
            mNotifyIds = notifyIds;
        }

        @Override
        protected long run() throws RemoteException {
            Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
            request.putStringArray(BillingConstants.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
            Bundle response = mService.sendBillingRequest(request);
            // In debug mode the response code is only logged; nothing here reacts to a failed
            // confirmation.
            logResponseCode("confirmNotifications", response);
            return response.getLong(BillingConstants.BILLING_RESPONSE_REQUEST_ID,
                    BillingConstants.BILLING_RESPONSE_INVALID_REQUEST_ID);
        }
    }

    /**
     * Asks Market for the purchase data of these notifications. The data comes back signed, with
     * the nonce made here, in a PURCHASE_STATE_CHANGED broadcast.
     */
    class GetPurchaseInformation extends BillingRequest {
        /**
         * Not final because run creates it, and onRemoteException needs it to remove the nonce.
         */
        long mNonce;
        final String[] mNotifyIds;

        public GetPurchaseInformation(int startId, String[] notifyIds) {
            super(startId);
            mNotifyIds = notifyIds;
        }

        @Override
        protected long run() throws RemoteException {
            // Generated before the call, so the nonce exists for onRemoteException to remove if
            // the send fails.
            mNonce = Security.generateNonce();

            Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
            request.putLong(BillingConstants.BILLING_REQUEST_NONCE, mNonce);
            request.putStringArray(BillingConstants.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
            Bundle response = mService.sendBillingRequest(request);
            logResponseCode("getPurchaseInformation", response);
            return response.getLong(BillingConstants.BILLING_RESPONSE_REQUEST_ID,
                    BillingConstants.BILLING_RESPONSE_INVALID_REQUEST_ID);
        }

        @Override
        protected void onRemoteException(RemoteException e) {
            super.onRemoteException(e);
            // A failed send brings back no signed data for this nonce, so it is removed; if the
            // request runs again, run generates another one.
            Security.removeNonce(mNonce);
        }
    }

    /**
     * A request for every managed purchase of this user, as observers name it; this service
     * sends none.
     */
    public class RestoreTransactions {
    }

    public BillingService() {
        super();
    }

    /**
     * Lets an activity use this object without starting it as a service.
     */
    public void setContext(Context context) {
        // attachBaseContext gives this object the context that bindService and getPackageName
        // need; call it before any request when the object was made with the constructor.
        attachBaseContext(context);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding to this service is not supported; the receiver reaches it only by starting it.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleCommand(intent, startId);
        // The system does not recreate the service after killing it unless new start intents are
        // pending.
        return START_NOT_STICKY;
    }

    /**
     * Handles an intent from {@link BillingReceiver}.
     */
    public void handleCommand(Intent intent, int startId) {
        // handleCommand is public, so a direct call may pass null; such an intent carries no
        // action and is ignored.
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (BillingConstants.ACTION_CONFIRM_NOTIFICATION.equals(action)) {
            // Read as a string array, unlike the single id that a notify broadcast carries.
            String[] notifyIds = intent.getStringArrayExtra(BillingConstants.NOTIFICATION_ID);
            confirmNotifications(startId, notifyIds);
        } else if (BillingConstants.ACTION_GET_PURCHASE_INFORMATION.equals(action)) {
            String notifyId = intent.getStringExtra(BillingConstants.NOTIFICATION_ID);
            // The single id from the broadcast is wrapped in a one-element array, the form that
            // the request bundle takes.
            getPurchaseInformation(startId, new String[] { notifyId });
        } else if (BillingConstants.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
            String signedData = intent.getStringExtra(BillingConstants.INAPP_SIGNED_DATA);
            String signature = intent.getStringExtra(BillingConstants.INAPP_SIGNATURE);
            purchaseStateChanged(startId, signedData, signature);
        } else if (BillingConstants.ACTION_RESPONSE_CODE.equals(action)) {
            long requestId = intent.getLongExtra(BillingConstants.INAPP_REQUEST_ID, -1);
            int responseCodeIndex = intent.getIntExtra(BillingConstants.INAPP_RESPONSE_CODE,
                    ResponseCode.RESULT_ERROR.ordinal());
            // An out-of-range code becomes RESULT_ERROR through ResponseCode.valueOf.
            checkResponseCode(requestId, ResponseCode.valueOf(responseCodeIndex));
        }
    }

    private boolean bindToMarketBillingService() {
        try {
            Intent intent = new Intent(BillingConstants.MARKET_BILLING_SERVICE_ACTION);
            intent.setPackage(BillingConstants.MARKET_PACKAGE_NAME);
            // true only means the bind has begun; onServiceConnected arrives later on the main
            // thread.
            if (bindService(intent, this, Context.BIND_AUTO_CREATE)) {
                return true;
            }
            Log.e(LOG_TAG, "Could not bind to service.");
        } catch (SecurityException e) {
            Log.e(LOG_TAG, "Security exception: " + e);
        }
        return false;
    }

    /**
     * The answer reaches the observer's onBillingSupported.
     *
     * @return false if the billing service could not be bound
     */
    public boolean checkBillingSupported() {
        return new CheckBillingSupported().runRequest();
    }

    /**
     * @return false if the billing service could not be bound
     */
    public boolean requestPurchase(String productId, String developerPayload) {
        // developerPayload may be null, and then it is left out of the request.
        return new RequestPurchase(productId, developerPayload).runRequest();
    }

    private boolean confirmNotifications(int startId, String[] notifyIds) {
        return new ConfirmNotifications(startId, notifyIds).runRequest();
    }

    private boolean getPurchaseInformation(int startId, String[] notifyIds) {
        return new GetPurchaseInformation(startId, notifyIds).runRequest();
    }

    /**
     * Verifies the signed purchase data off the main thread (the verifier may wait on a server),
     * then passes each purchase that passed to the observer and confirms its notification.
     * Data that fails verification is neither passed on nor confirmed.
     */
    private void purchaseStateChanged(final int startId, final String signedData, final String signature) {
        // doInBackground runs the verification off the main thread; onPostExecute runs on the main
        // thread, so the observer is called and confirmations are sent from there.
        new AsyncTask<Void, Void, ArrayList<VerifiedPurchase>>() {
            @Override
            protected ArrayList<VerifiedPurchase> doInBackground(Void... params) {
                return Security.verifyPurchase(BillingService.this, signedData, signature);
            }

            @Override
            protected void onPostExecute(ArrayList<VerifiedPurchase> purchases) {
                // null means nothing verified: nothing reaches the observer and no notification is
                // confirmed.
                if (purchases == null) {
                    return;
                }
                ArrayList<String> notifyList = new ArrayList<String>();
                for (VerifiedPurchase vp : purchases) {
                    // A purchase without a notification id is still reported but has nothing to
                    // confirm.
                    if (vp.notificationId != null) {
                        notifyList.add(vp.notificationId);
                    }
                    ResponseHandler.purchaseResponse(vp.purchaseState, vp.productId, vp.purchaseTime,
                            vp.developerPayload, vp.verifierResponse);
                }
                // For example, two verified purchases with ids A and B lead to one
                // CONFIRM_NOTIFICATIONS request carrying both.
                if (!notifyList.isEmpty()) {
                    String[] notifyIds = notifyList.toArray(new String[notifyList.size()]);
                    // Passes the start id on, so that if the confirmation is queued, stopSelf
                    // covers this start.
                    confirmNotifications(startId, notifyIds);
                }
            }
        }.execute();
    }

    /**
     * Passes a response code from Market to the request it answers.
     */
    private void checkResponseCode(long requestId, ResponseCode responseCode) {
        // Requests sent with an invalid id were never stored, so their codes find nothing here and
        // are dropped.
        BillingRequest request = mSentRequests.get(requestId);
        if (request != null) {
            if (BillingConstants.DEBUG_MODE) Log.d(LOG_TAG, request.getClass().getSimpleName() + ": " + responseCode);
            request.responseCodeReceived(responseCode);
        }
        // The entry is removed even when the request was not found, so each id is routed at most
        // once and a second code for the same id is ignored.
        mSentRequests.remove(requestId);
    }

    /**
     * Runs the queued requests once the service is bound. If a request cannot run, binds again
     * and leaves the rest queued.
     */
    private void runPendingRequests() {
        // Tracks the highest start id among the requests that ran; stopSelf with that id stops the
        // service only if no later start is pending.
        int maxStartId = -1;
        BillingRequest request;
        // peek before remove keeps a request that fails to run at the head of the queue, so the
        // retry keeps the original order.
        while ((request = mPendingRequests.peek()) != null) {
            if (request.runIfConnected()) {
                mPendingRequests.remove();
                if (maxStartId < request.getStartId()) {
                    maxStartId = request.getStartId();
                }
            } else {
                // runIfConnected failed because the call crashed and cleared mService; binding
                // again brings another onServiceConnected, which resumes from this request.
                bindToMarketBillingService();
                return;
            }
        }

        // Stays -1 when only requests the app made directly ran, such as CheckBillingSupported
        // alone, so the service keeps running.
        if (maxStartId >= 0) {
            stopSelf(maxStartId);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Stored in the static field, so every instance shares this binder.
        mService = IMarketBillingService.Stub.asInterface(service);
        if (mService == null) {
            // Bound to nothing that speaks billing: drop the queue rather than bind again forever.
            Log.e(LOG_TAG, "Billing service unavailable");
            mPendingRequests.clear();
            return;
        }
        // Only now can queued requests be sent, in the order in which they were queued.
        runPendingRequests();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.w(LOG_TAG, "Billing service disconnected");
        // Later requests find mService null, so they queue and bind again; requests already sent
        // keep their entries in mSentRequests.
        mService = null;
    }

    /**
     * Unbinds from the MarketBillingService.
     */
    public void unbind() {
        try {
            // unbindService throws IllegalArgumentException when this connection is not bound;
            // catching it lets unbind be called more than once without throwing.
            unbindService(this);
        } catch (IllegalArgumentException e) {
            // This might happen if the service was disconnected
        }
    }
}
