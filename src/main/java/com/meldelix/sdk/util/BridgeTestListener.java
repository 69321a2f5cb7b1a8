/*
 * One callback; false means the bridge test failed.
 */
package com.meldelix.sdk.util;

/**
 * Told whether the WebView's JavaScript bridge works.
 */
public interface BridgeTestListener {
	void testResult(boolean result);
}
