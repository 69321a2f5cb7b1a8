/*
 * Turns each of Market's three billing broadcasts into a start of BillingService, copying the
 * needed extras under the same names. Any other action is logged and dropped without starting the
 * service.
 */
package com.meldelix.toybox.payments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives Market's billing broadcasts and hands each to the {@link BillingService}, which does
 * the work: purchase data goes to verification, a notification starts a purchase information
 * request, and a response code is matched to the request it answers.
 */
public class BillingReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "BillingReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Intent service = new Intent(context, BillingService.class);
        // The signed data and signature pass through unchanged; verification happens in the
        // service, not here.
        if (BillingConstants.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
            service.setAction(BillingConstants.ACTION_PURCHASE_STATE_CHANGED);
            service.putExtra(BillingConstants.INAPP_SIGNED_DATA, intent.getStringExtra(BillingConstants.INAPP_SIGNED_DATA));
            service.putExtra(BillingConstants.INAPP_SIGNATURE, intent.getStringExtra(BillingConstants.INAPP_SIGNATURE));
        } else if (BillingConstants.ACTION_NOTIFY.equals(action)) {
            // The notify broadcast becomes the app's own action, because the service must then
            // fetch the purchase data it announces.
            service.setAction(BillingConstants.ACTION_GET_PURCHASE_INFORMATION);
            service.putExtra(BillingConstants.NOTIFICATION_ID, intent.getStringExtra(BillingConstants.NOTIFICATION_ID));
        } else if (BillingConstants.ACTION_RESPONSE_CODE.equals(action)) {
            service.setAction(BillingConstants.ACTION_RESPONSE_CODE);
            // With these defaults, a missing request id (-1) matches no sent request and a missing
            // code reads as RESULT_ERROR, so a malformed broadcast never reports success.
            service.putExtra(BillingConstants.INAPP_REQUEST_ID, intent.getLongExtra(BillingConstants.INAPP_REQUEST_ID, -1));
            service.putExtra(BillingConstants.INAPP_RESPONSE_CODE, intent.getIntExtra(BillingConstants.INAPP_RESPONSE_CODE,
                    BillingConstants.ResponseCode.RESULT_ERROR.ordinal()));
        } else {
            Log.w(LOG_TAG, "unexpected action: " + action);
            return;
        }
        // Each broadcast starts the service again and gives it a new start id, which the requests
        // made from this intent carry to stopSelf.
        context.startService(service);
    }
}
