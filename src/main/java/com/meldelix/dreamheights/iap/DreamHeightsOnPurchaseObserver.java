/*
 * Receives billing callbacks and forwards their results to the owning IAPFacade. A billing-support
 * answer is cached on the facade. A purchase state change notifies the UI and, for a purchased
 * item, either credits cash or calls the facade's reset hook, depending on the verifier's JSON. A
 * purchase-request response is counted as a failure stat for error and cancel codes and notifies
 * the UI on any non-OK code.
 */
package com.meldelix.dreamheights.iap;

import android.app.Activity;
import android.os.Handler;

import com.meldelix.dreamheights.model.DreamheightsStatsManager;
import com.meldelix.toybox.payments.BillingConstants.PurchaseState;
import com.meldelix.toybox.payments.BillingConstants.ResponseCode;
import com.meldelix.toybox.payments.BillingService.RequestPurchase;
import com.meldelix.toybox.payments.BillingService.RestoreTransactions;
import com.meldelix.toybox.payments.PurchaseObserver;

import org.json.JSONObject;

public class DreamHeightsOnPurchaseObserver extends PurchaseObserver {
	
	private final static String LOG_TAG = DreamHeightsOnPurchaseObserver.class.getSimpleName();
	
	/**
	 * Facade that receives every outcome handled here; the constructor stores it for the
	 * observer's lifetime.
	 */
	private IAPFacade mContainner;
	
	/**
	 * Constructor.
	 * 
	 * @param mainActivity The main activity, where the UI is hosted.
	 * @param handler The main thread's handler.
	 * @param container IAPFacade that contain this object.
	 */
	public DreamHeightsOnPurchaseObserver(Activity mainActivity, Handler handler, IAPFacade container) {
		super(mainActivity, handler);
		mContainner = container;
	}

	@Override
	public void onBillingSupported(boolean supported) {
		mContainner.setIsBillingSupported(supported);
	}
	
	@Override
	public void onPurchaseStateChange(PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String developerPayload, Object verifierResponse) {
		// The UI is notified first, for every purchase state, before any cash is granted.
		mContainner.callbackOnUI();
		if(purchaseState == PurchaseState.PURCHASED ){
			if(verifierResponse instanceof JSONObject) {
				JSONObject json = (JSONObject) verifierResponse; 
				// Cash is credited only when the response is a JSONObject with code 6, a positive
				// quantityGranted and type cash. For example, code 6, type cash and
				// quantityGranted 50 adds 50 and logs an economy event. A missing code defaults to
				// 4 and a missing quantity to -1, and both lead to the reset path.
				int code = json.optInt("code", 4);
				String type = json.optString("type",null);
				int quantityGranted = json.optInt("quantityGranted",-1);
				if(code == 6 && quantityGranted > 0){
					if(IapProduct.TYPE_CASH.equals(type)){
						mContainner.addCash(quantityGranted,verifierResponse.toString());
						
						DreamheightsStatsManager.getInstance().t_economy("cash", "purchase", type, "", "", "", String.valueOf(quantityGranted));
					}else{
						mContainner.resetIfErrorHappen();
					}
				}else{
					mContainner.resetIfErrorHappen();
				}
			}else{
				//error happen
				mContainner.resetIfErrorHappen();
			}
		}
	}
	
	@Override
	public void onRequestPurchaseResponse(RequestPurchase request, ResponseCode responseCode) {
		// These five codes are counted as network_error and RESULT_USER_CANCELED as user_cancel.
		// Any other code is not counted.
		if(responseCode == ResponseCode.RESULT_BILLING_UNAVAILABLE 
				|| responseCode == ResponseCode.RESULT_DEVELOPER_ERROR
				|| responseCode == ResponseCode.RESULT_ERROR
				|| responseCode == ResponseCode.RESULT_ITEM_UNAVAILABLE
				|| responseCode == ResponseCode.RESULT_SERVICE_UNAVAILABLE){
			DreamheightsStatsManager.getInstance().t_count("market_purchase", "failed",request.getProductId(), "network_error", "", "", "1");
		}else if(responseCode == ResponseCode.RESULT_USER_CANCELED){
			DreamheightsStatsManager.getInstance().t_count("market_purchase", "failed",request.getProductId(), "user_cancel", "", "", "1");
		}
		// Every non-OK response, counted or not, notifies the UI; an OK response leaves
		// notification to onPurchaseStateChange.
		if(responseCode != ResponseCode.RESULT_OK){
			mContainner.callbackOnUI();
		}
	}
	
	/**
	 * Restore-transaction responses are ignored.
	 */
	@Override
	public void onRestoreTransactionsResponse(RestoreTransactions request, ResponseCode responseCode){
		
	}
}
