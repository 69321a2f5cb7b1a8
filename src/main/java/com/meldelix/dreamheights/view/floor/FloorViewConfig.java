/*
 * Supplies floor rendering settings read from two JSON asset files: layouts, image definitions and
 * per-floor visual descriptions from the floor view file, and logical image names mapped to paths
 * from the image mapping file. The first call to instance() builds the single shared object and
 * loads both files in one pass. Lookups then read from in-memory maps only. Business subtype
 * colors and localized labels come from fixed code tables, not from JSON.
 */
package com.meldelix.dreamheights.view.floor;

import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.controller.LocalizationManager;
import com.meldelix.dreamheights.model.ConfigMapper;
import com.meldelix.dreamheights.view.ResourceLocator;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class FloorViewConfig {

    /**
     * Top-level keys of the floor view JSON with special handling; every other top-level key is
     * read as a FloorVisual for the id it names.
     */
    private static final String CONFIG_KEY_LAYOUT = "layouts";	
    private static final String CONFIG_KEY_IMAGE = "images";
	private static final String CONFIG_KEY_SHEET = "sheets";
	
    private static final String FLOOR_VIEW_CONFIG_FILE = "config/view/floorViewConfig.json";
    private static final String IMAGE_MAPPING_CONFIG_FILE = "gfx/imageMapping.json";

    public static final int BACK_LAYER = -1;
    public static final int MIDDLE_LAYER = 0;
    public static final int FRONT_LAYER = 1;
    
	public static final String CONFIG_BASE_FLOOR_LOBBY = "lobby";
    public static final String CONFIG_BASE_FLOOR_ROOF = "roof";
    public static final String CONFIG_BASE_FLOOR_BASEMENT = "basement";
    
	/**
	 * Assigned on the first instance() call, which also runs loadConfig, so later calls return the
	 * already loaded object.
	 */
	public static FloorViewConfig mInstance = null;

	/**
	 * Layout name to Layout, bound from the "layouts" object; stays null if that key is absent.
	 */
	private Map<String, Layout> mLayoutConfig;
    /**
     * Bound from the "images" object; its keys are what getSharedImageKey returns.
     */
    private Map<String, Image> mImageConfig;
    /**
     * Logical image name to asset path, read from the image mapping file.
     */
    private Map<String, String> mImageMappingConfig;
    /**
     * Business subtype id to color, filled in postReadingConfig from ResourceLocator constants
     * rather than from JSON.
     */
    private Map<String, org.andengine.util.color.Color> mFloorColorConfig;
    /**
     * One entry per top-level key other than layouts, images and sheets.
     */
    private Map<String, FloorVisual> mFloorVisualConfig;
    
    /**
     * Jackson binds each entry of the "images" object onto these public fields by name; color is
     * an RGB triple.
     */
    public static final class Image {
    	public String url;
    	public String sharedImage;
    	public String sharedLayout;
    	public Layout layout;
    	public int independent;
    	public Color color;
    	
    	public static final class Color {
    		public int r;
    		public int g;
    		public int b;
    	}
    }
    
    public static final class FloorVisual {
    	public List<SheetID> sheets;
    	public List<Image> images;
    }

    public static final class SheetID{
    	public String id;
    }
    
    public static final class Sheet{  
    	public String url;
		public String plist;
		public String layer;
		public String postfix;
		public String batchNode;  
    }
    
    /**
     * Jackson needs the no-argument constructor to create instances before setting the public
     * fields.
     */
    public static final class Layout {
    	public String layer;
    	public int offsetx;
    	public int offsety;

    	public Layout() {
    		
    	}
    	
    	public Layout(int offsetxValue, int offsetyValue, String layerValue) {
    		this.offsetx = offsetxValue;
    		this.offsety = offsetyValue;
    		this.layer = layerValue;
    	}
    }

	public static FloorViewConfig instance(){
		if(mInstance == null) {
			mInstance = new FloorViewConfig();
			mInstance.loadConfig();
		}
		
		return mInstance;
	}
	
	private void loadConfig() {
		try {
			ConfigMapper.startTracking(FLOOR_VIEW_CONFIG_FILE);
			ObjectMapper mapper = ConfigMapper.getSmileMapper();
			InputStream input = DreamheightsApplication.getContext().getAssets().open(ConfigMapper.mapDataPath(mapper, FLOOR_VIEW_CONFIG_FILE));
	        
			// The whole document is read first as a map of untyped nodes, so each section can then
			// be bound to its own type.
			Map<String, JsonNode> rawTree = mapper.readValue(input, new TypeReference<Map<String, JsonNode>>(){});
			
			// Created before the loop so each floor entry found can be stored as it is read.
			mFloorVisualConfig = new HashMap<String, FloorVisual>();
			for(Map.Entry<String, JsonNode> entity: rawTree.entrySet()) {
				String key = entity.getKey();
				JsonNode value = entity.getValue();
				
				if(key.equals(CONFIG_KEY_LAYOUT)) {
					mLayoutConfig = mapper.readValue(value, new TypeReference<Map<String, Layout>>(){});
				} else if(key.equals(CONFIG_KEY_IMAGE)) {
					mImageConfig = mapper.readValue(value, new TypeReference<Map<String, Image>>(){});
				} else if(key.equals(CONFIG_KEY_SHEET)) {
					// Sheet definitions are not loaded into this object.
					continue;
				} else {
					FloorVisual floorVisualConfig = mapper.readValue(value, FloorVisual.class);
					mFloorVisualConfig.put(key, floorVisualConfig);
				}
			}
			
			input.close();
			ConfigMapper.stopTracking(FLOOR_VIEW_CONFIG_FILE);
			
			ConfigMapper.startTracking(IMAGE_MAPPING_CONFIG_FILE);
			// Read all image mapping data
			input = DreamheightsApplication.getContext().getAssets().open(ConfigMapper.mapDataPath(mapper, IMAGE_MAPPING_CONFIG_FILE));
			
			mImageMappingConfig = mapper.readValue(input, new TypeReference<Map<String, String>>(){});

	        input.close();
	        
	        ConfigMapper.stopTracking(IMAGE_MAPPING_CONFIG_FILE);
  
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		postReadingConfig();
	}
    
	private void postReadingConfig() {
        mFloorColorConfig = new HashMap<String, org.andengine.util.color.Color>();
        mFloorColorConfig.put("craft", ResourceLocator.CraftColor);
        mFloorColorConfig.put("retail", ResourceLocator.RetailColor);
        mFloorColorConfig.put("service", ResourceLocator.ServiceColor);
        mFloorColorConfig.put("food", ResourceLocator.FoodColor);
        mFloorColorConfig.put("entertainment", ResourceLocator.EntertainmentColor);
	}
	    
	public FloorViewConfig.FloorVisual getFloorVisualById(String id) {
		FloorVisual floorVisual = mFloorVisualConfig.get(id);
		if(floorVisual != null && floorVisual.sheets != null && floorVisual.sheets.size() <= 0) {
			
		}
		
		return floorVisual;
	}
	
	public Layout getLayoutConfig(String name) {
		return mLayoutConfig.get(name);
	}
	
	public FloorViewConfig.Image getImageConfig(String url) {
		return mImageConfig.get(url);
	}
	
	/**
	 * Returns the map's live key view, not a copy.
	 */
	public Set<String> getSharedImageKey() {
		return mImageConfig.keySet();
	}
	
	/**
	 * Get image path given an image's logic name.
	 * @param imageName The image's logic name.
	 * @return The image's path.
	 */
	public String getImagePathByName(String imageName) {
		return mImageMappingConfig.get(imageName);
	}
	
	/**
	 * Looks the floor id up in the "Floors" localization table.
	 */
	public String getFloorName(String floorId) {
		LocalizationManager locManager = LocalizationManager.getInstance();
		return locManager.translate("Floors", floorId);
	}
	
	public org.andengine.util.color.Color getFloorColorBySubType(String type) {
		return mFloorColorConfig.get(type);
	}
	
	/**
	 * Maps a business subtype to a localized label; isBigLetter picks the key without the "Small"
	 * suffix. For example, ("food", false) looks up "DetailFoodSmall" in "Menu". An id outside the
	 * five subtypes returns null, and a null typeId throws.
	 */
	public String getBusinessFloorTypeName(String typeId, boolean isBigLetter) {
		LocalizationManager locManager = LocalizationManager.getInstance();
		
		if(typeId.equals("craft")) {
			return locManager.translate("Menu", isBigLetter?"DetailCraft":"DetailCraftSmall");
		} else if(typeId.equals("retail")) {
			return locManager.translate("Menu", isBigLetter?"DetailRetail":"DetailRetailSmall");
		} else if(typeId.equals("service")) {
			return locManager.translate("Menu", isBigLetter?"DetailService":"DetailServiceSmall");
		} else if(typeId.equals("food")) {
			return locManager.translate("Menu", isBigLetter?"DetailFood":"DetailFoodSmall");
		} else if(typeId.equals("entertainment")) {
			return locManager.translate("Menu", isBigLetter?"DetailEntertainment":"DetailEntertainmentSmall");
		}
		
		return null;
	}
}
