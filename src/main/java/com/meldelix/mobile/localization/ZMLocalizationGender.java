/*
 * Grammatical genders that ZMLocalizationName turns into name attributes.
 */
package com.meldelix.mobile.localization;

public enum ZMLocalizationGender {
	Masculine, Feminine, Neutral;
}
