/*
 * Two-outcome callback for a Facebook command that returns no data.
 */
package com.meldelix.toybox.facebook.listeners;

/**
 * Told whether a Facebook command succeeded.
 */
public interface SimpleFacebookListener
{
	void onSuccess();
	void onError();
}
