/*
 * Callback that receives the name of each feature whose state a commit changed.
 */
package com.meldelix.toybox.features;

/**
 * Told of each feature that a commit turned on or off.
 */
public interface FeatureManagerListener {
	void onFeatureChanged(String feature);
}
