/*
 * Holds the collection definitions, read from the Smile form of collections.json when the
 * singleton is created. The file is read as a map of top-level nodes, and only the Collections
 * node is bound into an array of CollectionInfo. Index lookups go through getCollectionCount,
 * which reports 0 when loading failed.
 */
package com.meldelix.dreamheights.model;

import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.controller.LocalizationManager;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class CollectionConfig
{
	private static final String COLLECTION_CONFIG_FILE = "config/model/collections.json";
	/**
	 * Created during class initialization, so the asset read runs on first use of the class and
	 * needs DreamheightsApplication.getContext() to be ready by then.
	 */
	private static CollectionConfig sInstance = new CollectionConfig();
	public static final int CURRENT_COLLECTION_COUNT = 3;
	public static final int CURRENT_COLLECTION_ITEM_COUNT = 25;
	public static final int GOOD_COUNT_IN_A_ITEM = 3;
	private CollectionInfo[] mCollections;
	private Map<String, CollectionInfo> mTitleCollectionMap = new HashMap<String, CollectionInfo>();
	
	public static class CollectionInfo
	{
		public String title;
		public List<String> items;
		public int awardCount;
		public String awardType;
	}
	
	private
	CollectionConfig()
	{
		super();
		loadConfigData();
	}
	
	public static CollectionConfig getInstance()
	{
		return sInstance;
	}
	
	@SuppressWarnings("unchecked")
	public void loadConfigData()
	{
		try
		{
			ConfigMapper.startTracking(COLLECTION_CONFIG_FILE);
			ObjectMapper objMapper = ConfigMapper.getSmileMapper();
			
			InputStream inputStream = DreamheightsApplication.getContext().getAssets().open(
					ConfigMapper.mapDataPath(objMapper, COLLECTION_CONFIG_FILE));
			
			objMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

			// Reading into a map of JsonNode first lets other top-level keys be ignored, and a
			// missing Collections key leaves mCollections null instead of failing.
			Map<String, JsonNode> properties = objMapper.readValue(inputStream, new TypeReference<Map<String, JsonNode>>(){});
			JsonNode collectionsNode = properties.get("Collections");
			if (null != collectionsNode)
			{
				mCollections = objMapper.readValue(collectionsNode, CollectionInfo[].class);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// Runs outside the try so whatever loaded gets indexed by title; with duplicate titles the
		// later entry replaces the earlier one.
		if (null != mCollections)
		{
			for (CollectionInfo collection : mCollections)
			{
				mTitleCollectionMap.put(collection.title, collection);
			}
		}
	}
	
	public int getCollectionCount()
	{
		return null != mCollections ? mCollections.length : 0;
	}
	
	/**
	 * Negative or too-large indices, and any index when nothing loaded, return null instead of
	 * throwing.
	 */
	public CollectionInfo getCollectionInfoByIndex(int index)
	{
		return (index >= 0 && index < getCollectionCount()) ? mCollections[index] : null;
	}
	
	public String getCollectionDescription(String key)
	{
		final String DESC_KEY = "Collections";
		return  LocalizationManager.getInstance().translate(DESC_KEY, key);
	}
}
