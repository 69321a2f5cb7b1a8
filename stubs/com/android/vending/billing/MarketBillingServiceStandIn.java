// Stand-in for Android Market's in-app billing service (version 2), the host the app's
// BillingService binds to. It answers unpaid: a purchase request ends as canceled by the user.
// Only a test's own call to setPaid(true) makes it answer paid, and then it notifies, hands out
// the signed purchase data with the app's nonce, and forgets orders once they are confirmed.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketBillingServiceStandIn extends IMarketBillingService.Stub {
	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_DEVELOPER_ERROR = 5;

	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mPaid = false;
	private long mNextId = 1;
	/** Paid orders by notification id, until confirmed. */
	private final Map<String, JSONObject> mOrders = new HashMap<String, JSONObject>();

	public MarketBillingServiceStandIn(Context context) {
		mContext = context.getApplicationContext();
	}

	/** For tests only: whether purchase requests are paid. */
	public void setPaid(boolean paid) {
		mPaid = paid;
	}

	/** The signature this stand-in puts on signed data (hex SHA-1 of it). */
	public static String sign(String signedData) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(signedData.getBytes("UTF-8"));
			StringBuilder b = new StringBuilder();
			for (byte d : digest) {
				b.append(String.format("%02x", d & 0xff));
			}
			return b.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public synchronized Bundle sendBillingRequest(Bundle request) {
		String method = request.getString("BILLING_REQUEST");
		String packageName = request.getString("PACKAGE_NAME");
		Bundle response = new Bundle();
		long requestId = mNextId++;
		response.putLong("REQUEST_ID", requestId);
		response.putInt("RESPONSE_CODE", RESULT_OK);
		if ("CHECK_BILLING_SUPPORTED".equals(method)) {
			response.remove("REQUEST_ID");
		} else if ("REQUEST_PURCHASE".equals(method)) {
			Intent buyPage = new Intent("com.android.vending.billing.BUY_PAGE").setPackage("com.android.vending");
			response.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(mContext, (int) requestId, buyPage,
					PendingIntent.FLAG_IMMUTABLE));
			// Whether a purchase is paid comes from setPaid alone and is settled when the request
			// arrives, before any buy page; in Market the user's choice on that page decides it.
			if (mPaid) {
				String notifyId = "notify-" + requestId;
				try {
					JSONObject order = new JSONObject();
					order.put("notificationId", notifyId);
					order.put("orderId", "order-" + requestId);
					order.put("packageName", packageName);
					order.put("productId", request.getString("ITEM_ID"));
					order.put("purchaseTime", System.currentTimeMillis());
					order.put("purchaseState", 0);
					if (request.containsKey("DEVELOPER_PAYLOAD")) {
						order.put("developerPayload", request.getString("DEVELOPER_PAYLOAD"));
					}
					mOrders.put(notifyId, order);
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
				sendResponseCode(requestId, RESULT_OK);
				Intent notify = broadcast("com.android.vending.billing.IN_APP_NOTIFY");
				notify.putExtra("notification_id", notifyId);
				send(notify);
			} else {
				sendResponseCode(requestId, RESULT_USER_CANCELED);
			}
		} else if ("GET_PURCHASE_INFORMATION".equals(method)) {
			JSONArray orders = new JSONArray();
			String[] notifyIds = request.getStringArray("NOTIFY_IDS");
			for (int i = 0; notifyIds != null && i < notifyIds.length; i++) {
				JSONObject order = mOrders.get(notifyIds[i]);
				if (order != null) {
					orders.put(order);
				}
			}
			sendResponseCode(requestId, RESULT_OK);
			sendPurchaseData(request.getLong("NONCE"), orders);
		} else if ("CONFIRM_NOTIFICATIONS".equals(method)) {
			String[] notifyIds = request.getStringArray("NOTIFY_IDS");
			for (int i = 0; notifyIds != null && i < notifyIds.length; i++) {
				mOrders.remove(notifyIds[i]);
			}
			sendResponseCode(requestId, RESULT_OK);
		} else {
			response.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
		}
		return response;
	}

	private void sendPurchaseData(long nonce, JSONArray orders) {
		try {
			JSONObject data = new JSONObject();
			data.put("nonce", nonce);
			data.put("orders", orders);
			String signedData = data.toString();
			Intent changed = broadcast("com.android.vending.billing.PURCHASE_STATE_CHANGED");
			changed.putExtra("inapp_signed_data", signedData);
			changed.putExtra("inapp_signature", sign(signedData));
			send(changed);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private void sendResponseCode(long requestId, int responseCode) {
		Intent intent = broadcast("com.android.vending.billing.RESPONSE_CODE");
		intent.putExtra("request_id", requestId);
		intent.putExtra("response_code", responseCode);
		send(intent);
	}

	private Intent broadcast(String action) {
		return new Intent(action).setPackage(mContext.getPackageName());
	}

	/** Broadcasts after the current request has returned, as Market does. */
	private void send(final Intent intent) {
		mHandler.post(new Runnable() {
			public void run() {
				mContext.sendBroadcast(intent);
			}
		});
	}
}
