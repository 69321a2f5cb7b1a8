/*
 * Callback contract for patch progress: start totals, percent progress, final result.
 */
package com.meldelix.mobile.assets;

public interface PatcherListener {
	public void patchingStarted(int totalFiles, long totalBytes);
	public void patchingProgress(int percentComplete);
	public void patchingCompleted(PatcherResult result);
}
