package com.meldelix.mobile.ui;

public class UiHelpers {

	/* ##################
	 * HELPER METHODS
	 * ################## */

	/**
	 * Get the seconds part for display purposes.
	 * @param seconds The total number of seconds.
	 * @return The number of seconds past the last whole minute.
	 */
	public static int getDisplaySeconds(int seconds) {
		// For example 3725 gives 5. Negative input gives a negative or zero result, since Java's %
		// keeps the dividend's sign.
		return seconds % UiConstants.SECONDS_IN_MINUTE;
	}
	
	/**
	 * Get the number of whole minutes for display purposes.
	 * @param seconds The total number of seconds.
	 * @return The number of whole minutes to display.
	 */
	public static int getMinutes(int seconds) {
		return seconds / UiConstants.SECONDS_IN_MINUTE;
	}
	
	/**
	 * Get the number of minutes for display purposes.
	 * @param seconds The total number of seconds.
	 * @return The number of minutes past the last whole hour.
	 */
	public static int getDisplayMinutes(int seconds) {
		// For example 3725 gives 62 whole minutes, displayed as 2.
		return getMinutes(seconds) % UiConstants.MINUTES_IN_HOUR;
	}

	/**
	 * Get the number of whole hours for an amount of time.
	 * @param seconds The total number of seconds.
	 * @return The number of hours the amount of seconds represents.
	 */
	public static int getHours(int seconds) {
		// Truncates toward zero: 3599 gives 0.
		return seconds/UiConstants.SECONDS_IN_HOUR;
	}
	
	/**
	 * Get the number of hours for display purposes.
	 * @param seconds The total number of seconds.
	 * @return The number of hours past the last whole day.
	 */
	public static int getDisplayHours(int seconds) {
		// For example 90000 seconds is 25 hours, displayed as 1.
		return getHours(seconds) % UiConstants.HOURS_IN_DAY;
	}
	
	/**
	 * Get the number of whole days for display purposes.
	 * @param seconds The total number of seconds.
	 * @return The number of days to display.
	 */
	public static int getDays(int seconds) {
		// Whole days only, so this value is not wrapped: 90000 gives 1.
		return seconds / UiConstants.SECONDS_IN_DAY;
	}
}
