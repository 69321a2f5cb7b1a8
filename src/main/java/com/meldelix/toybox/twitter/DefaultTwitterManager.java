/*
 * The one instance is created at class load; the private constructor makes getInstance the only
 * way to reach it.
 */
package com.meldelix.toybox.twitter;

/**
 * The default TwitterManager, one per process.
 */
public class DefaultTwitterManager implements TwitterManager {
	private static final DefaultTwitterManager sSingleton = new DefaultTwitterManager();

	public static TwitterManager getInstance() {
		return sSingleton;
	}

	private DefaultTwitterManager() {
	}
}
