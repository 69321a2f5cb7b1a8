/*
 * Supplies SubstituterContractions with the French table: the outer key is the article opening a
 * value, the inner key the preposition before it.
 */
package com.meldelix.mobile.localization.substitution;

import java.util.HashMap;
import java.util.Map;

/**
 * French contractions keyed by article; "à {key}" with value "le marché" becomes "au marché".
 */
public class SubstituterFr extends SubstituterContractions {
	/**
	 * Shared by all instances and filled once in the static block.
	 */
	private static Map<String, Map<String, String>> _contractionsMap;

	static {
		_contractionsMap = new HashMap<String, Map<String, String>>();

		Map<String, String> le = new HashMap<String, String>();
		le.put("de", "du");
		le.put("à", "au");
		_contractionsMap.put("le", le);

		// Plural article: "de" gives "des", "à" gives "aux". There is no entry for "la" or "l'".
		Map<String, String> les = new HashMap<String, String>();
		les.put("de", "des");
		les.put("à", "aux");
		_contractionsMap.put("les", les);
	}

	@Override
	public Map<String, Map<String, String>> contractionMap() {
		return _contractionsMap;
	}
}
