package com.meldelix.mobile.ui;

public class UiConstants {

	/** The refresh period of the UI. */
	public static final long REFRESH_PERIOD = 500;
	
	/** The number of seconds in a minute. */
	public static final int SECONDS_IN_MINUTE = 60;
	
	/** The number of minutes in an hour. */
	public static final int MINUTES_IN_HOUR = 60;
	
	/** The number of seconds in an hour. */
	public static final int SECONDS_IN_HOUR = SECONDS_IN_MINUTE * MINUTES_IN_HOUR;
	
	/** The number of hours in a day. */
	public static final int HOURS_IN_DAY = 24;
	
	/** The number of seconds in a day. */
	public static final int SECONDS_IN_DAY = SECONDS_IN_HOUR * HOURS_IN_DAY;
	
}
