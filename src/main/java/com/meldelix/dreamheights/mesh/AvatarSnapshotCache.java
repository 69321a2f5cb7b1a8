/*
 * Keeps one process-wide store of avatar snapshots, keyed by skin ID, in two maps: one for male
 * avatars and one for every other gender value. Callers add, look up, refresh and remove snapshots
 * through the map chosen by gender. Removal and unload also call unloadSnapshot on the entries
 * they drop. unload discards both maps, so init must run again before any lookup or add, or those
 * calls fail on a null map.
 */
package com.meldelix.dreamheights.mesh;

import com.meldelix.dreamheights.model.AvatarSkinIDParser;
import com.meldelix.dreamheights.view.Snapshot;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.util.GLState;

public class AvatarSnapshotCache {

	public static volatile AvatarSnapshotCache sInstance = null;

	private HashMap<String, Snapshot> mMaleAvatarSnapshotCache;
	private HashMap<String, Snapshot> mFemaleAvatarSnapshotCache;

	/**
	 * True while both maps exist. init and unload each flip it, so repeating either call does
	 * nothing.
	 */
	private boolean mInitialize;

	private AvatarSnapshotCache ()
	{
		super();
        init();
	}

	public void init()
	{
		if( !mInitialize )
		{
			mInitialize = true;
			mMaleAvatarSnapshotCache   = new HashMap<String, Snapshot>();
			mFemaleAvatarSnapshotCache = new HashMap<String, Snapshot>();
		}
	}

	public static AvatarSnapshotCache getInstance()
	{
		if ( sInstance == null) {
			synchronized (AvatarSnapshotCache.class) {
				if (sInstance == null) {
					sInstance = new AvatarSnapshotCache();
				}
			}
		}
		return sInstance;
	}

	public void unload()
	{
	    if(mInitialize)
	    {	    
    		this.unloadResource(mMaleAvatarSnapshotCache);
    		this.unloadResource(mFemaleAvatarSnapshotCache);
    		
    		// Each snapshot is unloaded before the maps are cleared and released.
    		mMaleAvatarSnapshotCache.clear();
    		mFemaleAvatarSnapshotCache.clear();
    		mMaleAvatarSnapshotCache = null;
    		mFemaleAvatarSnapshotCache = null;

    		mInitialize = false;
	    }
	}

	/**
	 * Unloads every snapshot in the map but leaves the entries in place. A null map is ignored.
	 */
	public void unloadResource(HashMap<String, Snapshot> snapshotCache)
	{
		if( snapshotCache != null )
		{
			Iterator it = snapshotCache.entrySet().iterator();
	    	while( it.hasNext() )
	    	{
	    		Snapshot snapshot = ( Snapshot )((Map.Entry<String, Snapshot>)it.next()).getValue();
	    		snapshot.unloadSnapshot();
	    	}
		}
	}

	/**
	 * Any gender other than male, including null, selects the female map.
	 */
	private HashMap<String, Snapshot> getSnapshotCache( AvatarSkinIDParser.Gender gender )
	{
	    HashMap<String, Snapshot> avatarSnapshotCache;
	    if( gender == AvatarSkinIDParser.Gender.male )
	       avatarSnapshotCache = mMaleAvatarSnapshotCache;
	    else
	        avatarSnapshotCache = mFemaleAvatarSnapshotCache;

	    return  avatarSnapshotCache;
	}

	public Snapshot getSnapshot( String skinID, AvatarSkinIDParser.Gender gender )
	{
	    HashMap<String, Snapshot> avatarSnapshotCache = getSnapshotCache( gender );

		return avatarSnapshotCache.get(skinID);
	}

	/**
	 * Does nothing when the skin ID has no snapshot in that gender's map.
	 */
	public void refreshSnapshot( GLState pGLState, String skinID, AvatarSkinIDParser.Gender gender )
	{
	    HashMap<String, Snapshot> avatarSnapshotCache = getSnapshotCache( gender );

		Snapshot avatarSnapshot = avatarSnapshotCache.get(skinID);
		if( avatarSnapshot != null )
		{
			avatarSnapshot.refreshHardware(pGLState);
			avatarSnapshot.updateResumeTimes();
		}
	}

	/**
	 * Returns null when no snapshot is stored for the skin ID.
	 */
	public TextureRegion getAvatarTextureRegion( String skinID, AvatarSkinIDParser.Gender gender )
	{
	    HashMap<String, Snapshot> avatarSnapshotCache = getSnapshotCache(gender);

		Snapshot avatarSnapshot = avatarSnapshotCache.get(skinID);
		return (avatarSnapshot != null) ? avatarSnapshot.getSnapshotTextureRegion() : null;
	}

	/**
	 * A second add for the same skin ID and gender replaces the earlier map entry without calling
	 * unloadSnapshot on it.
	 */
	public void addAvatarSnapshot( String skinID, AvatarSkinIDParser.Gender gender, Snapshot snapshot )
	{
	    HashMap<String, Snapshot> avatarSnapshotCache = getSnapshotCache( gender );

		avatarSnapshotCache.put( skinID, snapshot);
	}

	/**
	 * Unloads the snapshot before dropping it from the map. A skin ID that is not present is
	 * ignored.
	 */
	public void removeAvatarSnapshot( String skinID, AvatarSkinIDParser.Gender gender )
	{
	    HashMap<String, Snapshot> avatarSnapshotCache = getSnapshotCache( gender );

		Snapshot skins = avatarSnapshotCache.get( skinID );
		if( skins != null )
		{
			skins.unloadSnapshot();
			avatarSnapshotCache.remove(skinID);
		}
	}
}
