/*
 * Declares no members, so replace behaves exactly as in the parent.
 */
package com.meldelix.mobile.localization.substitution;

public class SubstituterEnZy extends SubstituterSimple {
	
}
