/*
 * A static-only helper; the private constructor prevents instances.
 */
package com.meldelix.toybox.utils;

import java.io.IOException;

/**
 * Base64 on one line, without line breaks, on the platform's coder.
 */
public class Base64 {

	private Base64() {
	}

	public static String encodeBytes(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}

	/**
	 * @throws IOException when the text is not valid Base64
	 */
	public static byte[] decode(String s) throws IOException {
		try {
			return android.util.Base64.decode(s, android.util.Base64.NO_WRAP);
		} catch (IllegalArgumentException e) {
			// The platform's unchecked IllegalArgumentException becomes a checked IOException, so
			// callers must handle bad input; only the message is carried over, not the cause.
			throw new IOException("bad Base64 input: " + e.getMessage());
		}
	}
}
