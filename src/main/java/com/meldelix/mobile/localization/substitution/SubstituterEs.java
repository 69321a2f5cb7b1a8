/*
 * Contracts "de el" to "del" and "a el" to "al" before plain replacement: "a {x}" with "el parque"
 * gives "al parque".
 */
package com.meldelix.mobile.localization.substitution;

import java.util.Map;

public class SubstituterEs extends SubstituterSimple {
	
	@Override
	public String replace(String pattern, Map<String, String> replacements) {
		if (replacements != null && replacements.size() != 0) {
			for (String key : replacements.keySet()) {
				String value = replacements.get(key);
				// Case-sensitive, so "El parque" is never contracted.
				if (value.startsWith("el ")) {
					String noArticle = value.substring(3);
					
					// The leading space means a preposition at the very start of the pattern stays
					// uncontracted.
					pattern = pattern.replace(String.format(" de {%s}", key), String.format(" del %s", noArticle));
					pattern = pattern.replace(String.format(" a {%s}", key), String.format(" al %s", noArticle));
				}
				
				pattern = pattern.replace(String.format("{%s}", key), value);
			}
		}

		return pattern;
	}
}
