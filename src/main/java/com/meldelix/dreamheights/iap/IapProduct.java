/*
 * Holds one purchasable product, built either from a server JSON entry or locally through Builder.
 * The JSON constructor reads base fields and then lets an optional stores.android_market block
 * override id, price, description, currency, enable flag and version range. isEnabledForVersion
 * filters products by those settings, and compareTo orders them by quantity so that product lists
 * can be sorted ascending.
 */
package com.meldelix.dreamheights.iap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Product info returned by server.
 */
public class IapProduct implements Comparable<IapProduct>{
	/**
	 * Type strings double as the keys of IapProductManager's product map.
	 */
	public static final String TYPE_CASH = "cash";
	public static final String TYPE_COINS = "coins";
	public static final String TYPE_HEARTS = "hearts";

	public String _price;
	public String _productId;
	public int _quantity;
	public String _icon;
	public String _type;
	public String _description;

	public int _minAppVersion;
	public int _maxAppVersion;
	public boolean _marketEnabled;
	public String _currencyCode;
	
	/**
	 * Chained setters collect the fields. A Builder may be reused, since each build copies the
	 * current values and later builds keep any field not set again.
	 */
	public static class Builder{
		private String mIconPath;
		/**
		 * Integer.MIN_VALUE marks an unset quantity, so that one value cannot be passed to
		 * setQuantity and still build.
		 */
		private int mQuantity = Integer.MIN_VALUE;
		private String mPrice;
		private String mType;
		private String mDescription;
		private String mProductId;
		
		public Builder setIconPath(String iconPath){
			mIconPath = iconPath;
			return this;
		}
		
		public Builder setQuantity(int quantity){
			mQuantity = quantity;
			return this;
		}
		
		public Builder setPrice(String price){
			mPrice = price;
			return this;
		}
		
		public Builder setType(String type){
			mType = type;
			return this;
		}
		
		public Builder setDescription(String desc){
			mDescription = desc;
			return this;
		}
		
		public Builder setProductId(String productId){
			mProductId = productId;
			return this;
		}
		
		public IapProduct build(){
			// Every field must have been set, or an IllegalArgumentException is thrown; an empty
			// string counts as set.
			if(mIconPath == null || mQuantity == Integer.MIN_VALUE|| mPrice == null || mType == null 
					|| mDescription == null || mProductId == null){
				throw new IllegalArgumentException("Invalid Product parameters");
			}
			IapProduct product = new IapProduct();
			// Locally built products are market-enabled and use 0 for both version bounds, which
			// isEnabledForVersion treats as no limit.
			product._maxAppVersion = 0;
			product._minAppVersion = 0;
			product._marketEnabled = true;
			product._currencyCode = "USD";
			product._icon = mIconPath;
			product._quantity = mQuantity;
			product._price = mPrice;
			product._type = mType;
			product._description = mDescription;
			product._productId = mProductId;
			return product;
			
		}
	}
	
	private IapProduct(){
		
	}
	
	public IapProduct(JSONObject obj) throws JSONException {
		// price, productId and type are required, and a missing one throws JSONException.
		_price     = obj.getString("price");
		_productId = obj.getString("productId");
		_type      = obj.getString("type");

		// A missing quantity defaults to 1, and a missing icon or description becomes an empty
		// string.
		_quantity = obj.optInt("quantity",1);
		_icon = obj.optString("icon");
		_description = obj.optString("description");

		_minAppVersion = 0;
		_maxAppVersion = 0;
		// A product stays disabled unless the android_market block sets enabled to true.
		_marketEnabled = false;
		_currencyCode  = "US$";

		JSONObject stores = obj.optJSONObject("stores");
		if (stores != null) {
			JSONObject androidMarket = stores.optJSONObject("android_market");
			if (androidMarket != null) {
				// Each optString, optBoolean or optInt call keeps the earlier value when the key
				// is absent, so the base fields act as defaults.
				_productId = androidMarket.optString("productId", _productId);
				_marketEnabled = androidMarket.optBoolean("enabled", _marketEnabled);
				_minAppVersion = androidMarket.optInt("minAppVersion", _minAppVersion);
				_maxAppVersion = androidMarket.optInt("maxAppVersion", _maxAppVersion);
				
				_description = androidMarket.optString("description", _description);
				_price = androidMarket.optString("price", _price);
				_currencyCode = androidMarket.optString("currencyCode", _currencyCode);
				// The currency is prefixed only inside this block, so price 0.99 with currency USD
				// becomes "USD 0.99". Without the block the raw price is kept.
				_price = _currencyCode + " " + _price;
				
				
			}
		}
	}

	/**
	 * A bound of 0 is unbounded. With min 5 and max 10, version 7 passes, while version 4 and
	 * version 12 both fail.
	 */
	public boolean isEnabledForVersion(int versionCode) {
		if (!_marketEnabled) {
			return false;
		}
		if (_minAppVersion != 0 && _minAppVersion > versionCode) {
			return false;
		}
		if (_maxAppVersion != 0 && _maxAppVersion < versionCode) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("IapProduct");
		sb.append("{_currencyCode='").append(_currencyCode).append('\'');
		sb.append(", _price='").append(_price).append('\'');
		sb.append(", _productId='").append(_productId).append('\'');
		sb.append(", _quantity=").append(_quantity);
		sb.append(", _icon='").append(_icon).append('\'');
		sb.append(", _type='").append(_type).append('\'');
		sb.append(", _description='").append(_description).append('\'');
		sb.append(", _minAppVersion=").append(_minAppVersion);
		sb.append(", _maxAppVersion=").append(_maxAppVersion);
		sb.append(", _marketEnabled=").append(_marketEnabled);
		sb.append('}');
		return sb.toString();
	}

	@Override
	public int compareTo(IapProduct another) {
		// Ascending by quantity, with equal quantities treated as equal.
		return _quantity > another._quantity ? 1: (_quantity == another._quantity ? 0 : -1);
	}
}
