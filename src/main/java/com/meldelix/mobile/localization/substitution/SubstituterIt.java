/*
 * Supplies SubstituterContractions with the Italian table: each article maps the prepositions di,
 * a, da, in and su to their joined form.
 */
package com.meldelix.mobile.localization.substitution;

import java.util.HashMap;
import java.util.Map;

/**
 * Italian contractions keyed by article; "a {key}" with value "il negozio" becomes "al negozio",
 * and with "l' albero" becomes "all'albero".
 */
public class SubstituterIt extends SubstituterContractions {
	/**
	 * Shared by all instances and filled once in the static block.
	 */
	private static Map<String, Map<String, String>> _contractionsMap;

	static {
		_contractionsMap = new HashMap<String, Map<String, String>>();

		// Masculine singular before a consonant, e.g. "in il negozio" gives "nel".
		Map<String, String> il = new HashMap<String, String>();
		il.put("di", "del");
		il.put("a", "al");
		il.put("da", "dal");
		il.put("in", "nel");
		il.put("su", "sul");
		_contractionsMap.put("il", il);

		// Masculine singular before s plus consonant or z, e.g. "di" gives "dello".
		Map<String, String> lo = new HashMap<String, String>();
		lo.put("di", "dello");
		lo.put("a", "allo");
		lo.put("da", "dallo");
		lo.put("in", "nello");
		lo.put("su", "sullo");
		_contractionsMap.put("lo", lo);

		// Feminine singular, e.g. "su" gives "sulla".
		Map<String, String> la = new HashMap<String, String>();
		la.put("di", "della");
		la.put("a", "alla");
		la.put("da", "dalla");
		la.put("in", "nella");
		la.put("su", "sulla");
		_contractionsMap.put("la", la);

		// Masculine plural of il, e.g. "da" gives "dai".
		Map<String, String> i = new HashMap<String, String>();
		i.put("di", "dei");
		i.put("a", "ai");
		i.put("da", "dai");
		i.put("in", "nei");
		i.put("su", "sui");
		_contractionsMap.put("i", i);

		// Masculine plural of lo, e.g. "a" gives "agli".
		Map<String, String> gli = new HashMap<String, String>();
		gli.put("di", "degli");
		gli.put("a", "agli");
		gli.put("da", "dagli");
		gli.put("in", "negli");
		gli.put("su", "sugli");
		_contractionsMap.put("gli", gli);

		// Feminine plural, e.g. "in" gives "nelle".
		Map<String, String> le = new HashMap<String, String>();
		le.put("di", "delle");
		le.put("a", "alle");
		le.put("da", "dalle");
		le.put("in", "nelle");
		le.put("su", "sulle");
		_contractionsMap.put("le", le);

		// Before a vowel. Each form ends in an apostrophe, so it joins the noun directly, as in
		// "all'albero".
		Map<String, String> elided = new HashMap<String, String>();
		elided.put("di", "dell'");
		elided.put("a", "all'");
		elided.put("da", "dall'");
		elided.put("in", "nell'");
		elided.put("su", "sull'");
		// The key includes the apostrophe, so values must spell the article as "l'".
		_contractionsMap.put("l'", elided);
	}

	@Override
	public Map<String, Map<String, String>> contractionMap() {
		return _contractionsMap;
	}
}
