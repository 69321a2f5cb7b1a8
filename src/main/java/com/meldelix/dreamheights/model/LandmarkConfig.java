/*
 * Loads the landmark list once from a bundled asset and serves it with localized landmark names.
 * The single instance is built when the class initializes, so the asset is read on first use of
 * LandmarkConfig and not again. The asset is parsed as a map of top-level keys, and only the
 * landmarkCfg entry is turned into LandmarkInfo objects.
 */
package com.meldelix.dreamheights.model;

import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.controller.LocalizationManager;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class LandmarkConfig {

	private static final String LANDMARK_CONFIG_FILE = "config/model/landmarkConfig.json";
	private static final String LANDMARK_CONFIG_KEY  = "landmarkCfg";
	
	public static final int LANDMARK_MAX_FLOOR = 80;	

	
	private static LandmarkConfig sInstance = new LandmarkConfig();

	public static class LandmarkInfo {
		public int floor;
		public int from;
		public int height;
		public int award;
		public String img;
		public String unlock;
		public String skinid;
		public String icon;
		public String nameKey;
		public String localKey;
	}

	private List<LandmarkInfo> mLandmarkInfoList;

	
	
	private LandmarkConfig () {
		loadConfigData();
	}

	
	
	/**
	 * Any failure while opening or parsing is printed and swallowed, leaving mLandmarkInfoList
	 * null. The list also stays null when the landmarkCfg key is absent.
	 */
	private void loadConfigData () {
		ObjectMapper smileMapper = null;
		InputStream inputStream = null;

		try {

			// The startTracking and stopTracking calls bracket the load; stopTracking is skipped
			// when an exception jumps to the catch.
			ConfigMapper.startTracking(LANDMARK_CONFIG_FILE);
			smileMapper = ConfigMapper.getSmileMapper();
			inputStream = DreamheightsApplication.getContext().getAssets().open(ConfigMapper.mapDataPath(smileMapper,LANDMARK_CONFIG_FILE));

			Map<String, JsonNode> config =
				smileMapper.readValue(inputStream, new TypeReference<Map<String, JsonNode>>(){});
			JsonNode landmarkConfigListNode = config.get(LANDMARK_CONFIG_KEY);

			if ( landmarkConfigListNode != null )
			{
				mLandmarkInfoList =
					smileMapper.readValue(landmarkConfigListNode, new TypeReference<List<LandmarkInfo>>(){});
			}

			ConfigMapper.stopTracking(LANDMARK_CONFIG_FILE);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	
	
	public static LandmarkConfig getInstance () {
		return sInstance;
	}

	public List<LandmarkInfo> getLandmarkConfigList() {
		return mLandmarkInfoList;
	}
	
	/**
	 * index is a position in the loaded list, not a floor number, and the list must have loaded.
	 */
	public String getLandmarkName(int index) {
		LandmarkInfo info = mLandmarkInfoList.get(index);
		return getLandmarkName(info.nameKey);
	}
	
	public String getLandmarkName(String key) {
		// Looks the key up in the Landmarks table of the localization manager.
		return LocalizationManager.getInstance().translate("Landmarks", key);
	}
}
