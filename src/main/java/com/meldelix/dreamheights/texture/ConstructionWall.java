/*
 * Integer ids 0 to 8 for construction backgrounds and the waiting-to-open image, in the same order
 * as their names, one id for each of the nine constants.
 */
package com.meldelix.dreamheights.texture;

public interface ConstructionWall {
    public static final int CONSTRUCTION_APARTMENT_BG_ID = 0;
    public static final int CONSTRUCTION_BG_ID = 1;
    public static final int CONSTRUCTION_CRAFT_BG_ID = 2;
    public static final int CONSTRUCTION_ENTERTAINMENT_BG_ID = 3;
    public static final int CONSTRUCTION_FOOD_BG_ID = 4;
    public static final int CONSTRUCTION_FRONTEND_BG_ID = 5;
    public static final int CONSTRUCTION_RETAIL_BG_ID = 6;
    public static final int CONSTRUCTION_SERVICE_BG_ID = 7;
    public static final int CONSTRUCTION_WAITING_OPEN_ID = 8;
}
