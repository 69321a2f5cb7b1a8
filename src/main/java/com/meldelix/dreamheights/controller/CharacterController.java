/*
 * Builds character controllers that have no model: a VIP constructor with a fixed gender and skin,
 * a rider with random gender and skin and a generated id, and a shopper with random gender and
 * skin but no id. Each factory sets the fields before calling createCharacterView, because the
 * view is built from the skin, gender, name and VIP flag.
 */
package com.meldelix.dreamheights.controller;

import com.meldelix.dreamheights.mesh.TowerMeshCache;
import com.meldelix.dreamheights.mesh.TowerMeshTextureCache;
import com.meldelix.dreamheights.model.AvatarSkinIDConfig;
import com.meldelix.dreamheights.model.AvatarSkinIDGenerator;
import com.meldelix.dreamheights.model.AvatarSkinIDParser;
import com.meldelix.dreamheights.model.ResidentNameConfig;
import com.meldelix.dreamheights.view.CharacterView;

import java.util.Random;

import org.andengine.opengl.shader.ShaderProgram;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class CharacterController {
	
	/**
	 * Shared by the rider and shopper factories to pick index 0 or 1 of the gender values.
	 */
	private static Random sRandom = new Random();
	protected String mId;
	protected String mSkinId;
	protected AvatarSkinIDParser.Gender mGender;
	protected boolean mIsVip;
	
	//character have no model
	protected CharacterView mCharacterView;
	
	public static CharacterController createConstructor() {
		CharacterController controller = new CharacterController();
		controller.mGender = AvatarSkinIDConfig.getVipGender(AvatarSkinIDConfig.VIPType.VIP_Constructor);
		controller.mSkinId = AvatarSkinIDConfig.getVIPSkinID(AvatarSkinIDConfig.VIPType.VIP_Constructor);
		controller.mIsVip = true;
		controller.createCharacterView();
		
		return controller;
	}
	
	public static CharacterController createNormalRiderController() {
		CharacterController controller = new CharacterController();
		controller.mGender = AvatarSkinIDParser.Gender.values()[sRandom.nextInt(2)];
		controller.mSkinId = AvatarSkinIDGenerator.instance().generateAvatarSkinID(controller.mGender);
		controller.mId = ResidentNameConfig.getInstance().createResidentId(controller.mGender.equals(AvatarSkinIDParser.Gender.male));
		controller.createCharacterView();
		
		return controller;
		
	}
	

	public static CharacterController createShopper() {
		CharacterController controller = new CharacterController();
		controller.mGender = AvatarSkinIDParser.Gender.values()[sRandom.nextInt(2)];
		controller.mSkinId = AvatarSkinIDGenerator.instance().generateAvatarSkinID(controller.mGender);
		
		controller.createCharacterView();
		
		return controller;
	}

	 public CharacterView getCharacterView() {
		return mCharacterView;
	}
	 
	 public String getSkinId() {
		 return mSkinId;
	 }
	 
	 public AvatarSkinIDParser.Gender getGender() {
		 return mGender;
	 }
	 
	 public String getId() {
		 return mId;
	 }
	 
	 /**
	  * Only riders get an id, so constructor and shopper characters have a null name.
	  */
	 public String  getName() {
		 return mId == null ? null : ResidentNameConfig.getInstance().createName(mId);
	 }
	  
	 public String  getTitle() {
		 return null;
	 }
	 
	 public String  getDescription(){
		 return null;
	 }

	 public boolean isVip() {
		 return mIsVip;
	 }
	 
	 /**
	  * Creates the view once; later calls return the cached view and ignore the caches and program
	  * passed in.
	  */
	 protected CharacterView createCharacterView(TowerMeshCache pTowerMeshCache, 
			 					   TowerMeshTextureCache pTowerMeshTextureCache,
			 					   VertexBufferObjectManager pVertexBufferObjectManager,
			 					   ShaderProgram pShaderProgram) {
		 
		 if(mCharacterView == null) {
			 
			 mCharacterView = new CharacterView(mSkinId, mGender, getName(), mIsVip, false, pTowerMeshCache, 
			 													  pTowerMeshTextureCache,
			 													  pVertexBufferObjectManager,
			 													  pShaderProgram, false);
		 }
		 
		 return mCharacterView;
	 }
	 
	 /**
	  * Same caching as the overload above; the factories call this one.
	  */
	 protected CharacterView createCharacterView() {
		 
		 if(mCharacterView == null) {
			 mCharacterView = new CharacterView(mSkinId, mGender, getName(), mIsVip, false, false);
		 }
		 return mCharacterView;
	 }
	 

}
