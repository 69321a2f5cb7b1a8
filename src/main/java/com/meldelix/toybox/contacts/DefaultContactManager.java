/*
 * Holds the one ContactManager instance; the private constructor makes getInstance the only way to
 * reach it.
 */
package com.meldelix.toybox.contacts;

/**
 * The default ContactManager, one per process.
 */
public class DefaultContactManager implements ContactManager {
	private static final DefaultContactManager sSingleton = new DefaultContactManager();

	public static ContactManager getInstance() {
		return sSingleton;
	}

	private DefaultContactManager() {
	}
}
