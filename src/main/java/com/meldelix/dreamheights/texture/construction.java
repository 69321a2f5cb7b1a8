/*
 * Gives 44 texture names the int IDs 0 through 43. Each ID is used once, with no gaps, and the
 * values rise in the order the names are declared.
 */
package com.meldelix.dreamheights.texture;

/**
 * The interface holds only constants. Callers either qualify a name as construction.X or implement
 * the interface to use it bare. These are compile-time constants, so their values are copied into
 * the calling classes when those classes compile, and any renumbering needs them rebuilt.
 */
public interface construction {

	//Texture ID's
	public static final int CLOCK_ID = 0;
	public static final int CONSTRUCTION_APARTMENT_BG_ID = 1;
	public static final int CONSTRUCTION_BG_ID = 2;
	public static final int CONSTRUCTION_COIN_HD_ID = 3;
	public static final int CONSTRUCTION_CONFIRM_CANCEL_GREY_ID = 4;
	public static final int CONSTRUCTION_CONFIRM_OK_BLUE_ID = 5;
	public static final int CONSTRUCTION_CONFIRM_OK_YELLOW_ID = 6;
	public static final int CONSTRUCTION_CRAFT_BG_ID = 7;
	public static final int CONSTRUCTION_ENTERTAINMENT_BG_ID = 8;
	public static final int CONSTRUCTION_FOOD_BG_ID = 9;
	public static final int CONSTRUCTION_FRONTEND_BG_ID = 10;
	public static final int CONSTRUCTION_RETAIL_BG_ID = 11;
	public static final int CONSTRUCTION_SERVICE_BG_ID = 12;
	public static final int CONSTRUCTION_SKYBRIDGE_BG_ID = 13;
	public static final int CONSTRUCTION_SKYBRIDGE_DISABLED_BG_ID = 14;
	public static final int CONSTRUCTION_WAITING_OPEN_ID = 15;
	public static final int GREY_TITLE_ID = 16;
	/**
	 * KAIYEDONGHUA0001 to 0027 run consecutively from 17 to 43, so frame n is KAIYEDONGHUA0001_ID
	 * + n - 1. For frame 10 that gives 17 + 9 = 26, which is KAIYEDONGHUA0010_ID.
	 */
	public static final int KAIYEDONGHUA0001_ID = 17;
	public static final int KAIYEDONGHUA0002_ID = 18;
	public static final int KAIYEDONGHUA0003_ID = 19;
	public static final int KAIYEDONGHUA0004_ID = 20;
	public static final int KAIYEDONGHUA0005_ID = 21;
	public static final int KAIYEDONGHUA0006_ID = 22;
	public static final int KAIYEDONGHUA0007_ID = 23;
	public static final int KAIYEDONGHUA0008_ID = 24;
	public static final int KAIYEDONGHUA0009_ID = 25;
	public static final int KAIYEDONGHUA0010_ID = 26;
	public static final int KAIYEDONGHUA0011_ID = 27;
	public static final int KAIYEDONGHUA0012_ID = 28;
	public static final int KAIYEDONGHUA0013_ID = 29;
	public static final int KAIYEDONGHUA0014_ID = 30;
	public static final int KAIYEDONGHUA0015_ID = 31;
	public static final int KAIYEDONGHUA0016_ID = 32;
	public static final int KAIYEDONGHUA0017_ID = 33;
	public static final int KAIYEDONGHUA0018_ID = 34;
	public static final int KAIYEDONGHUA0019_ID = 35;
	public static final int KAIYEDONGHUA0020_ID = 36;
	public static final int KAIYEDONGHUA0021_ID = 37;
	public static final int KAIYEDONGHUA0022_ID = 38;
	public static final int KAIYEDONGHUA0023_ID = 39;
	public static final int KAIYEDONGHUA0024_ID = 40;
	public static final int KAIYEDONGHUA0025_ID = 41;
	public static final int KAIYEDONGHUA0026_ID = 42;
	/**
	 * This is the highest ID in the set. Inserting any entry before the KAIYEDONGHUA run would
	 * shift every frame ID.
	 */
	public static final int KAIYEDONGHUA0027_ID = 43;
}
