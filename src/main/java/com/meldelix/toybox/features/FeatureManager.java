/*
 * The feature flag service: set up with explicit enable and disable lists, commit the server's
 * list, query a feature by name, and register listeners for changes.
 */
package com.meldelix.toybox.features;

import android.content.Context;

import java.util.List;

/**
 * Feature flags: the server's list plus explicit enables, minus explicit disables.
 */
public interface FeatureManager {
	void initialize(Context context, List<String> explicitlyEnabledFeatures, List<String> explicitlyDisabledFeatures);

	void commitFeatures(List<String> featureList);

	boolean isActive(String feature);

	/**
	 * True until features have been committed since initialize.
	 */
	boolean isUsingDefaults();

	void register(FeatureManagerListener listener);

	void deregister(FeatureManagerListener listener);
}
