// Stand-in for the Rentavik mediation SDK's Utils (com.rentavik.lib.util).
package com.rentavik.lib.util;

public final class Utils {
	private Utils() {
	}

	/** The number in the text, or the default when it is missing or not a number. */
	public static Integer getIntValue(String value, Integer defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		try {
			return Integer.valueOf(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
