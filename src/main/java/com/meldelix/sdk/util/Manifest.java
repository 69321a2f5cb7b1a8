/*
 * Exposes one custom permission name as a constant, nested like the platform's
 * Manifest.permission.
 */
package com.meldelix.sdk.util;

/**
 * android.Manifest from jar file
 *
 */
public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.meldelix.dreamheights.permission.C2D_MESSAGE";
	}
}
