package com.meldelix.dreamheights.controller;

import android.view.MotionEvent;

import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.model.FloorConfig;
import com.meldelix.dreamheights.view.ContentScale;
import com.meldelix.dreamheights.view.FtueConfig;
import com.meldelix.dreamheights.view.Layer;
import com.meldelix.dreamheights.view.TouchEventDispatcher;
import com.meldelix.dreamheights.view.TowerView;
import com.meldelix.dreamheights.view.floor.ConstructionView;
import com.meldelix.dreamheights.view.floor.FloorViewConfig;
import com.meldelix.dreamheights.view.floor.IFloorView;
import com.meldelix.dreamheights.view.floor.RoofView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Holds the tower's floor views in one list, where the index is the floor number, and drives the
 * construction flow through the roof and construction views. Calls must come in order:
 * initResources stores the list and loads config and resources, then loadFirstScene adds the views
 * to the layer, finds the roof and construction views and hides the construction floor.
 * loadConstructionFloor then shows the construction floor and raises the roof, and
 * confirmContruction charges coins, loads the new floor and hides the construction floor again.
 * The rest are lookups by number or id, demand checks, random picks from opened business floors,
 * and unload, which clears the singleton.
 */
public class FloorViewManager implements ConstructionView.IConstructionStateObserver {

	/**
	 * volatile lets the double-checked locking in getInstance publish a fully built instance.
	 */
	private static volatile FloorViewManager sInstance = null;
	private ArrayList<IFloorView> mFloors;
	private Layer mLayer;
	private ConstructionView mConstructionView;
	private RoofView mRoofView;
	/**
	 * The most floors loaded up front. Lists of up to 1000 are loaded in full.
	 */
	private int mInitFloorCount = 1000;
	
	/**
	 * Returned by getRandomBusinessFloor when no opened business floor exists.
	 */
	private static int DEFAULT_FLOOR_NUM = 2;
	private static Random sRandom = new Random();

	private FloorViewManager() {
	}

	public static FloorViewManager getInstance() {
		if (sInstance == null) {
			synchronized (FloorViewManager.class) {
				if (sInstance == null) {
					sInstance = new FloorViewManager();
				}
			}
		}
		return sInstance;
	}
	
	/**
	 * ConstructionView calls this once loadConstructionFloor has registered this manager as its
	 * observer. The confirm-build bubble is shown, anchored on the roof, only while FTUE is active
	 * and showFtue allows that key.
	 */
	@Override
	public void notifyStateChangedToConfirm() {
		if (DreamheightsApplication.getController().ftue()) {
            if (DreamheightsApplication.getController().showFtue(
                    "FtueShowConfirmBuild")) {
                FtueConfig.FtueMessageConfig bubble = FtueConfig.instance()
                        .getMessageConfigByKey("FtueShowConfirmBuild");
                FtueController.instance().showFtueMessage(bubble, mRoofView);
            }
        }
	}

	public void initResources(ArrayList<IFloorView> floors) {
		int count = 0;
        // count is the smaller of the list size and mInitFloorCount.
        if (mInitFloorCount > floors.size()) {
            count = floors.size();
        } else {
            count = mInitFloorCount;
        }

        for (int i = 0; i < count; i++) {
            // For each floor, its config is loaded before its resources.
            floors.get(i).loadConfig();
            floors.get(i).loadResources();
        }
		// The list passed in is stored itself, not a copy, so changes the caller makes later show
		// up here.
		mFloors = floors;
	}

	/**
	 * initResources must come first, because mFloors must be set. The roof and construction views
	 * are only looked for among the loaded floors, and the construction methods below need both to
	 * have been found.
	 */
	public void loadFirstScene(Layer layer) {
		mLayer = layer;
		int count = 0;
		if (mInitFloorCount > mFloors.size()) {
			count = mFloors.size();
		} else {
			count = mInitFloorCount;
		}

		for (int i = 0; i < count; i++) {
			mFloors.get(i).loadScene(layer);
			if (mFloors.get(i).getFloor() == IFloorView.FloorNumberOfBuildingRoof) {
				mRoofView = (RoofView) mFloors.get(i);
			} else if (mFloors.get(i).getFloor() == IFloorView.FloorNumberOfConstruction) {
				mConstructionView = (ConstructionView) mFloors.get(i);
			}
		}
		// The construction floor starts hidden right after the first load, and hiding it also
		// tells TowerView to recompute the tower height.
		unloadConstrctionFloor();
	}
	
	public boolean isLoadedConstructionFloor() {
		return mConstructionView.isLoaded();
	}

