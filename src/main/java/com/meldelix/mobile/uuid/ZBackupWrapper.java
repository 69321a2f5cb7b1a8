/*
 * Call checkAvailable first; construct only if it did not throw, then call dataChanged after each
 * change to the backed-up data.
 */
package com.meldelix.mobile.uuid;

import android.app.backup.BackupManager;
import android.content.Context;

/**
 * Keeps the reference to the cloud backup API in one class, so devices without it fail only in
 * checkAvailable.
 */
public class ZBackupWrapper {

	private BackupManager mBackupManager;

	/**
	 * Throws if the backup API is not available on this device.
	 */
	public static void checkAvailable() throws ClassNotFoundException {
		// Only loads the class by name, so a device without it gets ClassNotFoundException here
		// and nowhere else.
		Class.forName("android.app.backup.BackupManager");
	}

	public ZBackupWrapper(Context context) {
		mBackupManager = new BackupManager(context);
	}

	/**
	 * Tells the backup service that the backed-up data changed.
	 */
	public void dataChanged() {
		mBackupManager.dataChanged();
	}
}
