/*
 * Keeps a lazily created singleton map from elevator id to ElevatorInfo, read from a JSON asset by
 * loadConfigData. Each getter looks up the id and reads one field, so loadConfigData must have
 * succeeded first. An unknown id, or a map still null after a failed load, throws
 * NullPointerException.
 */
package com.meldelix.dreamheights.model;

import com.meldelix.dreamheights.DreamheightsApplication;

import java.io.InputStream;
import java.util.Map;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class ElevatorConfig {

  private static final String ELEVATOR_CONFIG_FILE = "config/model/elevatorConfig.json";

  private static ElevatorConfig mInstance = null;

  private Map<String, ElevatorInfo> mElevatorConfig;

  /**
   * Creates the instance on first call; there is no locking, so the check and the assignment are
   * not atomic across threads.
   */
  public static ElevatorConfig instance() {
	if (mInstance == null) {
	  mInstance = new ElevatorConfig();
	}

	return mInstance;
  }


  /**
   * Wraps the read in ConfigMapper tracking for this file and opens the path that mapDataPath
   * returns for the Smile mapper. Unknown JSON properties are ignored. Each call reparses and
   * replaces the map, and an exception is only printed, so the previous map, or null, stays in
   * place.
   */
  public void loadConfigData() {
	try {
	  ConfigMapper.startTracking(ELEVATOR_CONFIG_FILE);
	  ObjectMapper mapper = ConfigMapper.getSmileMapper();
	  InputStream is = DreamheightsApplication.getContext()
			  .getAssets().open(ConfigMapper.mapDataPath(mapper, ELEVATOR_CONFIG_FILE));

	  mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	  mElevatorConfig = mapper.readValue(is, new TypeReference<Map<String, ElevatorInfo>>() {});

	  ConfigMapper.stopTracking(ELEVATOR_CONFIG_FILE);
	} catch (Exception e) {
	  e.printStackTrace();
	}
  }


  public float getSpeedById(String id) {
	return mElevatorConfig.get(id).speed;
  }


  public String getElevatorName(String id) {
	return mElevatorConfig.get(id).title;
  }

  public String getElevatorDescription(String id) {
    return mElevatorConfig.get(id).description;
  }


  /**
   * Returns the id of the next elevator level, which can be passed back into these getters.
   */
  public String getNextElevatorID(String elevatorID) {
	return mElevatorConfig.get(elevatorID).nextLevelElevator;
  }


  public int getUpgradeCost(String id) {
	return mElevatorConfig.get(id).upgradeCost;
  }


  private static final class ElevatorInfo {
    public String title;
	public float speed;
    public String description;
	public String nextLevelElevator;
	public int upgradeCost;
  }


}
