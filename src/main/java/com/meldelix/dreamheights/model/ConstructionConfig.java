/*
 * Loads background URLs keyed by type and level-up costs keyed by level from the Smile form of
 * constructionConfig.json, once, when the singleton is built. Only the background and levelupCost
 * top-level nodes are bound. Each map stays null if its node is absent or loading fails.
 */
package com.meldelix.dreamheights.model;

import com.meldelix.dreamheights.DreamheightsApplication;

import java.io.InputStream;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class ConstructionConfig
{
	private static final String CONSTRUCTION_CONFIG_FILE = "config/model/constructionConfig.json";
	private static ConstructionConfig sInstance = new ConstructionConfig();
	private Map<String, String> mBackgroundMap;
	private Map<Integer, Integer> mLevelCostMap;
	
	private
	ConstructionConfig()
	{
		super();
		loadConfigData();
	}
	
	public static ConstructionConfig getInstance()
	{
		return sInstance;
	}
	
	public void loadConfigData()
	{
		try
		{
			ConfigMapper.startTracking(CONSTRUCTION_CONFIG_FILE);
			ObjectMapper objMapper = ConfigMapper.getSmileAfterburnerMapper();
			
			InputStream inputStream = DreamheightsApplication.getContext().getAssets().open(
					ConfigMapper.mapDataPath(objMapper, CONSTRUCTION_CONFIG_FILE));
			
			Map<String, JsonNode> properties = objMapper.readValue(inputStream, new TypeReference<Map<String, JsonNode>>(){});
			JsonNode bgNode = properties.get("background");
			if (null != bgNode)
			{
				mBackgroundMap = objMapper.readValue(bgNode, new TypeReference<Map<String, String>>(){});
			}
			
			JsonNode costNode = properties.get("levelupCost");
			if (null != costNode)
			{
				// Jackson converts the JSON object's keys to Integer, so costs are looked up by
				// numeric level.
				mLevelCostMap = objMapper.readValue(costNode, new TypeReference<Map<Integer, Integer>>(){});
			}
			
			ConfigMapper.stopTracking(CONSTRUCTION_CONFIG_FILE);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Unboxing the looked-up value throws NullPointerException if the level has no entry or the
	 * map never loaded.
	 */
	public int getCostByLevel(int level)
	{
		return mLevelCostMap.get(level);
	}
	
	/**
	 * Returns null for an unknown type and throws if the map never loaded.
	 */
	public String getBackgroundUrl(String aType)
	{
		return mBackgroundMap.get(aType);
	}
}
