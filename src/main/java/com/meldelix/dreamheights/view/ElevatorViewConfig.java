/*
 * Lazily loads, once, a map from elevator level strings to visuals, read from an asset through
 * ConfigMapper's Smile mapper, and answers image lookups from it.
 */
package com.meldelix.dreamheights.view;

import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.model.ConfigMapper;

import java.io.InputStream;
import java.util.Map;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class ElevatorViewConfig {
    public static final class ElevatorVisual {
        public String image;
    }

    public static ElevatorViewConfig instance() {
        if (mInstance == null) {
            mInstance = new ElevatorViewConfig();
            // The instance is stored before loading, so a failed load is not retried and the map
            // stays null.
            mInstance.loadConfigData();
        }
        return mInstance;
    }

    public String getElevatorImage(String elevatorLevel) {
        // The level must be a key in the loaded map. A missing key, or a failed load, makes this
        // line throw NullPointerException.
        return mElevatorVisualConfig.get(elevatorLevel).image;
    }

    private void loadConfigData() {
        try {
            ConfigMapper.startTracking(ELEVATOR_VIEW_CONFIG_FILE);
            ObjectMapper mapper = ConfigMapper.getSmileMapper();
            // Unknown JSON fields are ignored, so each entry only needs image.
            mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            InputStream is = DreamheightsApplication.getContext().getAssets()
                .open(ConfigMapper.mapDataPath(mapper, ELEVATOR_VIEW_CONFIG_FILE));

            mElevatorVisualConfig =
                mapper.readValue(is, new TypeReference<Map<String, ElevatorVisual>>() {
                });
            is.close();
            ConfigMapper.stopTracking(ELEVATOR_VIEW_CONFIG_FILE);
        } catch (Exception e) {
            // Errors are only printed; they never reach the caller of instance().
            e.printStackTrace();
        }
    }

    private static ElevatorViewConfig mInstance = null;
    private Map<String, ElevatorVisual> mElevatorVisualConfig;

    private static final String ELEVATOR_VIEW_CONFIG_FILE = "config/view/elevatorViewConfig.json";
}
