/*
 * Holds the app's active feature flags in one process-wide instance. initialize binds the private
 * SharedPreferences file, keeps the explicit enable and disable lists and loads the cached list.
 * commitFeatures later replaces the list with a new one, applies the same overrides, saves it as
 * newline-separated text and tells every registered listener about each feature added or removed.
 * isActive answers false until initialize has run. Every interface method except isUsingDefaults
 * is synchronized on the instance, which guards the shared lists and the listener set.
 */
package com.meldelix.toybox.features;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DefaultFeatureManager implements FeatureManager
{

	private static final String LOG_TAG = "ZMFeatureManager";
	private static final String SHARED_PREFS = "ZMFeatures";
	/**
	 * Created when the class loads; the private constructor leaves getInstance as the only way to
	 * reach it.
	 */
	private static FeatureManager sSingleton = new DefaultFeatureManager();
	
	
	public static FeatureManager getInstance()
	{
		return sSingleton;
	}
	
	
	private List<String> mFeatures = null;
	private List<String> mExplicitlyEnabledFeatures = null;
	private List<String> mExplicitlyDisabledFeatures = null;
	private Set<FeatureManagerListener> mListeners = null;
	private boolean mInitialized = false;
	/**
	 * True from initialize until the next commitFeatures, meaning the list came from the cache
	 * rather than a commit.
	 */
	private boolean mUsingDefaults = true;
	private SharedPreferences mPreferences = null;
	
	private DefaultFeatureManager()
	{
		mInitialized = false;
		mFeatures = new ArrayList<String>();
		mListeners = new HashSet<FeatureManagerListener>();
	}
	
	
	@Override
	public synchronized void initialize(Context _context, List<String> _explicitlyEnabledFeatures, List<String> _explicitlyDisabledFeatures)
	{
		mPreferences = _context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		mExplicitlyEnabledFeatures = _explicitlyEnabledFeatures;
		mExplicitlyDisabledFeatures = _explicitlyDisabledFeatures;
		loadFeaturesFromCache();
		mInitialized = true;
		// Reset on every initialize, even after earlier commits.
		mUsingDefaults = true;
	}

	
	@Override
	public synchronized void commitFeatures(List<String> _featureList)
	{
		// A size difference alone marks a change; with equal sizes the union check below looks for
		// incoming items not already present.
		boolean hasNewFeatures = false;
			
		//fast count compare
		if (_featureList.size() != mFeatures.size())
		{
			hasNewFeatures = true;
		}
			
		//recount
		if (hasNewFeatures == false)
		{
			Set<String> featSet = new HashSet<String>();
			for (String forFeature : _featureList)
			{
				featSet.add(forFeature);
			}
			for (String forFeature : mFeatures)
			{
				featSet.add(forFeature);
			}
			// Example: current [a,b], incoming [a,c] gives union {a,b,c} of size 3, not 2, so a
			// change. Duplicates inside the incoming list can hide or fake a change.
			if (featSet.size() != new HashSet<String>(mFeatures).size())
			{
				hasNewFeatures = true;
			}
		}

		//changes!!!!
		if (hasNewFeatures == true)
		{
			// Snapshot taken before clearing, so the two diff loops can compare the old and new
			// lists.
			Set<String> oldFeatures = new HashSet<String>();
			oldFeatures.addAll(mFeatures);
			
			mFeatures.clear();
			mFeatures.addAll(_featureList);
			if (mExplicitlyEnabledFeatures != null)
			{
				// Overrides are applied after the incoming list, and removal runs last, so a
				// feature that is both enabled and disabled ends up off.
				mFeatures.addAll(mExplicitlyEnabledFeatures);
			}
			if (mExplicitlyDisabledFeatures != null)
			{
				mFeatures.removeAll(mExplicitlyDisabledFeatures);
			}
			
			// The cache is written before any listener runs, so a listener reading the stored list
			// sees the new one.
			saveFeaturesToCache();
			
			//new enables
			for (String forFeature : mFeatures)
			{
				if (oldFeatures.contains(forFeature) == false)
				{
					// A feature listed twice in the new list fires each listener once per copy.
					for(FeatureManagerListener forListener : mListeners)
					{
						forListener.onFeatureChanged(forFeature);
					}
				}
			}
			//new disables
			for (String forFeature : oldFeatures)
			{
				if (mFeatures.contains(forFeature) == false)
				{
					for(FeatureManagerListener forListener : mListeners)
					{
						forListener.onFeatureChanged(forFeature);
					}
				}
			}
		}
		// Set even when nothing changed, so any commit ends default mode.
		mUsingDefaults = false;
	}

	
	@Override
	public synchronized boolean isActive(String _feature)
	{
		if (mInitialized == false)
		{
			// Before initialize, every feature reads as inactive.
			return false;
		}
		return (mFeatures.contains(_feature));
	}
	
	
	@Override
	public boolean isUsingDefaults()
	{
		return mUsingDefaults;
	}
	
	
	@Override
	public synchronized void register(FeatureManagerListener _listener)
	{
		mListeners.add(_listener);
	}
	
	
	@Override
	public synchronized void deregister(FeatureManagerListener _listener)
	{
		mListeners.remove(_listener);
	}
	
	
	private void loadFeaturesFromCache()
	{
		try 
		{
			String csv = mPreferences.getString("features", "");
			mFeatures.clear();
			// Splits on newline to match saveFeaturesToCache; the trailing newline the save writes
			// adds no entry, since split drops trailing empty strings, while an absent or empty
			// value yields one empty-string entry.
			Collections.addAll(mFeatures, csv.split("\\n"));
			if (mExplicitlyEnabledFeatures != null)
			{
				mFeatures.addAll(mExplicitlyEnabledFeatures);
			}
			if (mExplicitlyDisabledFeatures != null)
			{
				mFeatures.removeAll(mExplicitlyDisabledFeatures);
			}
		} 
		catch (Exception e)
		{
			Log.e(LOG_TAG, "loadFeaturesFromCache exception: " + e);
		}
	}

	
	private void saveFeaturesToCache()
	{
		try
		{
			StringBuilder b = new StringBuilder();
			for (String s : mFeatures)
			{
				b.append(s).append("\n");
			}
			
			SharedPreferences.Editor e = mPreferences.edit();
			e.putString("features", b.toString());
			// commit writes synchronously and its boolean result is ignored.
			e.commit();
		} 
		catch (Exception ex)
		{
			Log.e(LOG_TAG, "saveFeaturesToCache exception: " + ex);
		}
	}

}
