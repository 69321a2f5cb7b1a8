/*
 * Describes one VIP visitor: the constructor sets the VIP flag, gender and skin from the given
 * type and builds the character view. Title and description are localized by type, and only
 * Grandpa Joe gets a target floor, a random business floor that appears in his description.
 */
package com.meldelix.dreamheights.controller;

import com.meldelix.dreamheights.model.AvatarSkinIDConfig;
import com.meldelix.dreamheights.model.AvatarSkinIDConfig.VIPType;

public class VipController extends CharacterController {
  private VIPType mVipType = null;
  /**
   * -1 means no target floor; only Grandpa Joe gets one in the constructor.
   */
  private int mTargetFloor;
  
  public VipController(VIPType vip) {
    mIsVip = true;
    mVipType = vip;
    mGender = AvatarSkinIDConfig.getVipGender(vip);
    mSkinId = AvatarSkinIDConfig.getVIPSkinID(vip);
    mTargetFloor = -1;
    if (mVipType == VIPType.VIP_GrandpaJoe) {
      mTargetFloor = FloorViewManager.getInstance().getRandomBusinessFloor();
    }
    
    // Runs last, after gender, skin and VIP flag are set.
    createCharacterView();
  }
  
  public VIPType getVipType() {
    return mVipType;
  }
  
  /**
   * Returns null for any type without a case below.
   */
  public String getTitle() {
    String name = null;
    
    switch (mVipType) {
    case VIP_GrandpaJoe:
      name = LocalizationManager.getInstance().translate("Names", "VIP_GrandpaJoe");
      break;
    case VIP_Shopaholic:
      name = LocalizationManager.getInstance().translate("Names", "VIP_Shopaholic");
      break;
    case VIP_Recruiter:
      name = LocalizationManager.getInstance().translate("Names", "VIP_Recruiter");
      break;
    case VIP_Architect:
      name = LocalizationManager.getInstance().translate("Names", "VIP_Architect");
      break;
    case VIP_Courier:
      name = LocalizationManager.getInstance().translate("Names", "VIP_Courier");
      break;
    default:
    }
    
    return name;
  }
  
  public String getDescription() {
    String desc = null;
    
    switch (mVipType) {
    case VIP_GrandpaJoe:
      // The floor number is mapped to a floor id and its translated name is inserted as
      // "floorName".
      desc = LocalizationManager.getInstance().translate("Main", "VIP_GrandpaJoe", 
          "floorName", LocalizationManager.getInstance().translateToken("Floors", FloorViewManager.getInstance().getFloorIdByNum(mTargetFloor)));
      break;
    case VIP_Shopaholic:
      desc = LocalizationManager.getInstance().translate("Main", "VIP_Shopaholic");
      break;
    case VIP_Recruiter:
      desc = LocalizationManager.getInstance().translate("Main", "VIP_Recruiter");
      break;
    case VIP_Architect:
      desc = LocalizationManager.getInstance().translate("Main", "VIP_Architect");
      break;
    case VIP_Courier:
      desc = LocalizationManager.getInstance().translate("Main", "VIP_Courier");
      break;
    default:
    }

    return desc;
  }
  
  public int getTargetFloor() {
    return mTargetFloor;
  }
  
  /**
   * A new floor only shows up in text produced by later getDescription calls.
   */
  public void setTargetFloor(int floor) {
    mTargetFloor = floor;
  }
}
