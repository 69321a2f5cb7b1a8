package com.meldelix.toybox.payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.MarketBillingServiceStandIn;
import com.meldelix.toybox.payments.BillingConstants.PurchaseState;
import com.meldelix.toybox.payments.BillingConstants.ResponseCode;
import com.meldelix.toybox.payments.BillingService.RequestPurchase;
import com.meldelix.toybox.payments.BillingService.RestoreTransactions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BillingServiceTest {
	private Application mApp;
	private MarketBillingServiceStandIn mMarket;
	private RecordingObserver mObserver;
	private BillingService mBilling;
	private int mStartId = 0;

	/** Accepts data the stand-in market signed, and records a response for each order. */
	private static class StandInVerifier implements Security.Verifier {
		public Security.VerifierResult verifyPurchase(Context context, String signedData, String signature, JSONArray orders) {
			Security.VerifierResult result = new Security.VerifierResult();
			if (MarketBillingServiceStandIn.sign(signedData).equals(signature)) {
				result.signatureVerified();
				for (int i = 0; orders != null && i < orders.length(); i++) {
					String orderId = orders.optJSONObject(i).optString("orderId");
					result.addTransactionResponse(orderId, "granted " + orderId, true);
				}
			}
			return result;
		}
	}

	private static class RecordingObserver extends PurchaseObserver {
		final List<ResponseCode> mResponses = new ArrayList<ResponseCode>();
		final List<Object[]> mPurchases = new ArrayList<Object[]>();

		RecordingObserver(Activity activity) {
			super(activity, new Handler(Looper.getMainLooper()));
		}

		public void onBillingSupported(boolean supported) {
		}

		public void onPurchaseStateChange(PurchaseState state, String itemId, int quantity, long purchaseTime,
				String developerPayload, Object verifierResponse) {
			mPurchases.add(new Object[] { state, itemId, verifierResponse });
		}

		public void onRequestPurchaseResponse(RequestPurchase request, ResponseCode responseCode) {
			mResponses.add(responseCode);
		}

		public void onRestoreTransactionsResponse(RestoreTransactions request, ResponseCode responseCode) {
		}
	}

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		mMarket = new MarketBillingServiceStandIn(mApp);
		shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Billing"), mMarket);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		mObserver = new RecordingObserver(activity);
		ResponseHandler.register(mObserver);
		Security.setVerifier(new StandInVerifier());
		mBilling = new BillingService();
		mBilling.setContext(activity);
	}

	@After
	public void tearDown() {
		ResponseHandler.unregister(mObserver);
		mBilling.unbind();
		mBilling.onServiceDisconnected(null);
		Security.setVerifier(null);
	}

	/** Runs the main looper, the services the billing receiver starts, and background verification. */
	private void settle() throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent started;
			while ((started = shadowOf(mApp).getNextStartedService()) != null) {
				Robolectric.buildService(BillingService.class, started).create().startCommand(0, ++mStartId);
				shadowOf(Looper.getMainLooper()).idle();
			}
			Thread.sleep(5);
		}
	}

	@Test
	public void unpaidPurchaseGrantsNothing() throws Exception {
		assertTrue(mBilling.requestPurchase("cash_100", null));
		settle();

		assertEquals(1, mObserver.mResponses.size());
		assertEquals(ResponseCode.RESULT_USER_CANCELED, mObserver.mResponses.get(0));
		assertEquals(0, mObserver.mPurchases.size());
	}

	@Test
	public void paidPurchaseReachesObserverWithVerifierResponse() throws Exception {
		mMarket.setPaid(true);
		assertTrue(mBilling.requestPurchase("cash_100", null));
		settle();

		assertEquals(ResponseCode.RESULT_OK, mObserver.mResponses.get(0));
		assertEquals(1, mObserver.mPurchases.size());
		Object[] purchase = mObserver.mPurchases.get(0);
		assertSame(PurchaseState.PURCHASED, purchase[0]);
		assertEquals("cash_100", purchase[1]);
		assertEquals("granted order-1", purchase[2]);
	}

	@Test
	public void securityRefusesUnknownNonce() throws Exception {
		long nonce = Security.generateNonce();
		JSONObject order = new JSONObject().put("orderId", "o1").put("productId", "cash_100")
				.put("purchaseTime", 1L).put("purchaseState", 0);
		String known = new JSONObject().put("nonce", nonce).put("orders", new JSONArray().put(order)).toString();
		String unknown = new JSONObject().put("nonce", nonce + 1).put("orders", new JSONArray().put(order)).toString();

		assertNull(Security.verifyPurchase(mApp, unknown, MarketBillingServiceStandIn.sign(unknown)));
		assertNotNull(Security.verifyPurchase(mApp, known, MarketBillingServiceStandIn.sign(known)));
		// The nonce is used up: the same data again is a replay.
		assertNull(Security.verifyPurchase(mApp, known, MarketBillingServiceStandIn.sign(known)));
	}
}
