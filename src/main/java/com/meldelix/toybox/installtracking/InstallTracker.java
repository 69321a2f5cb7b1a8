package com.meldelix.toybox.installtracking;

import android.app.Activity;
import android.content.Context;

/**
 * This interface describes an interface by which services can track 
 * installs for the purposes of user referral.
 *
 */
public interface InstallTracker
{
	
	/**
	 * Perform appropriate install tracking with all services the client 
	 * must register install with for user referrals.
	 * 
	 * @param _activity An Activity instance.  Shouldn't be stored by the InstallTracker - take what you need from 
	 * for the duration of the method and discard.
	 */
	public void trackInstalls(Activity _activity);
	
	/**
	 * Optional init that may need to take place before trackInstalls
	 * is called.
	 * @param _context
	 */
	public void init(Context _context);
}
