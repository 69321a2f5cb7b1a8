/*
 * Adapts a floor model to the IFloorView interface by creating a matching controller and
 * forwarding calls to it. The constructor picks the controller type from the model. Lifecycle
 * calls and clicks go to the controller. Geometry, visibility and activation go to the view the
 * controller returns from getView().
 */
package com.meldelix.dreamheights.view.floor;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.meldelix.dreamheights.controller.ApartmentFloorController;
import com.meldelix.dreamheights.controller.BusinessFloorController;
import com.meldelix.dreamheights.controller.FloorController;
import com.meldelix.dreamheights.controller.SkybridgeFloorController;
import com.meldelix.dreamheights.model.FloorModel;
import com.meldelix.dreamheights.view.CharacterView;
import com.meldelix.dreamheights.view.Layer;

import org.andengine.entity.sprite.Sprite;

public class FloorViewProxy implements IFloorView{
	
	/**
	 * Owns the controller; the proxy itself holds no view state.
	 */
	FloorController mController;

	/**
	 * Checks run in order (business, apartment, skybridge), so a model matching several predicates
	 * gets the first one. A model matching none gets a plain FloorController.
	 */
	public FloorViewProxy(FloorModel model, String subtype) {
		if(model.isBusinessFloor()) {
			mController = new BusinessFloorController(model);
		} else if(model.isApartmentFloor()) {
			mController = new ApartmentFloorController(model);
		} else if(model.isSkybridgeFloor()) {
			mController = new SkybridgeFloorController(model);
		} else {
			mController = new FloorController(model);
		}
	}
	
	/**
	 * Satisfies the location-provider contract by reporting the controller's view bounds.
	 */
	@Override
	public Rect getLocation() {
		return mController.getView().getLocation();
	}

	@Override
	public FloorController getFloorController() {
		return mController;
	}

	@Override
	public String getId() {
		return mController.getView().getId();
	}

	@Override
	public int getFloor() {
		return mController.getView().getFloor();
	}

	/**
	 * Loading is left to the controller, so its own config, resource and scene order applies.
	 */
	@Override
	public void loadConfig() {
		mController.loadConfig();
	}

	@Override
	public void loadResources() {
		mController.loadResources();
	}

	@Override
	public void loadScene(Layer floorLayer) {
		mController.loadScene(floorLayer);
	}

	@Override
	public Point getPosition() {
		return mController.getView().getPosition();
	}

	@Override
	public int getFloorHeight() {
		return mController.getView().getFloorHeight();
	}
	
	@Override
	public void resetPosition() {
		mController.getView().resetPosition();
	}

	@Override
	public void onClick(MotionEvent event) {
		mController.onClick(event);
	}

	@Override
	public void hide() {
		mController.getView().hide();
	}

	@Override
	public void show() {
		mController.getView().show();
	}
	
	@Override
	public void addRider(CharacterView riderAvatar, Sprite bonus) {
	}
	
	@Override
	public void addNewResident(CharacterView resident, Sprite bonus) {
	}
	
	@Override
	public void showResident(CharacterView resident) {
	}

	@Override
	public void onActivated() {
		mController.getView().onActivated();
	}

	@Override
	public void unload() {
		mController.unload();
	}
}
