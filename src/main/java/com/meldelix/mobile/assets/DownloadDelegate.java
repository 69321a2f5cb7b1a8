/*
 * Callback that receives an asset id, its downloaded data and a DownloadStatus.
 */
package com.meldelix.mobile.assets;

public interface DownloadDelegate {
	
	public void downloadCompleted(String id, Object image, DownloadStatus status);
}
