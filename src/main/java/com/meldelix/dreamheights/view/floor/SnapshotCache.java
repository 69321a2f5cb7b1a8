/*
 * Hands out up to six off-screen floor snapshots. Each is FLOOR_WIDTH by FLOOR_HEIGHT and is keyed
 * by floor number through one lazily created shared instance. init allocates the slot array and
 * the floor-to-slot map. getAvailableSnapshot reuses a floor's slot or claims the lowest free one,
 * and removeSnapshot frees a slot while keeping its Snapshot for the next claimant. init must run
 * before either of those calls, since both read the map it creates.
 */
package com.meldelix.dreamheights.view.floor;

import com.meldelix.dreamheights.view.Snapshot;

import java.util.HashMap;

import org.andengine.opengl.texture.PixelFormat;

public class SnapshotCache {
	/**
	 * Volatile so the double-checked locking in getInstance sees a fully constructed instance.
	 */
	private static volatile SnapshotCache sInstance; 
	private static int MAX_CACHED_LAYER_COUNT = 6;
	public static int FLOOR_HEIGHT = 250;
	public static int FLOOR_WIDTH = 640;
	private Snapshot[] mCachedSnapshots;
	/**
	 * True means no floor is mapped to the slot at that index; it is kept in step with
	 * mSnapShotMap by getAvailableSnapshot and removeSnapshot.
	 */
	private boolean[] mAvaiableSlotIndexes = new boolean[MAX_CACHED_LAYER_COUNT];
	private HashMap<Integer, Integer> mSnapShotMap;
	private boolean mInitialized;
	
	private SnapshotCache() {
	}
		
	/**
	 * Later calls do nothing until unload clears mInitialized; after that, a call allocates a
	 * fresh array and map and marks every slot free again.
	 */
	public void init() {
		if(!mInitialized) {
			mInitialized = true;
			mCachedSnapshots = new Snapshot[MAX_CACHED_LAYER_COUNT];
			mSnapShotMap = new HashMap<Integer, Integer>(MAX_CACHED_LAYER_COUNT);
			for(int i = 0; i < mAvaiableSlotIndexes.length; i ++) {
				mAvaiableSlotIndexes[i] = true;
			}
		}
	}
	
	public void unload() {
		if(mInitialized) {
			for(int i = 0; i < mCachedSnapshots.length; i ++) {
				Snapshot snapshot = mCachedSnapshots[i];
				if(snapshot != null) {
					snapshot.unloadSnapshot();
				}
			}
			mInitialized = false;
		}
	}
	
	public static SnapshotCache getInstance() {
		if (sInstance == null) {
			synchronized(SnapshotCache.class) {
				if (sInstance == null) {
					sInstance = new SnapshotCache();					
				}
			}
		}		
		return sInstance;
	}
	
    /**
     * Returns null when six floors already hold slots. For example, with floors 3 and 7 in slots 0
     * and 1, removing floor 3 and then asking for floor 9 gives floor 9 slot 0 and the Snapshot
     * already built there.
     */
    public Snapshot getAvailableSnapshot(int floor) {    	
    	Snapshot availableSnapshot = null;
    	if (mSnapShotMap.containsKey(floor)) {
    		availableSnapshot = mCachedSnapshots[mSnapShotMap.get(floor)];
    		availableSnapshot.reload(FLOOR_WIDTH, FLOOR_HEIGHT);
    	} else {
    		if (mSnapShotMap.size() < MAX_CACHED_LAYER_COUNT) {
    			// get the first available cache layer index
    			int availableSlotIndex = 0;
    			for (int i = 0; i < MAX_CACHED_LAYER_COUNT; i ++) {
    				if (mAvaiableSlotIndexes[i])
    				{
    					availableSlotIndex = i;
    					break;
    				}
    			}
    			
    			// A freed slot keeps its Snapshot, so one is created only the first time a slot is
    			// claimed.
    			if (mCachedSnapshots[availableSlotIndex] == null)
    			{
    				mCachedSnapshots[availableSlotIndex] = new Snapshot(FLOOR_WIDTH, FLOOR_HEIGHT, PixelFormat.RGBA_8888);	 
    			} 
    			mAvaiableSlotIndexes[availableSlotIndex] = false;
    			mSnapShotMap.put(floor, availableSlotIndex);
    			availableSnapshot = mCachedSnapshots[availableSlotIndex];		
    		} 
    	}    	
    	return availableSnapshot;    		
    }
     
    public void removeSnapshot(int floor) {    	
    	if (mSnapShotMap.containsKey(floor))
    	{
    		int index = mSnapShotMap.get(floor);
    		if (index < MAX_CACHED_LAYER_COUNT)
    		{
    			mAvaiableSlotIndexes[index] = true;
    			mSnapShotMap.remove(floor);
    		}
    	}   	
    }
}
