package com.meldelix.mobile.localization.substitution;

import java.util.Map;

/**
 * <b>SubstituterSimple</b><br>
 * 
 * Replaces "{key}" placeholders with the matching values from the replacement map.
 * Placeholders without a matching value are dropped from the result.
 * 
 * Subclasses like {@code SubstituterContractions} override the {@code replace} function
 * to allow Locale specific substitutions.
 * 
 */
public class SubstituterSimple {
	public String replace(String pattern, Map<String, String> replacements) {
		// With a null or empty map the pattern comes back unchanged, braces included.
		if (replacements != null && replacements.size() != 0) {
			StringBuilder nextValue = new StringBuilder();
			StringBuilder nextKey = new StringBuilder();
			boolean foundStart = false;
			boolean foundEnd = false;

			// A null pattern with a non-empty map throws here.
			for (int i = 0; i < pattern.length(); i++) {
				char next = pattern.charAt(i);
				if (next == '{') {
					// Start a new parse block
					foundStart = true;
					// A nested "{" restarts the block, and the key text gathered so far is carried
					// into the new key.
					foundEnd = false;
				} else if (next == '}') {
					// End the parse block and try to write the substitution if found
					foundEnd = true;
					// A "}" with no open block still clears the key and looks it up, so a stray
					// "}" is dropped.
					foundStart = false;

					// Unknown keys append nothing, so the placeholder vanishes from the result.
					String replacement = replacements.get(nextKey.toString());
					if (replacement != null) {
						nextValue.append(replacement);
					}
        
					nextKey = new StringBuilder();
				} else if (foundStart && !foundEnd) {
					// Inside the block so build the key
					nextKey.append(next);
				} else {
					// Outside the block so append the char
					nextValue.append(next);
				}
			}
			// An unclosed "{" at the end drops its key text from the result.
			pattern = nextValue.toString();
		}
		
		return pattern;
	}

}
