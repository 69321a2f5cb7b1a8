/*
 * Renders the lobby floor, driven by a LobbyFloorController, and adds the player's avatar walking
 * there. The avatar exists only after loadScene. Skin changes are pushed onto the same avatar
 * object.
 */
package com.meldelix.dreamheights.view.floor;

import android.view.MotionEvent;

import com.meldelix.dreamheights.controller.FloorController;
import com.meldelix.dreamheights.controller.LobbyFloorController;
import com.meldelix.dreamheights.model.AvatarSkinIDParser;
import com.meldelix.dreamheights.model.FloorModel;
import com.meldelix.dreamheights.view.CharacterMovement;
import com.meldelix.dreamheights.view.CharacterView;
import com.meldelix.dreamheights.view.Layer;

import org.andengine.entity.IEntity;

public class LobbyView extends FloorView{
	LobbyFloorController mController;
	FloorModel mModel;
	CharacterView mAvatar;
	
	public LobbyView(FloorModel floorModel) {
		super(floorModel.n, floorModel.i);
		mModel = floorModel;
		mController = new LobbyFloorController(floorModel, this);
	}
	
	@Override
	public FloorController getFloorController() {
		return mController;
	}
	
	@Override
	public void onClick(MotionEvent event) {
		mController.onClick(event);
	}
	
	@Override
	public void loadScene(Layer floorLayer) {
		// The base scene loads first. The avatar is then placed relative to this floor's position,
		// put into the avatar container and set walking.
		super.loadScene(floorLayer);
		
		mAvatar = mController.getPlayerView();
		mAvatar.setParentPosition(getPosition());

        // Attach avatar to AvatarContainer
		IEntity avatarContainer = mContainers.get(IFloorView.TContainerType.FloorContainerAvatar.ordinal());
		avatarContainer.attachChild(mAvatar);
		
		mAvatar.startWalking(CharacterMovement.LobbyMovement());
	}
	
	/**
	 * mAvatar is set only in loadScene, so calling this earlier throws NullPointerException.
	 */
	public void onAvatarChanged(String skinID, AvatarSkinIDParser.Gender gender) {
		mAvatar.refreshSkin(skinID, gender);
	}
}
