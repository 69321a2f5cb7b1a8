/*
 * Singleton store of IAP products grouped by type. On first access it records the app version code
 * and fills the hearts list with three locally built products. fetchProductList sends one server
 * transaction at a time and queues the callbacks of any calls made while a fetch is running. The
 * success callback clears the cash list, parses the response into per-type lists sorted by
 * quantity, and then the queued callbacks run, all of them with the same success flag.
 */
package com.meldelix.dreamheights.iap;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.controller.LocalizationManager;
import com.meldelix.dreamheights.network.DreamheightsTransactionManager;
import com.meldelix.dreamheights.network.transaction.GetProductIdTransaction;
import com.meldelix.mobile.transport.ZMTransaction;
import com.meldelix.mobile.transport.ZMTransactionListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * fetch Iap product list from server and sort them on demand. 
 */
public class IapProductManager implements ZMTransactionListener {
	
	private final static String LOG_TAG = IapProductManager.class.getSimpleName();
	
    /**
     * Maps a product type to its list. The lists are shared with callers of getProductsOfType, who
     * receive the live list.
     */
    protected final HashMap<String, List<IapProduct>> _products = new HashMap<String, List<IapProduct>>();
    /**
     * Immutable shared sentinel returned for unknown types. Code compares against it by identity
     * so it never clears or fills it.
     */
    protected final static List<IapProduct> EMPTY_PRODUCT_LIST = Collections.emptyList();
    
    /**
     * volatile lets the double-checked getInstance publish a fully initialized manager.
     */
    private volatile static IapProductManager mInstance;
    /**
     * Guarded by this; true from the moment a fetch is sent until onGetResult runs.
     */
    private boolean mIsFetching;
    private ArrayList<OnGetProductListResult> mCallBackQueue = new ArrayList<OnGetProductListResult>();
    
    protected int _versionCode;
    
    private IapProductManager() {
    }
    
    public static IapProductManager getInstance() {
    	if (mInstance == null) {
    		synchronized (IapProductManager.class) {
    			if (mInstance == null) {
    				IapProductManager manager = new IapProductManager();
    				// init runs before assignment, so no thread sees the instance before its
    				// hearts list exists.
    				manager.init();
    				mInstance = manager;
    			}
    		}
    	}
    	return mInstance;
    }
    
