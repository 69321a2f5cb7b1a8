/*
 * Config keys from which install tracking reads each network's app id, conversion goal id and
 * signing secret.
 */
package com.meldelix.toybox.installtracking;

public interface InstallTrackerConstants
{
	public static final String CONFIG_KEY_TAPJOY_APP_ID = "TapjoyAppId";
	public static final String CONFIG_KEY_MILLENIAL_APP_ID = "MillenialAppId";
	public static final String CONFIG_KEY_MILLENIAL_GOAL_ID = "MillenialGoalId";
	public static final String CONFIG_KEY_G6_APP_ID = "G6AppId";
	public static final String CONFIG_KEY_G6_SECRET = "G6Secret";
}
