/*
 * Replaces Security's purchase verifier with StandInVerifier, which accepts only data signed by
 * MarketBillingServiceStandIn.sign. The test then checks that Security.verifyPurchase accepts
 * signed data only when its nonce came from generateNonce and has not been used before. setUp
 * installs the verifier before each test and tearDown resets it to null afterwards.
 */
package com.meldelix.toybox.payments;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import com.android.vending.billing.MarketBillingServiceStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BillingServiceTest {
	private Application mApp;

	/** Accepts data the stand-in market signed, and records a response for each order. */
	private static class StandInVerifier implements Security.Verifier {
		/**
		 * A matching signature marks the result verified and adds one granted response per order.
		 * A mismatch returns the result with nothing verified, and null orders skip the loop.
		 */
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

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		Security.setVerifier(new StandInVerifier());
	}

	@After
	public void tearDown() {
		Security.setVerifier(null);
	}

	@Test
	public void securityRefusesUnknownNonce() throws Exception {
		long nonce = Security.generateNonce();
		JSONObject order = new JSONObject().put("orderId", "o1").put("productId", "cash_100")
				.put("purchaseTime", 1L).put("purchaseState", 0);
		String known = new JSONObject().put("nonce", nonce).put("orders", new JSONArray().put(order)).toString();
		String unknown = new JSONObject().put("nonce", nonce + 1).put("orders", new JSONArray().put(order)).toString();

		// Nonce + 1 was never issued, so the result is null even though the signature is valid.
		assertNull(Security.verifyPurchase(mApp, unknown, MarketBillingServiceStandIn.sign(unknown)));
		// The issued nonce with a matching signature yields a non-null result.
		assertNotNull(Security.verifyPurchase(mApp, known, MarketBillingServiceStandIn.sign(known)));
		// The nonce is used up: the same data again is a replay.
		assertNull(Security.verifyPurchase(mApp, known, MarketBillingServiceStandIn.sign(known)));
	}
}