    private void init() {
        // Stays 0 if the package lookup fails. A version of 0 then fails any product whose
        // minAppVersion is positive.
        _versionCode = 0;
        try {
            Context context = DreamheightsApplication.getContext();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            _versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        readLocalProducts();
    }
    
    private void readLocalProducts() {
    	List<IapProduct> list = getProductsOfType(IapProduct.TYPE_HEARTS);
    	// An existing hearts list is cleared and refilled in place, while an unknown type gets a
    	// fresh list registered in the map.
    	if (list != null && list != EMPTY_PRODUCT_LIST) {
    		list.clear(); 
    	}else{
    		list = new ArrayList<IapProduct>();
    		_products.put(IapProduct.TYPE_HEARTS, list);
    	}
    	
    	com.meldelix.dreamheights.iap.IapProduct.Builder builder = new IapProduct.Builder();
    	
    	String text = LocalizationManager.getInstance().translate("Menu", "HeartProduct10");
    	IapProduct p = builder.setIconPath("icon_heart_one.png").setQuantity(10).setPrice("10").setType(IapProduct.TYPE_HEARTS)
    	.setDescription(text).setProductId("com.meldelix.dreamheights.heart10").build();
    	list.add(p);
    	
    	text = LocalizationManager.getInstance().translate("Menu", "HeartProduct50");
        // The builder keeps its type from the first build, so these two products are also hearts.
        p = builder.setIconPath("icon_heart_two.png").setQuantity(50).setPrice("45")
            	.setDescription(text).setProductId("com.meldelix.dreamheights.heart50").build();
        list.add(p);
        
        text = LocalizationManager.getInstance().translate("Menu", "HeartProduct100");
        p = builder.setIconPath("icon_heart_three.png").setQuantity(100).setPrice("85")
            	.setDescription(text).setProductId("com.meldelix.dreamheights.heart100").build();
        list.add(p);
    	
    }

    /**
     * Each top-level key holds one product entry. Entries that fail to parse, or that are disabled
     * for this version code, are skipped. Surviving products are appended to the list of their
     * type, and every list is then re-sorted by quantity.
     */
    private void parseResult(JSONObject result) {
        if (result != null) {

            // break up their products into separate lists
            Iterator<String> iter = result.keys();
            while (iter.hasNext()) {
                String skuId = iter.next();
                try {
                    IapProduct p = new IapProduct(result.getJSONObject(skuId));
                    if (p.isEnabledForVersion(_versionCode)) {
                        // New types get a list created on first sight. Types already present,
                        // including the local hearts list, are appended to rather than replaced.
                        List<IapProduct> productList = _products.get(p._type);
                        if (productList == null) {
                            productList = new ArrayList<IapProduct>();
                            _products.put(p._type, productList);
                        }
                        productList.add(p);
                    }
                } catch (JSONException e) {
                }
            }

            if (_products.isEmpty()) {
            }

            // sort each list from small to large
            for (String type : _products.keySet()) {
                List<IapProduct> list = getProductsOfType(type);
                Collections.sort(list);
            }

        }
    }

    /**
     * Only the first caller while idle sends a transaction. Later callers just queue their
     * callback and are answered by that same fetch. A null callback is allowed and is simply not
     * queued.
     */
    public void fetchProductList(OnGetProductListResult onResult, boolean sendNow) {
    	synchronized (this) {
    		if (mIsFetching) {
    			if (onResult != null) {
    				mCallBackQueue.add(onResult);
    			}
    			return;
    		} 

    		mIsFetching = true;

    		if (onResult != null) {
    			mCallBackQueue.add(onResult);
    		}
    	}
    	
        // The singleton is the transaction listener, so the three result methods below complete
        // the fetch.
        GetProductIdTransaction transaction = new GetProductIdTransaction(getInstance());
        DreamheightsTransactionManager.getManager().addTransaction(transaction, sendNow);
    }
    
	@Override
	public void failedWithResult(JSONObject response, ZMTransaction transaction) {
		// Both failure paths clear the fetching flag and report false to every queued callback.
		onGetResult(false);
	}
	
	@Override
	public void maxRetriesReached(ZMTransaction transaction) {
		onGetResult(false);
	}
	
	@Override
	public void succeededWithResult(JSONObject response, ZMTransaction transaction) {
		synchronized (this) {
			// Only the cash list is cleared before parsing, so other types in the response are
			// added to whatever their lists already hold.
			List<IapProduct> list = getProductsOfType(IapProduct.TYPE_CASH);
	    	if (list != null && list != EMPTY_PRODUCT_LIST) {
	    		list.clear(); 
	    	}
			
			parseResult(response);
		}
		
		// Callbacks run outside the lock, after parsing has finished.
		onGetResult(true);
	}
	
	/**
	 * Returns the stored list itself, not a copy, or the shared empty sentinel when the type has
	 * no entry.
	 */
	public synchronized List<IapProduct> getProductsOfType(String type) {
		List<IapProduct> list = _products.get(type);
		if (list == null) {
			list = EMPTY_PRODUCT_LIST;
		}
		return list;
	}
	
	public synchronized IapProduct getProductById(String productId) {
		// Searches cash, then hearts, then coins, and returns the first id match; an unknown id
		// gives null.
		for (IapProduct p : getProductsOfType(IapProduct.TYPE_CASH)) {
			if (p._productId.equals(productId)) {
				return p;
			}
		}
		for (IapProduct p : getProductsOfType(IapProduct.TYPE_HEARTS)) {
			if (p._productId.equals(productId)) {
				return p;
			}
		}
		for (IapProduct p : getProductsOfType(IapProduct.TYPE_COINS)) {
			if (p._productId.equals(productId)) {
				return p;
			}
		}
		
		return null;
	}
	
	private void onGetResult(boolean isSuccessfully) {
		// The queue is copied and cleared under the lock and then invoked outside it. A callback
		// that calls fetchProductList therefore starts a new fetch instead of being added to the
		// queue being iterated.
		ArrayList<OnGetProductListResult> temp = new ArrayList<OnGetProductListResult>();
		
		synchronized (this) {
			mIsFetching	= false;
			temp.addAll(mCallBackQueue);
			mCallBackQueue.clear();
		}

		for (OnGetProductListResult onResult : temp) {
			onResult.onGetProductListResult(isSuccessfully);
		}
	}

    public interface OnGetProductListResult {
        void onGetProductListResult(boolean isSuccessfully);
    }
    
    public synchronized void unRegisterCallbackListener(OnGetProductListResult cb){
    	// Removes only the first equal entry, so a callback queued twice stays queued once.
    	mCallBackQueue.remove(cb);
    }

}
