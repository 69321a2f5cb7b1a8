/*
 * Builds the list of users shown in the market view. Every stranger from TowerCooldownUserManager
 * is copied into a UserData, then generated users are added until the list has at least three
 * entries. Each user gets one goods id drawn at random from the given list.
 */
package com.meldelix.dreamheights.controller;

import com.meldelix.dreamheights.model.AvatarSkinIDGenerator;
import com.meldelix.dreamheights.model.AvatarSkinIDParser;
import com.meldelix.dreamheights.model.ResidentNameConfig;
import com.meldelix.dreamheights.model.TowerCooldownUserModel;
import com.meldelix.dreamheights.view.SkybridgeMarketView.UserData;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class RandomTowerUserManager {
    
    public static final String RANDOM_USER_ZID_PERFIX = "rn";
    
    /**
     * Minimum list size; when there are more strangers than this, all of them are kept.
     */
    private static final int RANDOM_USER_COUNT = 3;
    
    private Random mRandom;
    
    private List<UserData> mRandomUserList;
    
    public RandomTowerUserManager() {
        mRandom = new Random();
        mRandomUserList = new ArrayList<UserData>();
    }
    
    /**
     * Returns the same internal list every time and clears it at the start of each call, so a
     * previously returned list changes when this runs again. goodslist must be non-empty, since
     * Random.nextInt(0) throws IllegalArgumentException.
     */
    public List<UserData> getRandomUser(List<String> goodslist) {
        mRandomUserList.clear();
        List<TowerCooldownUserModel> models = TowerCooldownUserManager.getInstance().getCooldownUserList(TowerCooldownUserManager.TYPE_STRANGER);
        if (models != null) {
            for (TowerCooldownUserModel model : models) {
                UserData ud = new UserData();
                ud.name = model.n;
                ud.facebookName = model.fb;
                ud.skin = model.k;
                ud.picUrl = model.p;
                ud.zid = model.z;
                ud.lastVisit = model.lv;
                ud.floorCount = model.f;
                ud.gender = model.r;
                ud.type = model.nt;
                ud.goods = goodslist.get(mRandom.nextInt(goodslist.size()));
                mRandomUserList.add(ud);
            }
        }
        
        if (mRandomUserList.size() < RANDOM_USER_COUNT) {
            // With one stranger this adds 3 - 1 = 2 generated users.
            for (int i = RANDOM_USER_COUNT - mRandomUserList.size(); i > 0; i--) {
                mRandomUserList.add(generateRandomUser(goodslist));
            }
        }
        
        return mRandomUserList;
    }
    
    private UserData generateRandomUser(List<String> goodslist) {
        UserData ud = new UserData();
        // 0 or 1, used both as the gender value and as the index into Gender.values().
        int gender = mRandom.nextInt(2);
        ud.gender = gender;
        ud.skin = AvatarSkinIDGenerator.instance().generateAvatarSkinID(AvatarSkinIDParser.Gender.values()[gender]);
        String name = ResidentNameConfig.getInstance().createResidentId(AvatarSkinIDParser.Gender.values()[gender].equals(AvatarSkinIDParser.Gender.male));
        ud.name = ResidentNameConfig.getInstance().getFirstName(name);
        ud.goods = goodslist.get(mRandom.nextInt(goodslist.size()));
        // Ranges from 0 to 79.
        ud.floorCount = mRandom.nextInt(80);
        // The zid is "rn" followed by the decimal digits of the random int.
        ud.zid = String.format("%s%d", RANDOM_USER_ZID_PERFIX, Math.abs(mRandom.nextInt()));
        ud.type = 2;
        return ud;
    }
    
}
