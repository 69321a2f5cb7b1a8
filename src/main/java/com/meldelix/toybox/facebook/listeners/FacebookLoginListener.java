/*
 * Login callbacks added to SimpleFacebookListener: first connect, cancel and dialog dismissal.
 */
package com.meldelix.toybox.facebook.listeners;

public interface FacebookLoginListener extends SimpleFacebookListener 
{
	void onInitialConnect();
	void onCancel();
	void onDialogDismissed();
}
