/*
 * Outcomes that a DownloadDelegate receives when a download finishes.
 */
package com.meldelix.mobile.assets;

public enum DownloadStatus {
	
	DownloadStatusDownloaded,
	DownloadStatusAlreadyDownloaded,
	DownloadStatusError
}
