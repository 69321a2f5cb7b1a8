/*
 * Holds cooldown users in three groups (neighbors, relations and strangers), selected by the TYPE
 * constants. Each group is stored twice: as a list inside the player model's cooldowns map, which
 * this class writes back to the model, and as a map from user id z used for lookups; visit and
 * remove keep both in step. The singleton is built in a static initializer, so the application
 * controller and its player model must exist when the class is first loaded.
 */
package com.meldelix.dreamheights.controller;

import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.model.TowerCooldownUserModel;
import com.meldelix.dreamheights.skybridge.SkybridgePlayerManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TowerCooldownUserManager {
	public static final int TYPE_NEIBHGOR = 0;
	public static final int TYPE_RELATION = 1;
	public static final int TYPE_STRANGER = 2;
	
	/**
	 * Position i is the cooldowns key for type i and matches the map at index i in
	 * mCooldownUserMaps.
	 */
	private String[] mCooldownMapKeys = {"neighbors", "relations", "strangers"};
	
	private Map<String, List<TowerCooldownUserModel>> mCooldownMap; 
	
	private List<Map<String, TowerCooldownUserModel>> mCooldownUserMaps = new ArrayList<Map<String, TowerCooldownUserModel>>();
	private static TowerCooldownUserManager sInstance;
	static {
		sInstance = new TowerCooldownUserManager();
	}

	private TowerCooldownUserManager() {
		for(int i=0; i < mCooldownMapKeys.length; i++) {
			Map<String, TowerCooldownUserModel> userMap = new HashMap<String, TowerCooldownUserModel>();
			mCooldownUserMaps.add(userMap);
		}
		init();
	}

	private void init() {
		mCooldownMap = DreamheightsApplication.getController().getModel().mPlayer.cooldowns;
		// A missing or empty stored map is replaced by three empty lists and assigned back to the
		// player model.
		if(mCooldownMap == null || mCooldownMap.size() == 0) {
			mCooldownMap = new HashMap<String, List<TowerCooldownUserModel>>();
			for(int i = 0; i < mCooldownMapKeys.length; i++) {
				List<TowerCooldownUserModel> cooldownUserList = new ArrayList<TowerCooldownUserModel>();
				mCooldownMap.put(mCooldownMapKeys[i], cooldownUserList);
			}
			DreamheightsApplication.getController().getModel().mPlayer.cooldowns = mCooldownMap;
		} else {
			for(int i = 0; i < mCooldownMapKeys.length; i++) {
				List<TowerCooldownUserModel> cooldownUserList = mCooldownMap.get(mCooldownMapKeys[i]);
				// A missing group gets a new empty list, and its id map stays empty.
				if(cooldownUserList == null) {
					cooldownUserList = new ArrayList<TowerCooldownUserModel>();
					mCooldownMap.put(mCooldownMapKeys[i], cooldownUserList);
				} else {
					Map<String, TowerCooldownUserModel> userMap = mCooldownUserMaps.get(i);
					for(TowerCooldownUserModel user : cooldownUserList) {
						// If two entries share an id, the later one wins in the map, while both
						// stay in the list.
						userMap.put(user.z, user);
					}
				}
			}
		}
	}
	
	public static TowerCooldownUserManager getInstance() {
		return sInstance;
	}

	public List<TowerCooldownUserModel> getCooldownUserList(int type) {
		if(type >= 0 && type < mCooldownMapKeys.length) {
			return mCooldownMap.get(mCooldownMapKeys[type]);
		} else {
			return null;
		}
	}
	
	public Map<String, TowerCooldownUserModel> getCooldownMap(int type) {
		if(type >= 0 && type < mCooldownMapKeys.length) {
			return mCooldownUserMaps.get(type);
		} else {
			return null;
		}
	}
	
	public void visitUserTower(TowerCooldownUserModel user) {		
		// Any nt outside 0..2 makes the whole call a no-op.
		if(user.nt >= 0 && user.nt <= 2) {
			TowerCooldownUserModel cooldownUser = mCooldownUserMaps.get(user.nt).get(user.z);
			// A known user is updated in place, so the list and the map keep sharing one object.
			if(cooldownUser != null) {
				cooldownUser.lv = user.lv;
				cooldownUser.f = user.f;
				cooldownUser.n = user.n;
				cooldownUser.r = user.r;
				cooldownUser.p = user.p;
			} else {
				mCooldownMap.get(mCooldownMapKeys[user.nt]).add(user);
				mCooldownUserMaps.get(user.nt).put(user.z, user);
			}
			
			// Ids not containing "rn" are parsed as a long; a non-numeric one makes Long.valueOf
			// throw NumberFormatException after the cooldown entry is already stored.
			if (!user.z.contains("rn")) {			
				SkybridgePlayerManager.getInstance().visitUser(Long.valueOf(user.z));
			}
		}
	}

    public void removeCooldownExpiredUser(int type, String userId) {
        if (type >= TowerCooldownUserManager.TYPE_NEIBHGOR && type <= TowerCooldownUserManager.TYPE_STRANGER){
            TowerCooldownUserModel cooldownUser = mCooldownUserMaps.get(type).get(userId);
            if (cooldownUser != null) {
                mCooldownUserMaps.get(type).remove(userId);
                // List removal matches by equals against the indexed instance and removes the
                // first matching element.
                mCooldownMap.get(mCooldownMapKeys[type]).remove(cooldownUser);
            }
        }
    }
}
