/*
 * Holds only static constants and two enums. The extra names are shared by both ends of the
 * hand-off: BillingReceiver copies Market's extras under these names into its intent to
 * BillingService, and BillingService reads them back with the same keys. Changing a key on one
 * side alone breaks that path.
 */
package com.meldelix.toybox.payments;

/**
 * Constants of the Android Market in-app billing (version 2) protocol: the request and response
 * keys of the billing service, the broadcasts Market sends back, and the codes it answers with.
 */
public class BillingConstants {
    /**
     * Mutable at runtime, like ToyboxConstants.DEBUG_MODE. When true, billing logs to logcat.
     */
    public static boolean DEBUG_MODE = false;

    // The response codes for a request, defined by Android Market.
    public enum ResponseCode {
        /**
         * Each constant's ordinal is its numeric code: valueOf indexes values(), and
         * BillingService compares codes against ordinal(). The order of these constants must
         * therefore not change.
         */
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_SERVICE_UNAVAILABLE,
        RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE,
        RESULT_DEVELOPER_ERROR,
        RESULT_ERROR;

        // Converts from an ordinal value to the ResponseCode; unknown values read as RESULT_ERROR.
        public static ResponseCode valueOf(int index) {
            // Example: 3 gives RESULT_BILLING_UNAVAILABLE, while -1 or 7, outside the seven
            // constants, give RESULT_ERROR. Taking an int, this overload does not clash with the
            // generated valueOf(String).
            ResponseCode[] values = ResponseCode.values();
            if (index < 0 || index >= values.length) {
                return RESULT_ERROR;
            }
            return values[index];
        }
    }

    // The possible states of an in-app purchase, as defined by Android Market.
    public enum PurchaseState {
        // Responses to requestPurchase.
        PURCHASED,   // User was charged for the order.
        CANCELED,    // The charge failed on the server.
        REFUNDED;    // User received a refund for the order.

        // Converts from an ordinal value to the PurchaseState; unknown values read as CANCELED.
        public static PurchaseState valueOf(int index) {
            // Example: 2 gives REFUNDED, while 3 or -1 give CANCELED, so an unknown state never
            // reads as PURCHASED.
            PurchaseState[] values = PurchaseState.values();
            if (index < 0 || index >= values.length) {
                return CANCELED;
            }
            return values[index];
        }
    }

    /** This is the action we use to bind to the MarketBillingService. */
    public static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
    /**
     * BillingService limits its bind intent to this package with setPackage, so the implicit
     * intent resolves only there.
     */
    public static final String MARKET_PACKAGE_NAME = "com.android.vending";

    // Intent actions that we send from the BillingReceiver to the BillingService.
    public static final String ACTION_CONFIRM_NOTIFICATION = "com.meldelix.toybox.payments.CONFIRM_NOTIFICATION";
    /**
     * Both use the app's own namespace. BillingReceiver sends the second one when Market notifies,
     * and BillingService handles both.
     */
    public static final String ACTION_GET_PURCHASE_INFORMATION = "com.meldelix.toybox.payments.GET_PURCHASE_INFORMATION";

    // Intent actions that we receive in the BillingReceiver from Market.
    public static final String ACTION_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
    public static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
    public static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";

    // These are the names of the extras that are passed in an intent from Market to this
    // application and cannot be changed.
    public static final String NOTIFICATION_ID = "notification_id";
    public static final String INAPP_SIGNED_DATA = "inapp_signed_data";
    public static final String INAPP_SIGNATURE = "inapp_signature";
    /**
     * Read as a long with a default of -1; runIfConnected stores only ids of zero or more, so a
     * missing id matches no sent request.
     */
    public static final String INAPP_REQUEST_ID = "request_id";
    /**
     * Read as an int; when it is missing, both receiver and service default to the ordinal of
     * RESULT_ERROR.
     */
    public static final String INAPP_RESPONSE_CODE = "response_code";

    // These are the names of the fields in the request bundle.
    public static final String BILLING_REQUEST_METHOD = "BILLING_REQUEST";
    public static final String BILLING_REQUEST_API_VERSION = "API_VERSION";
    public static final String BILLING_REQUEST_PACKAGE_NAME = "PACKAGE_NAME";
    public static final String BILLING_REQUEST_ITEM_ID = "ITEM_ID";
    public static final String BILLING_REQUEST_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
    public static final String BILLING_REQUEST_NOTIFY_IDS = "NOTIFY_IDS";
    public static final String BILLING_REQUEST_NONCE = "NONCE";

    public static final String BILLING_RESPONSE_RESPONSE_CODE = "RESPONSE_CODE";
    public static final String BILLING_RESPONSE_PURCHASE_INTENT = "PURCHASE_INTENT";
    public static final String BILLING_RESPONSE_REQUEST_ID = "REQUEST_ID";
    /**
     * Returned by requests that await no response code. Because runIfConnected stores only ids of
     * zero or more, this value keeps a request out of the sent table.
     */
    public static final long BILLING_RESPONSE_INVALID_REQUEST_ID = -1;
}
