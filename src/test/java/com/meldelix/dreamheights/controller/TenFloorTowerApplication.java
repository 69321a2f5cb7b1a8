/*
 * Only names the resource: SavedTowerApplication writes it and its hash before the game starts, so
 * every test using this application begins from the same ten-floor state.
 */
package com.meldelix.dreamheights.controller;

/**
 * The game's application on a device where an earlier run saved a ten-floor tower (ten-floor-tower.json):
 * residents on floors 2 and 4; two business floors, the bakery (3: two staff, one good stocked, one
 * restocking) and the workshop (5: one staff, one good to stock, two locked); apartments up to floor 9
 * and a skybridge at 10; no FTUE left, the rate dialog already shown.
 */
public class TenFloorTowerApplication extends SavedTowerApplication {
	@Override
	protected String towerResource() {
		return "ten-floor-tower.json";
	}
}
