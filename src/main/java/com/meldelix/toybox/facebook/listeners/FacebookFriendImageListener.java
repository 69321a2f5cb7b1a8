/*
 * Callback for one friend's picture download, keyed by Facebook id, delivering the Bitmap or an
 * error.
 */
package com.meldelix.toybox.facebook.listeners;

import android.graphics.Bitmap;

/**
 * Told when a friend's picture has been loaded, or could not be.
 */
public interface FacebookFriendImageListener
{
	void onDownloadImage(long fbId, Bitmap image);
	void onDownloadImageError(long fbId);
}
