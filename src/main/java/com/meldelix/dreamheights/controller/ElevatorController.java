/*
 * Connects one elevator's model to its view. load builds the view from the model's id and speed,
 * and the serve methods delegate to that view. upgradeElevator spends cash to move to the next
 * elevator id and rebuilds the view, and getElevatorInfo fills the upgrade menu's data. The other
 * methods read mModel and mView, so load must be called first, and unload drops the view.
 */
package com.meldelix.dreamheights.controller;

import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.model.DreamheightsStatsManager;
import com.meldelix.dreamheights.model.ElevatorConfig;
import com.meldelix.dreamheights.model.ElevatorModel;
import com.meldelix.dreamheights.view.ElevatorView;
import com.meldelix.dreamheights.view.ElevatorViewConfig;
import com.meldelix.dreamheights.view.FtueConfig;
import com.meldelix.dreamheights.view.TowerView;
import com.meldelix.dreamheights.view.menu.ElevatorUpgradeContentView;

public class ElevatorController {
	
	private ElevatorModel mModel;
	private ElevatorView mView;
	
	// MODEL LOGIC
	public ElevatorView load(ElevatorModel model){
		mModel = model;
		mView = new ElevatorView(model.id, model.getSpeed());
		return mView;
	}
	
	public void unload(){
		mView = null;
	}
	
	public void serveRider(CharacterController character, int floorNum){
		// A tutorial event needs three conditions: the tutorial is active, the "FtueShowRider"
		// step is due, and the character has an id. When it fires, the destination is forced to
		// floor 2 whatever was passed.
		final boolean bFTUEEvent = DreamheightsApplication.getController().ftue() 
				&& DreamheightsApplication.getController().showFtue("FtueShowRider")
				&& character.getId() != null;
		
		if(bFTUEEvent){
			floorNum = 2;
		}
		
		mView.serveRider(character, floorNum);
		
		if(bFTUEEvent){
			FtueConfig.FtueMessageConfig messageConfig = FtueConfig.instance().getMessageConfigByKey("FtueShowRider");
			String messageBoxStr = LocalizationManager.getInstance().translate("Main", "FtueShowRider", "user", character.getName());
			messageConfig.bubble.setText(messageBoxStr);
			FtueController.instance().showFtueMessage(messageConfig, mView);
		}
	}
	
	public void serveVisitor(VisitorController visitorController, int srcFloor, int destFloor){
		// The HUD elevator indicator is cleared before the visitor is served.
		DreamheightsApplication.getController().getHudController().cleanElevatorIndicator();
		mView.serveVisitor(visitorController, srcFloor, destFloor);
	}
	
	public boolean canServeRider(){
		return mView.canServeRider();
	}
	
	public boolean canServeVisitor(){
		return mView.canServeVisitor();
	}
	
	public boolean upgradeElevator(){
		String upgradeElevatorId = ElevatorConfig.instance().getNextElevatorID(mModel.id);
		// A null next id means the elevator is at its top level; no cash is spent.
		if(upgradeElevatorId == null){
			return false;
		}
		
		final int cost = ElevatorConfig.instance().getUpgradeCost(mModel.id);
		DreamheightsController controller = DreamheightsApplication.getController();
		
		// The cost must be positive and affordable. With a cost of 500 and 400 cash, the method
		// returns false and nothing changes; a cost of 0 also returns false.
		if(cost > 0 && cost <= controller.getCash()){
			// The id changes before the view is rebuilt, because the new view is built from
			// mModel.id and getSpeed.
			mModel.id = upgradeElevatorId;
			
			controller.decreaseCash(cost, "upgrade elevator");
			final DreamheightsStatsManager statsMgr = DreamheightsStatsManager.getInstance();
			statsMgr.t_count("game_actions", "elevator", "upgrade", "", "", "", "1");
			// Only the last character of the new id is read, so the id must end in a single digit.
			// An id ending in "3" gives level 3, which is reported as "4".
			final String levelStr = mModel.id.substring(mModel.id.length()-1, mModel.id.length());
			int level = Integer.parseInt(levelStr);
			final String nextLevelStr = String.valueOf(level + 1);
			statsMgr.t_count("game_actions", "elevator", nextLevelStr, "", "", "", "1");
			statsMgr.t_economy("cash", 
				"expenditure","true_spend", "elevator_upgrade", nextLevelStr, "", String.valueOf(-cost));
			
			// destroy and create view
			CharacterController controllerForTest = mView.getServingRider();
			// The serving rider and its target floor are captured from the old view before it is
			// detached, so the rider can be reassigned to the new one.
			int elevatorFloor = -1;
			if(controllerForTest != null){
				elevatorFloor = mView.getTargetFloor();
			}
			
			mView.detachSelf();
			mView = new ElevatorView(mModel.id, mModel.getSpeed());
			TowerView.instance().updateElevator(mView);
			
			// setup rider across rebuild
			if(controllerForTest != null){
				mView.serveRider(controllerForTest, elevatorFloor);
			}
			
			// move mView to bottom
			mView.resetToOriginImediately();
			// Centres the camera on the middle of the tower view.
			TowerView.instance().getCamera().setCenter(TowerView.instance().getViewWidth()/2.0F, TowerView.instance().getViewHeight()/2.0F);
			
			mView.playUpgardeAnimation();
			return true;
		}
		
		return false;
		
	}
	
	
	// utils
	public ElevatorUpgradeContentView.ElevatorInfo getElevatorInfo(){
		// Names and descriptions pass through localization. Both the current and next entries are
		// keyed by elevator id, and the upgrade cost is keyed by the current id.
		ElevatorUpgradeContentView.ElevatorInfo info = new ElevatorUpgradeContentView.ElevatorInfo();
		info.currentElevatorName = LocalizationManager.getInstance().translate("Main", ElevatorConfig.instance().getElevatorName(mModel.id));
		info.currentElevatorDescription = LocalizationManager.getInstance().translate("Main", ElevatorConfig.instance().getElevatorDescription(mModel.id));
		info.currentElevatorImagePath = ElevatorViewConfig.instance().getElevatorImage(mModel.id);
		
		String upgradeElevatorId = ElevatorConfig.instance().getNextElevatorID(mModel.id);
		if(upgradeElevatorId != null){
			info.bNextLevelElevatorAvailable = true;
			info.nextLevelElevatorName = LocalizationManager.getInstance().translate("Main", ElevatorConfig.instance().getElevatorName(upgradeElevatorId));
			info.nextLevelElevatorDescription = LocalizationManager.getInstance().translate("Main", ElevatorConfig.instance().getElevatorDescription(upgradeElevatorId));
			info.nextLevelElevatorImagePath = ElevatorViewConfig.instance().getElevatorImage(upgradeElevatorId);
			info.upgradeCost = ElevatorConfig.instance().getUpgradeCost(mModel.id);
		}else{
			// At the top level the next-level name and cost stay unset, a fixed title key serves
			// as the description, and a fixed image is shown.
			info.bNextLevelElevatorAvailable = false;
			info.nextLevelElevatorDescription = LocalizationManager.getInstance().translate("Main", "ElevatorUltimateTitle");
			info.nextLevelElevatorImagePath = "ultimate-elevator.png";
		}
		
		
		return info;
	}
}
