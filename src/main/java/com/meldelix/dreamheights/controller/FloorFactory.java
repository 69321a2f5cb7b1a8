/*
 * Builds floor views and new floor models through one shared instance. load picks a view by floor
 * number: the construction and roof marker numbers, floor 0, floor 1 as the lobby, and a
 * FloorViewProxy for every other number. loadNormalFloorView picks a concrete view from the
 * model's floor type. createFloorModel makes the model for the floor above the current top: it
 * asks FloorConfig for an id, starts the floor in the constructing state and gives a business
 * floor three goods slots.
 */
package com.meldelix.dreamheights.controller;

import com.meldelix.dreamheights.model.FloorConfig;
import com.meldelix.dreamheights.model.FloorModel;
import com.meldelix.dreamheights.model.GoodsModel;
import com.meldelix.dreamheights.view.TowerView;
import com.meldelix.dreamheights.view.floor.ApartmentFloorView;
import com.meldelix.dreamheights.view.floor.BusinessFloorView;
import com.meldelix.dreamheights.view.floor.ConstructingView;
import com.meldelix.dreamheights.view.floor.ConstructionView;
import com.meldelix.dreamheights.view.floor.FloorView;
import com.meldelix.dreamheights.view.floor.FloorViewProxy;
import com.meldelix.dreamheights.view.floor.IFloorView;
import com.meldelix.dreamheights.view.floor.LobbyView;
import com.meldelix.dreamheights.view.floor.ReadyToOpenView;
import com.meldelix.dreamheights.view.floor.RoofView;
import com.meldelix.dreamheights.view.floor.SkybridgeFloorView;

public class FloorFactory {

    private static final FloorFactory sInstance = new FloorFactory();

    /**
     * Read once, when the shared instance is made as the class loads.
     */
    private FloorConfig mFloorConfig = FloorConfig.getInstance();

    /**
     * On floors numbered 7 and higher, a new business floor starts with goods slots 1 and 2
     * locked.
     */
    private static final int GOODS_RESEARCH_START_FLOOR = 7;

    private FloorFactory() {
    }

    public static FloorFactory getInstance() {
        return sInstance;
    }

    public IFloorView load(FloorModel floorModel) {
        IFloorView floorView;
        // The marker numbers from IFloorView are tested before the plain numbers 0 and 1.
        if (floorModel.n == IFloorView.FloorNumberOfConstruction) {
            floorView = new ConstructionView(floorModel.n, floorModel.i);
        } else if (floorModel.n == IFloorView.FloorNumberOfBuildingRoof) {
            floorView = new RoofView(floorModel.n, floorModel.i);
        } else if (floorModel.n == 0) {
            floorView = new FloorView(floorModel.n, floorModel.i);
        } else if (floorModel.n == 1) {
            floorView = new LobbyView(floorModel);
        } else {
            floorView = new FloorViewProxy(floorModel, floorModel.i);
        }
        return floorView;
    }

    public FloorView loadNormalFloorView(FloorModel floorModel) {
        FloorView view;
        if (floorModel.isBusinessFloor()) {
            // The goods state is updated before getBusinessData reads the model, so the business
            // view gets the updated goods.
            floorModel.updateGoodsState();
            view = new BusinessFloorView(floorModel.n, floorModel.i, BusinessFloorController.getBusinessData(floorModel));
        } else if (floorModel.isApartmentFloor()) {
            // An apartment view only gets the number of residents, taken from the size of the
            // resident list.
            view = new ApartmentFloorView(floorModel.n, floorModel.i, floorModel.getFloorResidents().size());
        } else if (floorModel.isSkybridgeFloor()) {
            view = new SkybridgeFloorView(floorModel.n, floorModel.i, floorModel.isFloorOpened());
        } else {
            // A floor that is none of business, apartment or skybridge gets a plain FloorView.
            view = new FloorView(floorModel.n, floorModel.i);
        }
        return view;
    }

    public ConstructingView loadConstructingView(int index, String id, long completionTime) {
        return new ConstructingView(index, id, completionTime);
    }

    public ReadyToOpenView loadReadToOpenView(int index, String id) {
        return new ReadyToOpenView(index, id);
    }

    public FloorModel createFloorModel(String type) {
        FloorModel floor = null;
        // The new floor's number is one more than the tower's total, so a tower of 10 floors gives
        // floor 11.
        int floorNum = TowerView.instance().getTotalFloorNum() + 1;
        String floorId = mFloorConfig.getNewFloor(floorNum, type);
        // A null id from FloorConfig means no floor of this type can be made. The method then
        // returns null, and callers must check for it.
        if (floorId != null) {
            floor = new FloorModel();
            floor.i = floorId;
            floor.n = floorNum;
            floor.setCurrentState(FloorModel.EFloorState.FloorStateConstructing.ordinal());
            // The finish time is worked out only after the id, number and constructing state are
            // set on the model.
            floor.calcFinishConstructionTime();
            if (floor.isBusinessFloor()) {
                // This adds slots 0 to 2. On floor 7, slot 0 gets no-employee and slots 1 and 2
                // are locked. On floor 6, all three get no-employee.
                for (int index = 0; index < 3; index++) {
                    GoodsModel goods = new GoodsModel();
                    if (floor.n >= GOODS_RESEARCH_START_FLOOR && index != 0) {
                        goods.s = GoodsModel.GoodsState.GoodStateLock.ordinal();
                    } else {
                        goods.s = GoodsModel.GoodsState.GoodStateNoEmployee.ordinal();
                    }
                    goods.setGoodsData(floorId, floor.getSubClass(), index);
                    floor.g.add(goods);
                }
            }
        }
        return floor;
    }
}