    /**
     * The manager registers as observer so that the confirm-build notification reaches
     * notifyStateChangedToConfirm. The roof moves up by 150 (a negative y offset) to make room,
     * and moveDownRoofView undoes that with +150.
     */
    public void loadConstructionFloor() {
        mConstructionView.showConstructionFloor(mLayer);
        mConstructionView.setObserver(this);
        mRoofView.moveXYOffset(0, -150);
        TowerView.instance().onTowerHeightChange();
        if (DreamheightsApplication.getController().ftue()) {
            if (DreamheightsApplication.getController().showFtue(
                    "FtueShowChoosingStore")) {
                FtueConfig.FtueMessageConfig bubbleConfig = FtueConfig.instance()
                        .getMessageConfigByKey("FtueShowChoosingStore");
                bubbleConfig.bubble.setText(LocalizationManager.getInstance().translate("Main",
                        "FtueShowChoosingStore"));
                FtueController.instance().showFtueMessage(bubbleConfig, mRoofView);
            }
        }
        // The skybridge hint is only tried when the list holds exactly 8 views.
        if (getTotalFloorNum() == 8) {
            if (DreamheightsApplication.getController().ftue()) {
                if (DreamheightsApplication.getController().showFtue(
                        "FtueShowCanBuildSB")) {
                    FtueConfig.FtueMessageConfig bubbleConfig = FtueConfig.instance()
                            .getMessageConfigByKey("FtueShowCanBuildSB");
                    bubbleConfig.bubble.setText(LocalizationManager.getInstance().translate(
                            "Main", "FtueShowCanBuildSB"));
                    FtueController.instance().showFtueMessage(bubbleConfig, mRoofView);
                }
            }
        }
    }

	public void moveDownRoofView() {
		mRoofView.moveXYOffset(0, 150);
	}

	public void unloadConstrctionFloor() {
		mConstructionView.hideConstructionFloor();
		TowerView.instance().onTowerHeightChange();
	}

	public void clickOnRoof(MotionEvent e) {
		mRoofView.onClick(e);
	}

	public TouchEventDispatcher.ITouchEventListener getConstructionFloorTouchListener() {
		return mConstructionView.getTouchListener();
	}

	/**
	 * Charges the roof's build cost first. It then loads the view third from the end of the list:
	 * with 12 entries, that is index 9.
	 */
	public void confirmContruction() {
		DreamheightsApplication.getController().decreaseCoins(mRoofView.getBuildCost());

		IFloorView floor = mFloors.get(mFloors.size() - 3);
		floor.loadConfig();
		floor.loadResources();
		floor.loadScene(mLayer);
		
		// The observer is removed before the hide, so no more confirm notifications come from this
		// construction view.
		mConstructionView.removeObserver(this);
		mConstructionView.hideConstructionFloor();
		mConstructionView.resetPosition();
		// The construction view is raised first and the roof second, so the roof ends up drawn
		// above it.
		mConstructionView.moveToTopInLayer();
		mRoofView.moveToTopInLayer();
		mRoofView.setLevelCost();
		
		if (DreamheightsApplication.getController().ftue()) {
            if (DreamheightsApplication.getController().showFtue(
                    "FtueShowStoreUnderConstruction")) {
                FtueConfig.FtueMessageConfig bubbleConfig = FtueConfig.instance()
                        .getMessageConfigByKey("FtueShowStoreUnderConstruction");
                bubbleConfig.bubble.setText(LocalizationManager.getInstance().translate("Main",
                        "FtueShowStoreUnderConstruction"));
                FtueController.instance().showFtueMessage(bubbleConfig, mRoofView);
            }
        }
		
	}
	
	/**
	 * The construction view's position in the list, or -1 if it is not there.
	 */
	public int insertNewIndex() {
		return mFloors.indexOf(mConstructionView);
	}
	
	public int getRoofTop() {
		// The roof's y position after ContentScale scaling.
		return (int)ContentScale.instance().y(mRoofView.getPosition().y);
	}

	public IFloorView getFloorViewByNum(int num) {
        IFloorView view = null;
        // A number outside the list gives null, not an exception.
        if (num >= 0 && num < mFloors.size()) {
            view = mFloors.get(num);
        }
        return view;
	}

	public FloorController getFloorControllerByNum(int floorNum) {
		IFloorView floor = getFloorViewByNum(floorNum);
        return (floor == null ? null : floor.getFloorController());
    }

	public IFloorView getFloorViewById(String floorId) {
		// The id is turned into a floor number by FloorConfig. A number outside the list gives
		// null.
		int num = FloorConfig.getInstance().getFloorNum(floorId);
		return getFloorViewByNum(num);
	}

	public FloorController getFloorControllerById(String floorId) {
        IFloorView floorView = getFloorViewById(floorId);
        return (floorView == null ? null : floorView.getFloorController());

	}
	
	public String getFloorIdByNum(int index) {
        // There is no null check here, so index must be within the list.
        return getFloorViewByNum(index).getId();
    }

