package com.meldelix.mobile.experiment;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Holds a map from experiment name to variant number, filled in by subclasses.
 */
public class ZMExperimentManager {
	
	protected HashMap<String,Integer> _experiments;
	
	public ZMExperimentManager() {
		_experiments = new HashMap<String, Integer>();
	}
	
	public void initializeExperiments(JSONObject experiments) {
		// i am not in the business of inferencing the structure of the experiment
		// state data. subclasses should implement this function to initialize the 
		// experiment:variant hashmap.
	}
	
	/**
	 * Unknown experiments report variant zero, so zero must not be used as a real variant.
	 */
	public int getExperimentVariant(String experiment) {
		// return zero, no variant
		Integer val =  _experiments.get(experiment);
		if (val != null) {
			return val.intValue();
		}
		return 0;
	}
	

}
