// Stand-in for the Rentavik mediation SDK's ActivtyLauncher (sic)
// (com.rentavik.lib.component.activitylauncher): starts an adaptor's full-screen activity and
// tells the adaptor how that went.
package com.rentavik.lib.component.activitylauncher;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

public class ActivtyLauncher {
	private final IActivityLauncherSource mSource;
	private final Context mContext;
	private String mTag;
	private String mNetworkName;

	public ActivtyLauncher(IActivityLauncherSource source, Context context) {
		mSource = source;
		mContext = context;
	}

	public ActivtyLauncher setTag(String tag) {
		mTag = tag;
		return this;
	}

	public ActivtyLauncher setNetworkName(String networkName) {
		mNetworkName = networkName;
		return this;
	}

	public void launchActivity() {
		if (!mSource.isAllowedToLaunch()) {
			mSource.onFailToLaunch(mNetworkName + " is not allowed to launch");
			return;
		}
		mSource.beforeLaunch();
		Intent intent = mSource.getIntent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			mContext.startActivity(intent);
			mSource.onSuccesToLaunch();
		} catch (ActivityNotFoundException e) {
			mSource.onActivityNotFound(String.valueOf(intent.getComponent()));
		}
	}
}
