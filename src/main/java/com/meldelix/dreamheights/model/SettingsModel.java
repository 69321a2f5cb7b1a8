/*
 * Plain set of on/off flags for notifications, background music and sound effects.
 */
package com.meldelix.dreamheights.model;

public class SettingsModel {
	public boolean dreamReminder;
	public boolean workCompleted;
	public boolean neighborActivity;
	public boolean newFeature;
	public boolean backgroundMusic;
	public boolean soundEffect;
}
