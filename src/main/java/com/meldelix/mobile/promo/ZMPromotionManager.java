package com.meldelix.mobile.promo;

import android.util.Log;
import android.util.SparseBooleanArray;

import com.meldelix.mobile.config.BaseConfig;
import com.meldelix.mobile.transport.CrossPromoTransaction;
import com.meldelix.mobile.transport.ZMTransaction;
import com.meldelix.mobile.transport.ZMTransactionListener;
import com.meldelix.mobile.transport.ZMTransactionManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZMPromotionManager {
	
	protected ZMTransactionManager _txManager;
	protected boolean _useSystemDialog;
    protected CrossPromo _crossPromo;
    /**
     * Promo ids shown during this manager's lifetime; kept across initializePromotions calls so a
     * promo is not offered twice.
     */
    protected SparseBooleanArray _displayedPromotionIds = new SparseBooleanArray();
    
    private static final String TAG = ZMPromotionManager.class.getSimpleName();
	
	public ZMPromotionManager(ZMTransactionManager txManager) {
		_txManager = txManager;
	}
	
	/*
	 * Initializes the controller with data from the particular game.
	 */
	public void initializePromotions(JSONObject transactionResult) {
		// reset, just in case
		_crossPromo = null;
		// Cleared before parsing so a failed or empty payload leaves no promo from an earlier
		// call.
		_useSystemDialog = false;
		
		try { 
			JSONObject jsonCrossPromos = null;
			
			if (transactionResult != null) {
				jsonCrossPromos = transactionResult.optJSONObject("crossPromos");
			}
			
			if (jsonCrossPromos != null) {
				_crossPromo = extractNextViableCrossPromo(jsonCrossPromos);
				_useSystemDialog = jsonCrossPromos.optBoolean("system_dialog");
			}
		} catch (Exception e) {
			Log.e(TAG, "could not initialize promotions", e);
		}
		
		if (BaseConfig.DEBUG_LOGGING) {
			Log.d(TAG, "promotion manager initialized (" + ((_crossPromo == null) ? "no promo available)" : "at least one promo available)"));
		}
	}
	
	public boolean useSystemDialog() {
		return _useSystemDialog;
	}
	
	/*
     * Extracts the next viable crosspromo from the payload.  Only return an
     * accept cross promo, if it has changed, if no already accepted cross promo is found
     * return an available if it hasn't been displayed yet.
     */
    protected CrossPromo extractNextViableCrossPromo(JSONObject crossPromos) throws JSONException {
    	JSONArray jsonAccepted = crossPromos.optJSONArray("accepted");
        
    	if (jsonAccepted != null && jsonAccepted.length() > 0) {
    		for (int i = 0, count = jsonAccepted.length(); i < count; i++) {
    			CrossPromo promo = new CrossPromo();
    			promo.initialize(jsonAccepted.getJSONObject(i));
    			
	        	// Accepted promos win over available ones; they qualify only when their state
	        	// changed and they were not shown this session, and Completed counts only when
	        	// incoming.
	        	if (!_displayedPromotionIds.get(promo._promoID, false) && (promo._isStateChanged) &&
	        			(promo._state == CrossPromoState.Rewarded || 
	        			 promo._state == CrossPromoState.RewardPending ||
	        			(promo._state == CrossPromoState.Completed && promo._isIncoming))) {
	        		return promo;
	        	}
	        }
    	}
        
        // Reached only when no accepted promo qualified; the first New or Viewed entry not yet
        // shown is returned.
        JSONArray jsonAvailable = crossPromos.optJSONArray("available");
        
        if (jsonAvailable != null && jsonAvailable.length() > 0) {
        	for (int i = 0, count = jsonAvailable.length(); i < count; i++) {
        		CrossPromo promo = new CrossPromo();
        		promo.initialize(jsonAvailable.getJSONObject(i));
        
	            if (!_displayedPromotionIds.get(promo._promoID, false) && 
	            	(promo._state == CrossPromoState.New || promo._state == CrossPromoState.Viewed)) {
	            	return promo;
	            }
        	}
        }
        
        return null;
    }
	
	/*
	 * Call from your controller when you show a promo to the user.  This way we won't show it again.
	 */
    public void onDisplayCrossPromo(CrossPromo promotion) {
    	// mark it as viewed, so we show the next promo, if available
		_displayedPromotionIds.put(promotion._promoID, true);
		
		// Drops the cached promo only if it is the one just shown, so getPromotion stops returning
		// it.
		if (_crossPromo != null && _crossPromo._promoID == promotion._promoID) {
			_crossPromo = null;
		}
    }
    
    public boolean alreadyDisplayedCrossPromo(CrossPromo promotion) {
    	return _displayedPromotionIds.get(promotion._promoID, false);
    }
    
    /*
	 * Returns the promo that was set during initializePromotions.
	 */
    public CrossPromo getPromotion() {
		return _crossPromo;
	}

	/*
	 * Queues a transaction marking the promo as viewed; the listener gets the outcome.
	 */
    public void markViewed(CrossPromo promotion, CrossPromoListener listener) {
        CrossPromoTransaction transaction = new CrossPromoTransaction(null, new PromoTransactionListener(promotion, listener));
        transaction.viewedPromo(promotion._promoID);
        _txManager.addTransaction(transaction, false);
    }
    
    /*
	 * Queues a transaction accepting the promo; the listener gets the outcome.
	 */
    public void acceptWithDestinationUrl(CrossPromo promotion, CrossPromoListener listener) {
        CrossPromoTransaction transaction = new CrossPromoTransaction(null, new PromoTransactionListener(promotion, listener));
        transaction.acceptPromo(promotion._promoID);
        _txManager.addTransaction(transaction, false);
    }
	
    private static class PromoTransactionListener implements ZMTransactionListener {
		
    	private CrossPromo _promo;
    	private CrossPromoListener _listener;
    	
    	public PromoTransactionListener(CrossPromo promo, CrossPromoListener listener) {
    		_promo = promo;
    		_listener = listener;
    	}
    	
    	@Override
    	public void succeededWithResult(JSONObject result, ZMTransaction transaction) {
    		
    		if ("acceptPromo".equals(transaction.getFunctionName())) {
    			// An accepted promo is also set to Viewed here, the same as for a viewed result.
    			_promo._state = CrossPromoState.Viewed;
    			_listener.promoAccepted(_promo);
    		} else if ("viewedPromo".equals(transaction.getFunctionName())) {
    			_promo._state = CrossPromoState.Viewed;
    			_listener.promoViewed(_promo);
    		}
    	}
    	
    	@Override
    	public void failedWithResult(JSONObject result, ZMTransaction transaction) {
    		// Failure and running out of retries are both reported as promoFailed, with the state
    		// left unchanged.
    		_listener.promoFailed(_promo);
    	}
    	
    	@Override
        public void maxRetriesReached(ZMTransaction transaction) {
    		_listener.promoFailed(_promo);
    	}
    }
}