	public List<SkybridgeFloorController> getAllSkybridges() {

        List<SkybridgeFloorController> skybridges = new ArrayList<SkybridgeFloorController>();
        List<Integer> skybridgeIds = FloorConfig.getInstance().getAllSkybridges();
        for (int i = 0; i < skybridgeIds.size(); i++) {
            // Each number from FloorConfig is cast to a skybridge controller. A number outside the
            // list adds null.
            skybridges.add((SkybridgeFloorController) getFloorControllerByNum(skybridgeIds.get(i)));
        }
        return skybridges;
    }
	
	 public SkybridgeFloorController getLowestSkybridgeFloorController() {
	        SkybridgeFloorController skybridgeController = null;
	        List<Integer> skybridgeIds = FloorConfig.getInstance().getAllSkybridges();
	        if (skybridgeIds.size() > 0) {
	            // Sorting ascending puts the lowest skybridge floor number at index 0.
	            Collections.sort(skybridgeIds);
	            skybridgeController = (SkybridgeFloorController) getFloorControllerByNum(skybridgeIds.get(0));
	        }
	        return skybridgeController;
	    }

	/**
	 * Unloads every floor and drops the layer and the singleton. The next getInstance builds a new
	 * manager with no floors.
	 */
	public void unload() {
		if (mFloors != null) {
			for (IFloorView floor : mFloors) {
				floor.unload();
			}
		}
		mLayer = null;
		sInstance = null;
	}
	
	public RoofView getRoofView() {
		return mRoofView;
	}
	
	public int getTotalFloorNum() {
		return mFloors.size();
	}
	
	public boolean hasDemandOnApartment() {
        int apartmentCount = FloorConfig.getInstance().getApartmentCount();
        int businessFloorCount = FloorConfig.getInstance().getBusinessFloorCount();
        // 3 staff per business floor, 5 residents per apartment floor (rounded up)
        int demandOnApartment =
                ((businessFloorCount * 3
                        + 5 - 1) /
                        5);
        // Example: 4 business floors need 12 staff, and (12 + 4) / 5 = 3 apartments. Demand is
        // reported only when fewer than 3 apartment floors exist.
        return (demandOnApartment > apartmentCount);
    }
	
	public boolean hasDemandOnSkybridge() {
        int skybridgeCount = FloorConfig.getInstance().getSkyBridgeFloorCount();
        int floorCount = mFloors.size();
        int firstLesserThanVaule = 5;
        int linkNums = 15;
        // Example: with no skybridge, at least 8 entries are needed, since 8 - 3 >= 5. With one
        // skybridge, at least 23 are needed, since 23 - 3 >= 5 + 15.
        return (floorCount - 3 >= firstLesserThanVaule + linkNums
                * skybridgeCount);
    }
	
	/**
	 * Skips floor number 0, the roof and the construction view, and collects the list indexes of
	 * business floors that are opened. It picks one of them evenly at random, or returns
	 * DEFAULT_FLOOR_NUM when there are none.
	 */
	public int getRandomBusinessFloor() {
	    ArrayList<Integer> avaibleBusinessFloors = new ArrayList<Integer>();
	    for (int i = 0; i < mFloors.size(); i++) {
	        if (mFloors.get(i).getFloor() != 0 &&
	                mFloors.get(i).getFloor() != IFloorView.FloorNumberOfBuildingRoof &&
	                mFloors.get(i).getFloor() != IFloorView.FloorNumberOfConstruction) {
	            FloorController floorController = mFloors.get(i).getFloorController();
	            if (floorController.isBusinessFloor() && floorController.isFloorOpened()) {
	                avaibleBusinessFloors.add(i);
	            }
	        }
	    }
	    if (avaibleBusinessFloors.size() == 0) {
	        return DEFAULT_FLOOR_NUM;
	    } else {
	        return (avaibleBusinessFloors.get(sRandom.nextInt(avaibleBusinessFloors.size())));
	    }
	}
	
	public String getRandomGoods() {
	    int businessFloorNum = getRandomBusinessFloor();
	    FloorController businessFloorController = getFloorControllerByNum(businessFloorNum);
	    // A result that is not an opened business floor is treated as "no business floor", so
	    // null is returned.
	    if (businessFloorController != null && businessFloorController.isBusinessFloor()
	            && businessFloorController.isFloorOpened()) {
	        // Starts at a random slot from 0 to 2 and steps forward, wrapping around, past locked
	        // slots. For example, starting at 2 with slot 2 locked, it tries 0 next.
	        int goodsNum = sRandom.nextInt(3);
	        while (businessFloorController.mFloorModel.g.get(goodsNum).isGoodsLocked()) {
	            goodsNum = (goodsNum + 1) % 3;
	        }
	        // The goods key takes the form "<floorId>-<slot>".
	        return String.format("%s-%d", businessFloorController.getFloorId(), goodsNum);
	    } else {
	        return null;
	    }
	}
	
	public String getFloorName(int floorNum) {
        // floorNum is not range-checked here.
        return FloorViewConfig.instance().getFloorName(mFloors.get(floorNum).getId());
    }
}
