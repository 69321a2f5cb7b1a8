/*
 * Supplies German contraction rules to the inherited replace, keyed by article, then preposition,
 * then contracted form; with value "der Bahnhof", "zu {ort}" becomes "zum Bahnhof".
 */
package com.meldelix.mobile.localization.substitution;

import java.util.HashMap;
import java.util.Map;

public class SubstituterDe extends SubstituterContractions {
	/**
	 * Built once in the static block and shared by every instance; replace reads it afresh on each
	 * call.
	 */
	private static Map<String, Map<String, String>> _contractionsMap;
	
	static {
		_contractionsMap = new HashMap<String, Map<String, String>>();
		
		Map<String, String> der = new HashMap<String, String>();
		der.put("an", "am");
		der.put("bei", "beim");
		der.put("in", "im");
		der.put("von", "vom");
		der.put("zu", "zum");
		_contractionsMap.put("der", der);
		
		Map<String, String> die = new HashMap<String, String>();
		die.put("zu", "zur");
		_contractionsMap.put("die", die);
		
		Map<String, String> das = new HashMap<String, String>();
		das.put("an", "ans");
		das.put("in", "ins");
		_contractionsMap.put("das", das);
	}

	@Override
	public Map<String, Map<String, String>> contractionMap() {
		return _contractionsMap;
	}
}
