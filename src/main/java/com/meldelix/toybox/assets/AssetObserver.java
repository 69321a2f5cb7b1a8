/*
 * Callback for an asset update's progress: start with file count and total bytes, then percentage
 * progress, then completion.
 */
package com.meldelix.toybox.assets;

/**
 * Told how an asset update goes.
 */
public interface AssetObserver {
	/** A patch was asked for while one was running. */
	void assetUpdateIgnored();

	void assetUpdateStarted(int fileCount, long totalSize);

	void assetDownloaded(int percentComplete);

	void assetUpdateCompleted(boolean success);
}
