package com.meldelix.mobile.localization.substitution;

import android.util.Log;

import java.util.ArrayList;
import java.util.Map;

/**
 * Only an article found at the start of a value drives contraction, and only
 * "{preposition} {key}" text with a single space matches.
 */
public abstract class SubstituterContractions extends SubstituterSimple {
	
	private static final String TAG = SubstituterContractions.class.getSimpleName();
	
	/**
	 * Looks for article substitutions which should be (possibly) performed. For each replacement
	 * value that starts with one of the articles from contractionMap(), the text "{preposition} {key}"
	 * is replaced by the contracted form followed by the value without its article. Afterwards the
	 * remaining "{key}" placeholders are replaced by their values.
	 * @see com.meldelix.mobile.localization.substitution.SubstituterSimple
	 */
	@Override
	public String replace(String pattern, Map<String, String> replacements) {
		if (pattern != null && replacements != null) {
			Map<String, Map<String, String>> contraction = contractionMap();

			for (String key : replacements.keySet()) {
				String value = replacements.get(key);
				if (value != null) {
					ArrayList<String> articles = contractions();
					if (articles != null) {
						for (String article : articles) {
							// The trailing space keeps "der" from matching inside a word such as
							// "oder"; matching is case-insensitive but the pattern text is not.
							String pat_cmp = String.format("%s ", article.toLowerCase());
							int aloc = value.toLowerCase().indexOf(pat_cmp);
							if (aloc == 0) {
								// Pull out what the (possible) substitution would be
								String revised = value.substring(aloc + pat_cmp.length(), value.length());

								Map<String, String> articleMap = contraction.get(article.toLowerCase());
								if (articleMap != null) {
									for (String smatch : articleMap.keySet()) {
										String scontract = articleMap.get(smatch);
										if (scontract != null) {
											// A contracted form ending in an apostrophe joins the
											// rest directly; any other form keeps a space, e.g.
											// "zum Haus".
											if (scontract.charAt(scontract.length() - 1) == '\'') {
												pattern = pattern.replace(String.format("%s {%s}", smatch, key),
														String.format("%s%s", scontract, revised));
											} else {
												pattern = pattern.replace(String.format("%s {%s}", smatch, key),
														String.format("%s %s", scontract, revised));
											}
										}
									}
								}
							}
						}
					}
				} else {
					// A null value leaves its "{key}" placeholder untouched in the result.
					Log.e(TAG, "Missing key " + key);
					continue;
				}

				// Runs after contraction so "{key}" texts consumed above are not replaced twice.
				pattern = pattern.replace(String.format("{%s}", key), value);
			}
		}

		return pattern;
	}
	
	public abstract Map<String, Map<String, String>> contractionMap();
	/**
	 * Returns null when contractionMap() is null, which skips contraction for every key.
	 */
	private ArrayList<String> contractions() {
		Map<String, Map<String, String>> map = contractionMap();
		return (map != null ? new ArrayList<String>(map.keySet()) : null);
	}
}
