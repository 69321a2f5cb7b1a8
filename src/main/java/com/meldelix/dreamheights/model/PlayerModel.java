/*
 * Holds player data with short-named fields and refreshes its time-based counters. update first
 * resets the daily feeds, vip, nps and rating counters when the calendar day changes. It then
 * clears rtct and rtv once the installed app version no longer matches rtv.
 */
package com.meldelix.dreamheights.model;

import android.content.Context;
import android.content.pm.PackageManager;

import com.meldelix.dreamheights.DreamheightsApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayerModel {
	public String k;
	public String n;
	public boolean isNew;
	public int cash;
	public int coins;
	public double Deactivation; 
	public CollectionModel[] collections;
	public int r;
	
	public int hearts;
	
	public String today;
	public int feeds;
	public int vip;
	public int nps;
	public int rating;
	
	public Map<String, String> ftue;

	public static final int FEEDS_COUNTER = 1;
	public static final int VIP_COUNTER = 2;
	public static final int NPS_COUNTER = 3;
	public static final int RATING_COUNTER = 4;

	/**
	 * Both maps start empty rather than null.
	 */
	public Map<String, Integer> experiments = new HashMap<String, Integer>();
	
	public Map<String, List<TowerCooldownUserModel>> cooldowns = new HashMap<String, List<TowerCooldownUserModel>>();

	public boolean beenLoginFB;

	public int rtct;
	public String rtv;

	public static final int RATING_CANCEL_COUNTER = 5;
	
	
	
	public void update() {
		updateCounters();
		updateRating();
	}

	
	
	private void updateCounters() {
		// Formats the current date in the device's default time zone, so the daily reset follows
		// local midnight.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		
		String dateStr = sdf.format(new Date());
		// A null today, as on first run, also triggers the reset and records the current day.
		if(today == null || !today.equals(dateStr)) {
			this.feeds  = 0;
			this.vip    = 0;
			this.nps    = 0;
			this.rating = 0;
			
			this.today  = dateStr;
		}
	}

	
	
	private void updateRating() {
	    // Nothing is compared while rtv is null, and if the version lookup throws, both fields
	    // stay as they were.
	    if (this.rtv != null) {
	        try {
	        	Context context = DreamheightsApplication.getContext();
	            String appVer = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
	            if (!this.rtv.equals(appVer)) {
	                this.rtct = 0;
	                this.rtv = null;
	            }
	        } catch (PackageManager.NameNotFoundException e) {
	           e.printStackTrace();
	        }
	    }
	}
	
}
