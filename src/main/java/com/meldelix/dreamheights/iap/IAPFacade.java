package com.meldelix.dreamheights.iap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.controller.LocalizationManager;
import com.meldelix.toybox.payments.BillingService;
import com.meldelix.toybox.payments.ResponseHandler;
import com.meldelix.toybox.payments.Security;

import java.util.List;

/**
 * This class provide interface to communicate with Android market.
 */
public class IAPFacade{
    
    private static final String LOG_TAG = IAPFacade.class.getSimpleName();
    
    private BillingService mBillingService;
    private DreamHeightsOnPurchaseObserver mOnPurchaseObserver;
    private boolean mIsBillingSupported;
    
    private Activity 	mActivity;
    private Handler 	mHandler;
    
    public IAPFacade(Activity mainActivity, Handler handler) {
    	mActivity = mainActivity;
    	mHandler  = handler;
    }
    
    /**
     * Init services and other objects that might be used by this object.
     */
    public void init(){
    	// The verifier must be set and the observer registered before asking about billing
    	// support, because the support answer arrives through the observer.
    	mBillingService = new BillingService();
        mBillingService.setContext(mActivity);
        Security.setVerifier(IapVerifier.getInstance());
        
        registPurchaseObserver();
        checkBillingSupported();
    }
    
    /**
     * Query Market application to check whether the device supports In-app.
     */
    public void checkBillingSupported(){
    	mBillingService.checkBillingSupported();
    }
    
    /**
     * Unregisters the purchase observer and unbinds the billing service.
     */
    public void onGameExit(){
    	// Unregisters before unbinding so no callback reaches a facade whose service is gone.
    	unRegistPurchaseObserver();
    	mBillingService.unbind();
    }
    
    private void registPurchaseObserver(){
    	mOnPurchaseObserver = new DreamHeightsOnPurchaseObserver(mActivity, mHandler, this);
    	ResponseHandler.register(mOnPurchaseObserver);
    }
    
    private void unRegistPurchaseObserver(){
    	ResponseHandler.unregister(mOnPurchaseObserver);
    }
    
    /**
     * Caches whether billing service is supported, as reported in onBillingSupported.
     * 
     * @param isSupported whether billing service is supported
     */
    protected void setIsBillingSupported(boolean isSupported){
    	mIsBillingSupported = isSupported;
    }
    
    /**
     * @return the cached flag which indicate whether billing service is supported
     */
    public boolean isBillingSupported(){
    	return mIsBillingSupported;
    }
    
    public interface UICallBack{
    	void onUICallBack();
    }
    
    private UICallBack mUICallback;
    
    /**
     * Callback to notify UI that a transaction got response and 
     * maybe UI need to be update.
     */
    protected void callbackOnUI() {
    	if (mUICallback != null) {
            // The stored callback is run on the update thread; only the latest callback passed to
            // purchaseProduct is used.
            DreamheightsActivity.getInstance().runOnUpdateThread(new Runnable(){
    		@Override
			public void run() {
				mUICallback.onUICallBack();
    		}
        	});
    	}
    }

    /**
     * Called when an IAP error happens; does nothing.
     */
    protected void resetIfErrorHappen() {
    	
    }
    
    /**
     * Add cash to user's account.
     * 
     * @param pAmount 		Cash need to add.
     * @param consumption	The consumption string which provided by IAP.
     */
    protected void addCash(int pAmount, String consumption) {
    	DreamheightsApplication.getController().increaseCash(pAmount, consumption);
    }
    
	/**
	 * @return a list of product that could be purchase with real currency. Sort by
	 * 		   cash quantity in ascending order.
	 */
	public List<IapProduct> getProductList(){
		return IapProductManager.getInstance().getProductsOfType(IapProduct.TYPE_CASH);
	}

    /**
     * @param cashAmount The cash amount that user to buy.
     * @return the best IapProduct that could fit user's buying intention.
     * 
     */
    public IapProduct getBestFitProduct(int cashAmount) {
    	IapProduct bestfit = null;
    	int minGap = Integer.MAX_VALUE;
    	List<IapProduct> list = getProductList();
    	// Product list already been sorted in ascending order.
    	for(IapProduct p:list){
    		// Picks the smallest product whose quantity covers the amount; for amounts of 100
    		// with products of 50, 120 and 300, 120 is chosen.
    		if(p._quantity>=cashAmount && minGap > Math.abs(p._quantity-cashAmount)){
    			bestfit = p;
    			minGap = Math.abs(p._quantity-cashAmount);
    		}
    	}
    	// When no product covers the amount, the largest is returned because the list is in
    	// ascending order; an empty list gives null.
    	if(bestfit == null && !list.isEmpty()){
    		//return the one with maximum cash quantity.
    		bestfit = list.get(list.size()-1);
    	}
    	return bestfit;
    }

	/**
	 * Request an in-app payment for the specified product.
	 * 
	 * @param product The product that to purchase
	 * @param pCallBack UI callback to be invoked when the purchase gets a response.
	 */
    public void purchaseProduct(final IapProduct product, UICallBack pCallBack) {
    	mUICallback = pCallBack;
    	// A null product notifies the UI at once and then also shows the unavailable dialog, which
    	// notifies the UI again when it is dismissed.
    	if(product == null){
        	callbackOnUI();
    	}
    	
    	mHandler.post(new Runnable(){
    		@Override
    		public void run() {
                if (isBillingSupported() && product != null) {
                	// The purchase is only requested when billing support was reported true;
                	// before the first onBillingSupported the flag is false.
                	mBillingService.requestPurchase(product._productId, null);
                } else {
                    //no market available
                	showSystemDialog();
                }
            }
        });
    }

	private void showSystemDialog() {
	    new AlertDialog.Builder(mActivity)
	    .setTitle(LocalizationManager.getInstance().translate("Android", "IAPSystemErrorTitle"))
	    .setMessage(LocalizationManager.getInstance().translate("Android", "IAPUnavailableMessage"))
	    .setNegativeButton(LocalizationManager.getInstance().translate("Menu", "IAPNotSupportBtn"), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		        dialog.dismiss();
		        callbackOnUI();
		    }
		})
		.create().show();
	}
    

}
