/*
 * Represents an elevator by its id and gets its speed from ElevatorConfig. Every construction
 * reloads the whole config asset, and id must be set before getSpeed, which throws if the id is
 * missing from the loaded map.
 */
package com.meldelix.dreamheights.model;

public class ElevatorModel {

  // ----------------------------------------------
  // Data
  // ----------------------------------------------

  public String id;

  // ----------------------------------------------
  // Life Cycle
  // ----------------------------------------------

  public ElevatorModel() {
	// Load the elevator config data
	ElevatorConfig.instance().loadConfigData();
  }

  // ----------------------------------------------
  // Behavior
  // ----------------------------------------------

  public float getSpeed() {
	return ElevatorConfig.instance().getSpeedById(id);
  }
}
