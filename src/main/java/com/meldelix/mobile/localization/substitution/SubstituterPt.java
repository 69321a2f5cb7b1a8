/*
 * Supplies SubstituterContractions with the Portuguese table: the articles o, a, os and as each
 * map the prepositions de, em, a and por to one word.
 */
package com.meldelix.mobile.localization.substitution;

import java.util.HashMap;
import java.util.Map;

/**
 * Portuguese contractions keyed by article; "de {key}" with value "o prédio" becomes "do prédio".
 */
public class SubstituterPt extends SubstituterContractions {
	/**
	 * Shared by all instances and filled once in the static block.
	 */
	private static Map<String, Map<String, String>> _contractionsMap;

	static {
		_contractionsMap = new HashMap<String, Map<String, String>>();

		Map<String, String> o = new HashMap<String, String>();
		o.put("de", "do");
		o.put("em", "no");
		o.put("a", "ao");
		o.put("por", "pelo");
		_contractionsMap.put("o", o);

		// "a" is both an article key and a preposition: "a" before "a" gives "à".
		Map<String, String> a = new HashMap<String, String>();
		a.put("de", "da");
		a.put("em", "na");
		a.put("a", "à");
		a.put("por", "pela");
		_contractionsMap.put("a", a);

		Map<String, String> os = new HashMap<String, String>();
		os.put("de", "dos");
		os.put("em", "nos");
		os.put("a", "aos");
		os.put("por", "pelos");
		_contractionsMap.put("os", os);

		// The feminine plural's "a" form carries the grave accent: "às".
		Map<String, String> as = new HashMap<String, String>();
		as.put("de", "das");
		as.put("em", "nas");
		as.put("a", "às");
		as.put("por", "pelas");
		_contractionsMap.put("as", as);
	}

	@Override
	public Map<String, Map<String, String>> contractionMap() {
		return _contractionsMap;
	}
}
