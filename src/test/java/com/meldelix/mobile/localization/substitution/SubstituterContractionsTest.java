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
	public void frenchContractsAWithLe() {
		assertEquals("Bienvenue au marché", replace(new SubstituterFr(), "Bienvenue à {place}", "le marché"));
		assertEquals("Le prix des boutiques", replace(new SubstituterFr(), "Le prix de {place}", "les boutiques"));
	}

	@Test
	public void italianContractsAWithIlAndElidesBeforeAnApostrophe() {
		assertEquals("Vai al negozio", replace(new SubstituterIt(), "Vai a {place}", "il negozio"));
		assertEquals("Vai all'albero", replace(new SubstituterIt(), "Vai a {place}", "l' albero"));
	}

	@Test
	public void portugueseContractsDeWithO() {
		assertEquals("O topo do prédio", replace(new SubstituterPt(), "O topo de {place}", "o prédio"));
	}
}
