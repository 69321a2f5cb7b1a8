/*
 * Loads once, from a config asset, a map from tutorial message keys to the circle and bubble
 * settings to show, and hands out entries by key. The keys are the string constants at the end of
 * the class, and each lookup stamps the key onto the entry it returns. Entries are the map's own
 * values, so changes made by a caller persist for later lookups.
 */
package com.meldelix.dreamheights.view;

import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.model.ConfigMapper;

import java.io.InputStream;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class FtueConfig {
    /**
     * Common placement data: a type string plus integer offsets. It is used directly for the
     * circle and extended for the bubble.
     */
    public static class BaseConfig {
        public String type;
        public int xOffset;
        public int yOffset;
    }

    public static class BubbleConfig extends BaseConfig {
        public String arrow;
        public boolean freezeScreen;
        public boolean passTouch;

        /**
         * Jackson builds entries with this constructor and then sets only the fields present in
         * the JSON. So passTouch stays true unless the JSON says otherwise, while freezeScreen
         * defaults to false and arrow to null.
         */
        public BubbleConfig() {
            passTouch = true;
        }

        /**
         * Jackson treats this public setter as a "text" property, so the bubble text can come from
         * the JSON even though mText is private.
         */
        public void setText(String text) {
            mText = text;
        }

        public String getText() {
            return mText;
        }

        private String mText;
    }

    public static class FtueMessageConfig {
        public BaseConfig circle;
        public BubbleConfig bubble;

        /**
         * Any key given in the JSON entry is replaced, because getMessageConfigByKey sets the map
         * key on each lookup.
         */
        public void setKey(String key) {
            mKey = key;
        }

        public String getKey() {
            return mKey;
        }

        private String mKey;
    }

    public static FtueConfig instance() {
        if (mInstance == null) {
            mInstance = new FtueConfig();
            mInstance.loadConfig();
        }
        return mInstance;
    }

    public FtueMessageConfig getMessageConfigByKey(String key) {
        // Returns null for a key absent from the file. Throws NullPointerException if loading
        // failed, since the map is then null.
        FtueMessageConfig config = mMessageConfigs.get(key);
        if (config != null) {
            config.setKey(key);
        }
        return config;
    }

    private void loadConfig() {
        try {
            ConfigMapper.startTracking(CONFIG_FILE_NAME);
            ObjectMapper mapper = ConfigMapper.getSmileMapper();
            InputStream is = DreamheightsApplication.getContext().getAssets()
                .open(ConfigMapper.mapDataPath(mapper, CONFIG_FILE_NAME));

            // On any exception the error is printed and mMessageConfigs stays null. Because
            // instance() stored the object first, loading is not retried.
            mMessageConfigs =
                mapper.readValue(is, new TypeReference<Map<String, FtueMessageConfig>>() {
                });
            ConfigMapper.stopTracking(CONFIG_FILE_NAME);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static FtueConfig mInstance = null;
    private Map<String, FtueMessageConfig> mMessageConfigs;

    /**
     * Each constant is only a lookup key; its string value, not its name, must match a key in the
     * config file.
     */
    public static final String FTUE_SHOW_TODO_ICONS = "FtueShowTodoIcons";
    public static final String FTUE_SHOW_LOCKED_GOODS = "FtueShowLockedGoods";
    public static final String FTUE_SHOW_NEW_GOODS = "FtueShowNewGoods";
    public static final String FTUE_SHOW_IN_STOCK = "FtueShowInStock";
    public static final String FTUE_SHOW_CHOOSING_STORE = "FtueShowChoosingStore";
    public static final String FTUE_SHOW_FIRST_BUILD = "FtueShowFirstBuild";
    public static final String FTUE_SHOW_OPENING_STORE = "FtueShowOpeningStore";
    public static final String FTUE_SHOW_BUILDING_NEW_STORE = "FtueShowBuildNewStore";

    public static final String FTUE_SHOW_CONSTRUCITON_DONE = "FtueShowConstructionDone";
    public static final String FTUE_SHOW_GOODS_READY = "FtueShowGoodsReady";
    public static final String FTUE_SHOW_GOODS_SELLING = "FtueShowGoodsSelling";
    public static final String FTUE_SHOW_FIRST_VISITOR = "FtueShowFirstVisitor";
    public static final String FTUE_SHOW_SHOPPING_VIEW = "FtueShowShoppingView";
    public static final String FTUE_SHOW_STORE_HARVEST = "FtueShowStoreHarvest";

    public static final String FTUE_SHOW_CLICK_HIRE_STAFF_BUTTON = "FtueShowClickHireStaffBtn";
    public static final String FTUE_SHOW_HIRE_STAFF = "FtueShowHireStaff";
    public static final String FTUE_SHOW_NO_HEARTS = "FtueShowNoHearts";
    public static final String FTUE_SHOW_NEW_RESIDENT = "FtueShowNewResident";

    public static final String FTUE_SHOW_APARTMENT_FULL = "FtueShowApartmentFull";
    public static final String FTUE_SHOW_ELEVATOR_UPGRADE = "FtueShowElevatorUpgrade";
    
    public static final String FTUE_SHOW_NEED_STOCK = "FtueShowNeedStock";

    public static final String FTUE_SHOW_CLICK_RESTOCK_BUTTON = "FtueShowClickRestockBtn";
    public static final String FTUE_SHOW_RESTOCK_INSTANT = "FtueShowStockInstant";

    public static final String FTUE_SHOW_CONFIRM_RESTOCK_INSTANT = "FtueShowConfirmStockInstant";
    public static final String FTUE_SHOW_FIRING = "FtueShowFiring";

    /**
     * Lookups use this value, FtueShowSendToStore, which differs from the constant's name. The
     * restock-instant and skybridge constants likewise carry values that differ from their names.
     */
    public static final String FTUE_SHOW_RIDER_ARRIVED = "FtueShowSendToStore";
    public static final String FTUE_SHOW_CONFIRM_BUILD = "FtueShowConfirmBuild";

    public static final String FTUE_SHOW_STORE_UNDER_CONSTRUCTION = 
        "FtueShowStoreUnderConstruction";
    public static final String FTUE_SHOW_HURRY_BUILD = "FtueShowHurryBuild";
    public static final String FTUE_SHOW_CONFIRM_HURRY_BUILD = "FtueShowConfirmHurryBuild";
    public static final String FTUE_SHOW_BUILD_SKYBRIDGE = "FtueShowCanBuildSB";
    public static final String FTUE_SHOW_EVICT = "FtueShowEvict";
    public static final String FTUE_SHOW_GOODS_DELIVERED = "FtueShowGoodsDelivered";
    public static final String FTUE_SHOW_RIDER = "FtueShowRider";

    private static final String CONFIG_FILE_NAME = "config/model/FtueConfig.json";
}
