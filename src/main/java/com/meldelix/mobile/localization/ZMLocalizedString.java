package com.meldelix.mobile.localization;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.meldelix.mobile.localization.substitution.SubstituterSimple;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class ZMLocalizedString {
	public static final String KEY_PLURAL = "plural";
	public static final String KEY_PLURAL_ACCUSATIVE = "plural_accusative";
	public static final String KEY_SINGULAR = "singular";
	public static final String KEY_SINGULAR_ACCUSATIVE = "singular_accusative";
	public static final String KEY_INDEFINITE_PLURAL = "indefinite_plural";
	public static final String KEY_INDEFINITE_PLURAL_ACCUSATIVE = "indefinite_plural_accusative";
	public static final String KEY_INDEFINITE_SINGULAR = "indefinite_singular";
	public static final String KEY_INDEFINITE_SINGULAR_ACCUSATIVE = "indefinite_singular_accusative";
	public static final String KEY_DEFINITE_PLURAL = "definite_plural";
	public static final String KEY_DEFINITE_PLURAL_ACCUSATIVE = "definite_plural_accusative";
	public static final String KEY_DEFINITE_SINGULAR = "definite_singular";
	public static final String KEY_DEFINITE_SINGULAR_ACCUSATIVE = "definite_singular_accusative";

	public static final String FIELD_ORIGINAL = "original";
	public static final String FIELD_GENDER = "gender";
	public static final String FIELD_VARIATIONS = "variations";
	public static final String FIELD_DEFINITE_PLURAL = "variation_definite_plural";
	public static final String FIELD_DEFINITE_PLURAL_ACCUSATIVE = "variation_definite_plural_accusative";
	public static final String FIELD_DEFINITE_SINGULAR = "variation_definite_singular";
	public static final String FIELD_DEFINITE_SINGULAR_ACCUSATIVE = "variation_definite_singular_accusative";
	public static final String FIELD_INDEFINITE_PLURAL = "variation_indefinite_plural";
	public static final String FIELD_INDEFINITE_PLURAL_ACCUSATIVE = "variation_indefinite_plural_accusative";
	public static final String FIELD_INDEFINITE_SINGULAR = "variation_indefinite_singular";
	public static final String FIELD_INDEFINITE_SINGULAR_ACCUSATIVE = 
			"variation_indefinite_singular_accusative";
	public static final String FIELD_PLURAL = "variation_plural";
	public static final String FIELD_PLURAL_ACCUSATIVE = "variation_plural_accusative";
	public static final String FIELD_SINGULAR = "variation_singular";
	public static final String FIELD_SINGULAR_ACCUSATIVE = "variation_singular_accusative";

	private static final String TAG = ZMLocalizedString.class.getSimpleName();
	
	private static final String DEFINITE = "definite";
	private static final String INDEFINITE = "indefinite";
	private static final String PLURAL = "plural";
	private static final String SINGULAR = "singular";
	private static final String ACCUSATIVE = "accusative";
	
	/**
	 * These are the attributes that may be passed on to a token; any other attribute named in a
	 * placeholder still filters choices but is never propagated.
	 */
	private static Set<String> propagatedAttributes = new HashSet<String>();
	
	private String _original = null;
	private String _gender = null;
	private JSONArray _variationsArray = null;
	private String _variationDefinitePlural = null;
	private String _variationDefinitePluralAccusative = null;
	private String _variationDefiniteSingular = null;
	private String _variationDefiniteSingularAccusative = null;
	private String _variationIndefinitePlural = null;
	private String _variationIndefinitePluralAccusative = null;
	private String _variationIndefiniteSingular = null;
	private String _variationIndefiniteSingularAccusative = null;
	private String _variationPlural = null;
	private String _variationPluralAccusative = null;
	private String _variationSingular = null;
	private String _variationSingularAccusative = null;

	static {
		propagatedAttributes.add(PLURAL);
		propagatedAttributes.add(SINGULAR);
		propagatedAttributes.add(INDEFINITE);
		propagatedAttributes.add(DEFINITE);
		propagatedAttributes.add(ACCUSATIVE);
	}

	private String getString(Cursor cursor, String columnName) {
		// the column may not exist
		String result = null;
		int index = cursor.getColumnIndex(columnName);
		if (index >= 0) {
			result = cursor.getString(index);
		}
		return result;
	}

	public ZMLocalizedString(Cursor cursor) {
		if (cursor != null) {
			// The original and gender columns are read without a presence check, unlike the
			// variation columns, which go through getString and give null when the column is
			// missing.
			_original = cursor.getString(cursor.getColumnIndex(FIELD_ORIGINAL));
			_gender = cursor.getString(cursor.getColumnIndex(FIELD_GENDER));
			_variationDefinitePlural = getString(cursor, FIELD_DEFINITE_PLURAL);
			_variationDefinitePluralAccusative = getString(cursor, FIELD_DEFINITE_PLURAL_ACCUSATIVE);
			_variationDefiniteSingular = getString(cursor, FIELD_DEFINITE_SINGULAR);
			_variationDefiniteSingularAccusative = getString(cursor, FIELD_DEFINITE_SINGULAR_ACCUSATIVE);
			_variationIndefinitePlural = getString(cursor, FIELD_INDEFINITE_PLURAL);
			_variationIndefinitePluralAccusative = getString(cursor, FIELD_INDEFINITE_PLURAL_ACCUSATIVE);
			_variationIndefiniteSingular = getString(cursor, FIELD_INDEFINITE_SINGULAR);
			_variationIndefiniteSingularAccusative = getString(cursor, FIELD_INDEFINITE_SINGULAR_ACCUSATIVE);
			_variationPlural = getString(cursor, FIELD_PLURAL);
			_variationPluralAccusative = getString(cursor, FIELD_PLURAL_ACCUSATIVE);
			_variationSingular = getString(cursor, FIELD_SINGULAR);
			_variationSingularAccusative = getString(cursor, FIELD_SINGULAR_ACCUSATIVE);

			// The variations blob is decoded with the platform default charset. It is parsed only
			// when the text starts with '['; anything else leaves the array null, and a parse
			// failure is logged and the array stays null.
			byte[] data = cursor.getBlob(cursor.getColumnIndex(FIELD_VARIATIONS));
			String json = null;
			if (data != null) {
				json = new String(data);
			}

			try {
				if ((json != null) && (json.startsWith("["))) {
					_variationsArray = new JSONArray(json);
				}
			} catch (JSONException ex) {
				Log.e(TAG, "Unable to parse variation string from database");
			}
		}
	}

	public String toString(Map<String, ?> tokens, SubstituterSimple substituter) {
		String result = "";
		
		// Without a substituter the tokens are ignored and the original is returned as it was
		// stored.
		if (substituter == null) {			// no substituter??  just return the original string
			result = _original;
		}
		else {
			// create the base list of possible choices
			ArrayList<String> choices = initializeChoices();

			// copy in the state of all the tokens
			Map<String, String> tokenReplacements = new HashMap<String, String>();
			// Tokens are processed in the map's iteration order, and each ZMLocalizationToken
			// narrows the choices left by the tokens before it.
			if (tokens != null) {
				for (Map.Entry<String, ?> token : tokens.entrySet()) {
					final String key = token.getKey();
					String keyPrefix = String.format("%s,", key);
					Object obj = token.getValue();
					
					processToken(obj, choices, key, keyPrefix, tokenReplacements);
				}
			}

			// The result is ambiguous only when the remaining choices differ in text; several
			// identical strings are treated as one match.
			boolean ambiguous = false;
			if (choices.size() > 1) {
				String compareChoice = choices.get(0);
				for (String choice : choices) {
					if (!compareChoice.equals(choice)) {
						ambiguous = true;
						break;
					}
				}
			}

			// Both an ambiguous result and an empty result fall back to the unsubstituted
			// original, so placeholders stay visible in the output.
			if (ambiguous) {
				Log.e(TAG, String.format("Ambiguous token spec for %s", _original));
				result = _original;
			}
			else if (choices.size() == 0) {
				Log.e(TAG, String.format("No token matches for %s", _original));
				result = _original;
			}
			else {
				// finally, pass off the chosen string to the substituter
				String choice = stripAttributes(choices.get(0));

				result = substituter.replace(choice, tokenReplacements);
			}
		}
		
		return result;
	}
	
	private void processToken(Object obj, ArrayList<String> choices, 
			String key, String keyPrefix,
			Map<String, String> tokenReplacements) {
		
		// Only ZMLocalizationToken values take part in choosing a variation. Any other value is
		// stored by its toString(), which throws on a null value.
		if (obj instanceof ZMLocalizationToken) {
			ArrayList<ArrayList<String>> tokenSpecs = new ArrayList<ArrayList<String>>();
			ArrayList<Integer> specChoices = new ArrayList<Integer>();
			int searchPositives = 0;

			// The set starts with all five known attributes and is narrowed by every matching
			// placeholder that has attributes. Placeholders with no comma neither narrow it nor
			// add a spec, so the token receives only the attributes that all attributed
			// placeholders for this key share.
			Set<String> attribsToPropagate = new HashSet<String>(propagatedAttributes);

			// scan through the current choices for the token
			for (int choiceIndex = 0; choiceIndex < choices.size(); ++choiceIndex) {
				String choice = choices.get(choiceIndex);
				// parsePlaceholders is kind of nasty
				ArrayList<String> placeholders = parsePlaceholders(choice);
				for (String placeholder : placeholders) {
					// make sure we're talking about this very substitution token
					if (placeholder.equals(key) || placeholder.startsWith(keyPrefix)) {
						++searchPositives;
						// get the index of the FIRST comma (if any)
						int commaIndex = placeholder.indexOf(',');
						if (commaIndex > -1) {
							// found a comma, so we have at least one known attribute
							String substr = placeholder.substring(commaIndex + 1);
							String[] attribs = substr.split(",");
							// store the found entry
							Set<String> currTokenSpecs = new HashSet<String>();
							for (String attrib : attribs) {
								currTokenSpecs.add(attrib.trim());
							}
							// shrink the set of allowed propagated attributes to include only those
							// that have been seen on all substitution tokens
							attribsToPropagate.retainAll(currTokenSpecs);
							tokenSpecs.add(new ArrayList<String>(currTokenSpecs));
							specChoices.add(choiceIndex);
						}
					}
				}
			}

			// If no placeholder in any current choice names this key, the token is left untouched
			// and no replacement is registered for it.
			if (searchPositives > 0) {
				// Mark which attributes we will pass to the token from this string
				ZMLocalizationToken token = (ZMLocalizationToken)obj;
				// The indexes returned by filterIndexes refer to tokenSpecs and are mapped back to
				// positions in choices through specChoices.
				if (tokenSpecs.size() > 0) {
					token.addAttributes(attribsToPropagate);
					// have the token reduce the set of allowed choices based upon the attribute set
					ArrayList<Integer> matchIndices = token.filterIndexes(tokenSpecs);
					// construct a new list with just the matching strings
					ArrayList<String> reducedChoices = new ArrayList<String>();
					Set<Integer> addedChoices = new HashSet<Integer>();
					for (Integer matchIndex : matchIndices) {
						int choiceIndex = specChoices.get(matchIndex);
						if (addedChoices.add(choiceIndex)) {
							reducedChoices.add(choices.get(choiceIndex));
						}
					}
					// replace the current choices with the reduced list
					choices.clear();
					choices.addAll(reducedChoices);
				}
				// add in the token string
				tokenReplacements.put(key, token.string());
			}
		}
		else {
			// everything else just gets string'd in
			tokenReplacements.put(key, obj.toString());
		}
	}

	/**
	 * Get the list of every substitution token seen in the string
	 */
	private ArrayList<String> parsePlaceholders(String str) {
		ArrayList<String> result = new ArrayList<String>();
		
		// parse *all* occurrences of the entire set of placeholders. 
		// this is super nasty
		boolean openSeen = false, closeSeen = false;
		StringBuilder placeholderBuilder = new StringBuilder();
		for (int idx = 0; idx < str.length(); ++idx) {
			char c = str.charAt(idx);
			if (c == '}') {
				// stop building the token
				closeSeen = true;
				// stop appending to the placeholder
				openSeen = false;
				result.add(placeholderBuilder.toString().trim());
				placeholderBuilder = new StringBuilder();
			}
			// This check runs after the '}' branch and before the '{' branch, so neither brace is
			// ever appended to the placeholder text.
			if (openSeen && !closeSeen) {
				placeholderBuilder.append(c);
			}
			if (c == '{') {
				// start building the token
				openSeen = true;
				closeSeen = false;
			}
		}
		// if there's an open, but no close, we don't treat this
		// as a valid placeholder.
		
		return result;
	}

	/**
	 * Build the initial list of possible choices.  We'll subquently filter this
	 * list if any substitution tokens have coupling that is applicable to the
	 * choice list
	 */
	private ArrayList<String> initializeChoices() {
		ArrayList<String> choices = new ArrayList<String>();
		// When a singular column value exists, it is the only choice, and the JSON array is
		// ignored even if it was loaded.
		if (_variationSingular != null) {										// This is a centralized attribute
			choices.add(_variationSingular);
		}
		else if (_variationsArray != null) {									// Use array-defined variations
			for (int idx = 0; idx < _variationsArray.length(); ++idx) {
				// A non-string element in the array makes this cast throw ClassCastException. An
				// element that is JSON null comes back from opt() as JSONObject.NULL rather than
				// Java null, so it is not skipped by the null check.
				String variation = (String) _variationsArray.opt(idx);
				if (variation != null) {
					choices.add(variation);
				}
			}
		}
		else {					 												// We don't have any variations at all, so default to original
			choices.add(_original);
		}
		return choices;
	}
	
	public String getGender() {
		return _gender;
	}
	
	public void setGender(String gender) {
		_gender = gender;
	}
	
	public String getOriginal() {
		return _original;
	}
	
	public void setOriginal(String original) {
		_original = original;
	}
	
	public int numberOfVariations() {
		int result = 0;
		if (_variationsArray != null) {
			result = _variationsArray.length();
		}
		else {
			if (_variationDefinitePlural != null) ++result;
			if (_variationDefinitePluralAccusative != null) ++result;
			if (_variationDefiniteSingular != null) ++result;
			if (_variationDefiniteSingularAccusative != null) ++result;
			if (_variationIndefinitePlural != null) ++result;
			if (_variationIndefinitePluralAccusative != null) ++result;
			if (_variationIndefiniteSingular != null) ++result;
			if (_variationIndefiniteSingularAccusative != null) ++result;
			if (_variationPlural != null) ++result;
			if (_variationPluralAccusative != null) ++result;
			if (_variationSingular != null) ++result;
			if (_variationSingularAccusative != null) ++result;
		}
		return result;
	}

	/**
	 * This reads only the array form and returns null when there is no array or the array is
	 * empty; column-based variations are never consulted.
	 */
	public String getFirstVariation() {
		String result = null;
		if ((_variationsArray != null) && (_variationsArray.length() > 0)) {
			result = _variationsArray.optString(0);
		}
		
		return result;
	}

	/**
	 * With array-defined variations the key is echoed back unchanged. Otherwise a known key maps
	 * to its column value, which may be null, and an unknown key gives null.
	 */
	public String getVariation(String key) {
		// with array-defined variations the key itself is returned
		String result = key;
		if (_variationsArray == null) {
			if (key.equals(KEY_DEFINITE_PLURAL)) {
				result = _variationDefinitePlural;
			}
			else if (key.equals(KEY_DEFINITE_PLURAL_ACCUSATIVE)) {
				result = _variationDefinitePluralAccusative;
			}
			else if (key.equals(KEY_DEFINITE_SINGULAR)) {
				result = _variationDefiniteSingular;
			}
			else if (key.equals(KEY_DEFINITE_SINGULAR_ACCUSATIVE)) {
				result = _variationDefiniteSingularAccusative;
			}
			else if (key.equals(KEY_INDEFINITE_PLURAL)) {
				result = _variationIndefinitePlural;
			}
			else if (key.equals(KEY_INDEFINITE_PLURAL_ACCUSATIVE)) {
				result = _variationIndefinitePluralAccusative;
			}
			else if (key.equals(KEY_INDEFINITE_SINGULAR)) {
				result = _variationIndefiniteSingular;
			}
			else if (key.equals(KEY_INDEFINITE_SINGULAR_ACCUSATIVE)) {
				result = _variationIndefiniteSingularAccusative;
			}
			else if (key.equals(KEY_PLURAL)) {
				result = _variationPlural;
			}
			else if (key.equals(KEY_PLURAL_ACCUSATIVE)) {
				result = _variationPluralAccusative;
			}
			else if (key.equals(KEY_SINGULAR)) {
				result = _variationSingular;
			}
			else if (key.equals(KEY_SINGULAR_ACCUSATIVE)) {
				result = _variationSingularAccusative;
			}
			else {
				result = null;
			}
		}
		
		return result;
	}

	/**
	 * Despite the name, this reports only whether the string has a '{' at all; a string like
	 * "{count}" with no attributes still returns true, and stripAttributes then leaves it as it
	 * was.
	 */
	private boolean containsAttributes(String originalString) {
		boolean result = false;
		
		if (!TextUtils.isEmpty(originalString)) {
			int bracePos = originalString.indexOf("{");		// replace this with something more prescient?
			result = (bracePos >= 0);
		}
		
		return result;
	}
	
	/**
	 * Removes everything from the first comma inside each {...} up to the closing brace, so
	 * "{count,plural}" becomes "{count}". The closing brace is kept because foundComma is reset
	 * before the append check. A string with no '{' is returned unchanged.
	 */
	private String stripAttributes(String originalString) {
		String result = originalString;
		
		if (containsAttributes(originalString)) {
			boolean inToken = false, foundComma = false;
			StringBuilder noAttribs = new StringBuilder();
			for (int idx = 0; idx < originalString.length(); ++idx) {
				char c = originalString.charAt(idx);
				if (c == '{') {
					inToken = true;
				}
				if (inToken && (c == ',')) {
					foundComma = true;
				}
				if (c == '}') {
					inToken = false;
					foundComma = false;
				}
				if (!foundComma) {
					noAttribs.append(c);
				}
			}
			result = noAttribs.toString();
		}
		
		return result;
	}
}
