/*
 * Turns server promo JSON into CrossPromo objects and serves the dialog strings for them. Each
 * object keeps the first reward and a flat string map built from the "ui" object. Dialog title,
 * text, button and image are looked up in that map. The key is the lowercased dialog type name
 * plus a suffix, for example "offer_title". Text values are then translated through the "Main"
 * table when the localization reports them as localizable. getDialogTypeFromState picks which
 * dialog fits the current _state.
 */
package com.meldelix.mobile.promo;

import android.util.Log;

import com.meldelix.mobile.localization.ZMLocalization;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrossPromo {
	
	public int _promoID;
	/**
	 * -1 means no reward was parsed; hasReward checks this value together with _rewardQuantity.
	 */
	public int _rewardId = -1;
	public String _rewardQuantity;
	public int _experimentVariant;
	public String _experimentName;
	public boolean _isIncentivized;
	protected HashMap<String, String> _uiDictionary;
	public CrossPromoState _state;
	public CrossPromoOfferType _offerType;
	public boolean _isIncoming;
	public boolean _isStateChanged;
	
	private static final String TAG = CrossPromo.class.getSimpleName();
	
	/**
	 * An entry that throws JSONException is logged and skipped, so the result can be shorter than
	 * the array but never holds a half-parsed promo.
	 */
	public static List<CrossPromo> buildList(JSONArray json) {
		List<CrossPromo> result = new ArrayList<CrossPromo>();
		
		for (int i = 0, count = json.length(); i < count; i++) {
			try {
				CrossPromo promo = new CrossPromo();
				promo.initialize(json.getJSONObject(i));
				result.add(promo);
			} catch (JSONException e) {
				Log.e(TAG, "could not parse cross promo", e);
			}
		}
		
		return result;
	}
	
	/**
	 * The getX keys are required and throw JSONException when missing or of the wrong type,
	 * leaving the fields parsed so far set. A missing "ui" object throws too.
	 */
	public void initialize(JSONObject json) throws JSONException {
		_promoID = json.getInt("id");
		_isIncentivized = json.getBoolean("incentivized");
		_experimentVariant = json.getInt("experimentVariant");
		_experimentName = json.getString("experimentName");
		// optString yields an empty string for an absent key, which findByName maps to Unknown, so
		// _state and _offerType are never null after this.
		_state = CrossPromoState.findByName(json.optString("state"));
		_offerType = CrossPromoOfferType.findByName(json.optString("offer_type"));
		_isIncoming = json.getBoolean("isIncoming");
		_isStateChanged = json.getBoolean("isStateChanged");
		_uiDictionary = extractUIDictionary(json.getJSONObject("ui"));
		
		// Only the first reward is used; without rewards _rewardId keeps its prior value, -1 on a
		// fresh object.
		JSONArray rewardJson = json.optJSONArray("rewards");
		if (rewardJson != null && rewardJson.length() > 0) {
			JSONObject rewardZero = rewardJson.getJSONObject(0);
			
			_rewardId = rewardZero.getInt("id");
			_rewardQuantity = rewardZero.getString("quantity");
		}
	}
	
	public boolean hasReward() {
		return (_rewardId != -1 && _rewardQuantity != null);
	}
	
	public void setUiDictionary(HashMap<String, String> uiDict) {
		_uiDictionary = uiDict;
	}
	
	public String getPlayUrl() {
		
		return (_uiDictionary == null) ? null : _uiDictionary.get("play_url");
	}
	
	public String getInstallUrl() {
		
		return (_uiDictionary == null) ? null : _uiDictionary.get("install_url");
	}
	
	public String getDialogTitleForType(CrossPromoDialogType dialogType, ZMLocalization localization) {
		return getLocalizedUIProperty(dialogType, "_title", localization);
	}
	
	public String getDialogTextForType(CrossPromoDialogType dialogType, ZMLocalization localization) {
		return getLocalizedUIProperty(dialogType, "_text", localization);
	}
	
	public String getDialogButtonForType(CrossPromoDialogType dialogType, ZMLocalization localization) {
		return getLocalizedUIProperty(dialogType, "_btn_text", localization);
	}
	
	public String getDialogImageForType(CrossPromoDialogType dialogType) {
		return getUIProperty(dialogType, "_image");
	}
	
	/**
	 * States without a dedicated dialog, including Unknown, Declined and RewardFailed, fall
	 * through to Popup.
	 */
	public CrossPromoDialogType getDialogTypeFromState() {
		
		switch (_state) {
			case New:
			case Viewed:
				return CrossPromoDialogType.Offer;
			case RewardPending:
			case Completed:
				return CrossPromoDialogType.Completed;
			case Rewarded:
				return CrossPromoDialogType.Reward;
			default:
				return CrossPromoDialogType.Popup;
		}
	}
	
	/**
	 * localization must be non-null whenever a value is found; a value that is not localizable is
	 * returned untranslated.
	 */
	protected String getLocalizedUIProperty(CrossPromoDialogType dialogType, String property, ZMLocalization localization) {
		String value = getUIProperty(dialogType, property);
		
		if (value != null && localization.isLocalizable("Main", value)) {
			value = localization.translate("Main", value);
		}
		
		return value;
	}
	
	/**
	 * For Offer and "_title" the key is "offer_title"; returns null when the map is null, empty or
	 * lacks the key.
	 */
	protected String getUIProperty(CrossPromoDialogType dialogType, String property) {
		String value = null;
		
		if (_uiDictionary != null && _uiDictionary.size() != 0) {
			// build the string
			StringBuilder builder = new StringBuilder();
			
			builder.append(dialogType.name().toLowerCase());
			builder.append(property);
			
			value = _uiDictionary.get(builder.toString());
		}
		
		return value;
	}
	
	/**
	 * Returns null for a null or empty object rather than an empty map, so callers must handle
	 * null.
	 */
	protected HashMap<String, String> extractUIDictionary(JSONObject json) throws JSONException {
		HashMap<String, String> result = null;
		
		if (json != null && json.length() != 0) {
			result = new HashMap<String, String>(json.length());
			
			for (Iterator<?> i = json.keys(); i.hasNext();) {
				String key = (String) i.next();
				result.put(key, json.getString(key));
			}
		}
		
		return result;
	}
	
}
