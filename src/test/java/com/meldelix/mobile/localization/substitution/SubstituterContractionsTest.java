/*
 * Checks that SubstituterIt merges the preposition "a" with the article at the start of the value
 * put into {place}. "a" with "il" becomes "al", and "a" with "l' " becomes "all'" with the space
 * after the apostrophe removed.
 */
package com.meldelix.mobile.localization.substitution;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

public class SubstituterContractionsTest {

	private static String replace(SubstituterSimple substituter, String pattern, String value) {
		Map<String, String> replacements = new HashMap<String, String>();
		replacements.put("place", value);
		return substituter.replace(pattern, replacements);
	}

	@Test
	public void italianContractsAWithIlAndElidesBeforeAnApostrophe() {
		assertEquals("Vai al negozio", replace(new SubstituterIt(), "Vai a {place}", "il negozio"));
		assertEquals("Vai all'albero", replace(new SubstituterIt(), "Vai a {place}", "l' albero"));
	}
}
