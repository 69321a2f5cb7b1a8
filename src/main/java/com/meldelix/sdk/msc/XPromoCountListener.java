/*
 * One callback; the count arrives as a bare int with nothing else.
 */
package com.meldelix.sdk.msc;

/**
 * Told of the count the cross-promotion page reports.
 */
public interface XPromoCountListener {
	void updateCount(int count);
}
