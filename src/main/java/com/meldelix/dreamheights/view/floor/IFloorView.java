/*
 * Describes a building floor as the scene sees it: identity, position and height, a lifecycle of
 * load, show, hide and unload, click handling, and hooks for placing characters. Shared numeric
 * and string constants for floor ids, special floor numbers, layout layers and subtype ids live
 * here too. Extending the tutorial location provider lets any floor serve as an anchor for
 * tutorial views.
 */
package com.meldelix.dreamheights.view.floor;

import android.graphics.Point;
import android.view.MotionEvent;

import com.meldelix.dreamheights.controller.FloorController;
import com.meldelix.dreamheights.view.CharacterView;
import com.meldelix.dreamheights.view.Layer;
import com.meldelix.dreamheights.view.widget.FtueView;

import org.andengine.entity.sprite.Sprite;

public interface IFloorView extends FtueView.ILocationProvider {
	public static final int FLOOR_HEIGHT = 100;
	public static final int FLOOR_ORIGINAL_Y = 71;
	public static final String FLOOR_CONSTRUCTION_ID = "construction";
	public static final String FLOOR_CONSTRUCTING_ID = "constructing";
	public static final String FLOOR_READ_TO_OPEN_ID = "ready_to_open";
	public static final String FLOOR_SUBTYPE_SKYBRIDGE = "skybridge";
	public static final int FloorNumberOfBasement = 0;
	public static final int FloorNumberOfLobby = 1;
	public static final int FloorNumberOfBuildingRoof = 999;
	public static final int FloorNumberOfConstruction = 998;
	
	/**
	 * Ordinals index a floor's container list (LobbyView reads FloorContainerAvatar.ordinal()), so
	 * reordering entries changes which container each index refers to.
	 * FloorTotalFirstLevelContainers has ordinal 2 and FloorTotalContainers ordinal 7.
	 */
	public enum TContainerType 
	{
		FloorContainerBelowElevator,
		FloorContainerFloor,
		FloorTotalFirstLevelContainers,
		FloorContainerWall,
		FloorContainerAvatar,
		FloorContainerStatusIcon,
		FloorContainerAnimation,
		FloorTotalContainers,
	}
	
	public static final String FLOOR_LAYOUT_LAYER_BOTTOM = "bottom";
	public static final String FLOOR_LAYOUT_LAYER_WALL = "wall";
	public static final String FLOOR_LAYOUT_LAYER_STATUS = "status";
	
	/**
	 * The five entries after "apartment" are the same subtype ids that FloorViewConfig maps to
	 * colors and labels. "apartment" has neither entry there.
	 */
	public static final String[] sFloorTypeId = new String[] {
        "apartment",
		"craft", 
		"retail", 
		"service", 
		"food", 
		"entertainment"
		};

    public FloorController getFloorController();
    public String getId();
    public int getFloor();

	public void loadConfig();
	public void loadResources();
	public void loadScene(Layer layer);
	public Point getPosition();
	public int getFloorHeight();
	
	public void resetPosition();
	public void onActivated();
	public void onClick(MotionEvent event);
	public void hide();
	public void show();
	public void unload();
	public void addRider(CharacterView riderAvatar, Sprite bonus);
	public void addNewResident(CharacterView resident, Sprite bonus);
	public void showResident(CharacterView resident);
}
