/*
 * Loads, holds and saves the whole tower game state as one JSON object with player, elevator,
 * floors, residents, settings, visitors and counter sections. `loadData` reads the saved file if
 * it exists, otherwise the bundled default asset, binds each top-level key to its own model type,
 * fills any missing list, then links residents to floors in `onDataLoaded`. `saveData` bumps the
 * state counter and hands an ordered map to `GameSavingThread`. Once `replaceCurrentData` has run,
 * this instance never queues a save again. The lists stay null until `loadData` has run, so
 * `addNewFloor` and `evictResident` need it first.
 */
package com.meldelix.dreamheights.model;

import android.content.Context;

import com.meldelix.dreamheights.DreamheightsApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class TowerModel {
	public static final int SECONDS_PER_MINUTE = 60;
	public static final int MINUTES_PER_HOUR = 60;
	public static final int HOURS_PER_DAY = 24;
	public static final int SECONDS_PER_HOUR = SECONDS_PER_MINUTE * MINUTES_PER_HOUR;
	public static final int SECONDS_PER_DAY = SECONDS_PER_HOUR * HOURS_PER_DAY;
	public static final float MINUTES_PER_CASH = 60.0f;

	/**
	 * Upper limits applied to the player's cash and hearts when a save is loaded; values are not
	 * clamped on save.
	 */
	public static final int MAX_CASH = 999999;
	public static final int MAX_HEART = 999999;
	
	public static final String TOWER_DATA_FILE = "tower.json";	
	private static final String TOWER_STATE_DATA_SCHEMA_VERSION_KEY = "version";
	private static final String TOWER_SETTINGS_KEY = "settings";
	private static final String TOWER_PLAYER_KEY = "player";
	private static final String TOWER_ELEVATOR_KEY = "elevator";
	private static final String TOWER_RESIDENTS_KEY = "residents";
	/**
	 * Legacy residents key: it is accepted on load, but saves always write `TOWER_RESIDENTS_KEY`.
	 */
	private static final String TOWER_RESIDENTS_KEY_OLD = "zitizents";
	private static final String TOWER_FLOORS_KEY = "floors";
	private static final String TOWER_STATE_COUNTER_KEY = "stateCounter";
	private static final String TOWER_VISITORS_KEY = "visitors";
	private static final String TOWER_ASSET_CONFIG_FILE = "config/tower.json";

	public List<FloorModel> mFloors;
	public List<ResidentModel> mResidents;
	public List<TowerUserModel> mVisitors;
	public PlayerModel mPlayer;
	public ElevatorModel mElevator;
	public SettingsModel mSetting;	
	/**
	 * Written under "version" on every save, but `loadData` never reads that key, so it keeps this
	 * initial value.
	 */
	public int mVersion = 1;
	/**
	 * Incremented just before each queued save and restored from the "stateCounter" section on
	 * load.
	 */
	public int mStateCounter;
	ObjectMapper mMapper;

	/**
	 * Index of residents by their `i` value; it is filled only in `loadData` and trimmed in
	 * `evictResident`, so it is empty before a load.
	 */
	public Map<String, ResidentModel> mResidentMap;
	
	/**
	 * Set only by `replaceCurrentData` and never cleared in this class; while true, `saveData`
	 * does nothing.
	 */
	private boolean isDataReplaced;
	
	public TowerModel() {
		mMapper = ConfigMapper.getMapper();
		// Fields in the JSON that have no matching property are skipped instead of making the
		// whole load fail.
		mMapper.configure(org.codehaus.jackson.map.DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		mResidentMap = new HashMap<String, ResidentModel>();
	}
	
	public void saveData() {
		saveData(false);
	}
	
	/**
	 * Writes the given string directly to the save file on the calling thread, without parsing it
	 * into this instance's fields. It blocks later saves so they cannot overwrite it. Any I/O
	 * error is printed and swallowed.
	 */
	public void replaceCurrentData(String data) {
		isDataReplaced = true;
		try {
			File file = new File(DreamheightsApplication.getContext().getFilesDir(), TOWER_DATA_FILE);
			if (file.exists() == true) {
				file.delete();
			}
			
			FileOutputStream outputStream = DreamheightsApplication.getContext().openFileOutput(TOWER_DATA_FILE, Context.MODE_PRIVATE);
			outputStream.write(data.getBytes());
			outputStream.close();
			
			// generate key for new data
			PersistenceModel.genKeyForSaveData(data);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Queues a snapshot of the current state; the `backup` flag is only passed through to the
	 * writer, and no disk I/O happens here.
	 */
	public void saveData(boolean backup) {
		if (isDataReplaced == false) {
			mStateCounter ++;

			// `LinkedHashMap` keeps the sections in the insertion order below.
			LinkedHashMap<String, Object> dataMap = new LinkedHashMap<String, Object>();
			dataMap.put(TOWER_PLAYER_KEY, mPlayer);
			dataMap.put(TOWER_ELEVATOR_KEY, mElevator);
			dataMap.put(TOWER_FLOORS_KEY, mFloors);
			dataMap.put(TOWER_RESIDENTS_KEY, mResidents);
			dataMap.put(TOWER_SETTINGS_KEY, mSetting);
			dataMap.put(TOWER_VISITORS_KEY, mVisitors);
			dataMap.put(TOWER_STATE_COUNTER_KEY, mStateCounter);
			dataMap.put(TOWER_STATE_DATA_SCHEMA_VERSION_KEY, mVersion);

			GameSavingThread.getInstance().writeToDisk(dataMap, backup);
		}
	}

	/**
	 * Fields already loaded are overwritten only for the keys present in the file; sections
	 * missing from the file keep their current values.
	 */
	public void loadData() {
		boolean needtoSave = true;
		PersistenceModel.checkSaveModel();
		
		TypeReference<Map<String, JsonNode>> dataReference = new TypeReference<Map<String, JsonNode>>() {
		};
		try {
			InputStream stream = null;			
			File file = new File(DreamheightsApplication.getContext().getFilesDir(),  TOWER_DATA_FILE);
			// An existing save always wins; the asset under config/ is only used when no save file
			// exists yet.
			if (file.exists() == true)
			{
				stream = DreamheightsApplication.getContext().openFileInput(TOWER_DATA_FILE);
			}
			else
			{
				stream = DreamheightsApplication.getContext().getAssets().open(TOWER_ASSET_CONFIG_FILE);
			}
			
			// Each section is read as a generic `JsonNode` first, so the loop below can bind each
			// one to its own type.
			Map<String, JsonNode> dataMap = mMapper.readValue(stream, dataReference);			
			Iterator<Map.Entry<String, JsonNode>> entities = dataMap.entrySet().iterator();		
			while (entities.hasNext()) {
				Map.Entry<String, JsonNode> entity = entities.next();
				String key = entity.getKey();
				JsonNode entityNode = entity.getValue();
				if (entityNode == null) {
					continue;
				}

				if (key.equals(TOWER_PLAYER_KEY)) {
					mPlayer = mMapper.readValue(entityNode, PlayerModel.class);
					// Example: a saved cash of 1250000 is loaded as 999999.
					if (mPlayer.cash > MAX_CASH)
						mPlayer.cash = MAX_CASH;
					
					if (mPlayer.hearts > MAX_HEART)
						mPlayer.hearts = MAX_HEART;
				} else if (key.equals(TOWER_ELEVATOR_KEY)) {
					mElevator = mMapper.readValue(entityNode, ElevatorModel.class);
				} else if (key.equals(TOWER_FLOORS_KEY)) {
					mFloors = mMapper.readValue(entityNode, new TypeReference<List<FloorModel>>() {
					});
					// `FloorConfig` is initialised with the same list object that this model keeps
					// in `mFloors`.
					FloorConfig.getInstance().init(mFloors);
				} else if (key.equals(TOWER_RESIDENTS_KEY)
						|| key.equals(TOWER_RESIDENTS_KEY_OLD)) {
					mResidents = mMapper.readValue(entityNode,	new TypeReference<List<ResidentModel>>() {	});
				} else if (key.equals(TOWER_SETTINGS_KEY)) {
					mSetting = mMapper.readValue(entityNode, SettingsModel.class);
				} else if (key.equals(TOWER_VISITORS_KEY)) {
					mVisitors = mMapper.readValue(entityNode,
							new TypeReference<List<TowerUserModel>>() {	});
				} else if (key.equals(TOWER_STATE_COUNTER_KEY)) {
					mStateCounter = entityNode.getIntValue();									
				}
			}
			
			stream.close();
		} catch (Exception ex) {
			needtoSave = false;			
			ex.printStackTrace();
		}
		
		// After this block, `mVisitors`, `mFloors` and `mResidents` are never null, so callers can
		// iterate them without checks.
		if (mVisitors == null) {
			mVisitors = new LinkedList<TowerUserModel>();
		}
		
		if (mFloors == null) {
			mFloors = new LinkedList<FloorModel>();
			FloorConfig.getInstance().init(mFloors);
		}
		
		if (mResidents != null) {
			for (ResidentModel resident : mResidents) {
				// If two residents share the same `i`, both stay in the list, but the map keeps
				// only the later one.
				mResidentMap.put(resident.i,  resident);
			}
		} else {
			mResidents = new LinkedList<ResidentModel>();
		}
		
		// Runs even when reading failed, using whatever state was bound or defaulted above.
		onDataLoaded();
	}
	
	public void addNewFloor(FloorModel newFloor) {
		// Inserts at position `n` and shifts later floors up, so `n` must be between 0 and the
		// current size. Example: with 5 floors, `n` = 5 appends the new floor.
		mFloors.add(newFloor.n, newFloor);
		saveData();
	}
	
	/**
	 * Removes the resident from the list (by equals) and from the id index. No save is queued
	 * here.
	 */
	public void evictResident(ResidentModel resident) {
		try {
			mResidents.remove(resident);
			mResidentMap.remove(resident.i);
		} catch (Exception ex) {
			ex.printStackTrace();
		}		
	}
			
	private void onDataLoaded() {
		for (int i = 0; i < mResidents.size(); i++) {
			int homeFloor = mResidents.get(i).h;
			int workFloor = mResidents.get(i).w;
			// Floor index 0 and indexes at or past the end are skipped. Example: with 10 floors,
			// `h` = 0 or `h` = 10 links nothing.
			if (homeFloor > 0 && homeFloor < mFloors.size()) {
				mFloors.get(homeFloor).addResident(mResidents.get(i));
			}
			if (workFloor > 0 && workFloor < mFloors.size()) {
				mFloors.get(workFloor).addResident(mResidents.get(i));
			}
		}
		
		for (int i = 0; i < mFloors.size(); i++)
		{
			// Only business floors whose goods list has exactly `MAX_GOODS_PER_FLOOR` entries get
			// set up; each goods item receives the floor's `i`, its subclass and its slot index
			// `j`.
			if ((mFloors.get(i).g != null) && (mFloors.get(i).g.size() == GoodsModel.MAX_GOODS_PER_FLOOR) && mFloors.get(i).isBusinessFloor())
			{			
				for(int j = 0; j < GoodsModel.MAX_GOODS_PER_FLOOR; j++)
				{
					mFloors.get(i).g.get(j).setGoodsData(mFloors.get(i).i, mFloors.get(i).getSubClass(), j);
				}
			}
		}
		
	}
}
