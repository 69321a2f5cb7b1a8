/*
 * Final outcome reported when a patch run or TOC load ends.
 */
package com.meldelix.mobile.assets;

public enum PatcherResult {
	Completed,
	FullyPatched,
	Failed,
	TOCDownloadFailed
}
