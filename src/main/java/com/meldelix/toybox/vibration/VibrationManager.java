/*
 * Holds the single Vibration instance, created at class load and reachable only through
 * getInstance.
 */
package com.meldelix.toybox.vibration;

/**
 * The default Vibration, one per process.
 */
public class VibrationManager implements Vibration {
	private static final VibrationManager sSingleton = new VibrationManager();

	public static Vibration getInstance() {
		return sSingleton;
	}

	private VibrationManager() {
	}
}
