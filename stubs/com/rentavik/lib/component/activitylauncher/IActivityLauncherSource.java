// Stand-in for the Rentavik mediation SDK's IActivityLauncherSource
// (com.rentavik.lib.component.activitylauncher): what an adaptor gives to have its full-screen
// activity started.
package com.rentavik.lib.component.activitylauncher;

import android.content.Intent;

public interface IActivityLauncherSource {
	void beforeLaunch();

	Intent getIntent();

	boolean isAllowedToLaunch();

	void onFailToLaunch(String reason);

	void onSuccesToLaunch();

	void onActivityNotFound(String activityName);
}
