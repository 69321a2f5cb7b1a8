/*
 * Starts the process-wide game controller and loads the tower model before any activity runs.
 * Other classes reach it and the application context through static getters.
 */
package com.meldelix.dreamheights;

import android.app.Application;
import android.content.Context;

import com.meldelix.dreamheights.controller.DreamheightsController;
import com.meldelix.dreamheights.model.GameSavingThread;

public class DreamheightsApplication extends Application{
	private static Context sContext;
	private static DreamheightsController sController;
	
	public void onCreate(){
		super.onCreate();
		sContext = getApplicationContext();
		
		sController = new DreamheightsController();

		// The model is loaded here, so the activity can read the player data during its loading
		// callbacks.
		sController.loadTowerModel();

		//make sure the game saving thread is created
		GameSavingThread.getInstance();
	}
	
	public static Context getContext(){
		return sContext;
	}
	
	public static DreamheightsController getController(){
		return sController;
	}

}
