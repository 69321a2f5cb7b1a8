/*
 * Gives 40 names fixed int values that cover 0 through 39 with no gap and no repeat. The names are
 * sorted, but their values are grouped in a different order. For example, DONUT_SHOP takes 2 and 3
 * and STEAKHOUSE takes 6 to 10, even though DAIRY and DINER, which hold 11 to 18, are declared
 * before them. The constants are inlined into callers at compile time, so a change needs callers
 * to be recompiled.
 */
package com.meldelix.dreamheights.texture;

public interface business_5 {
  
    /* Texture names */
    public static final int FOOD_BAR_BUSINESS_SPRITE_SHEET_5_ID = 0;
    public static final int FOOD_WALL_RIGHT_BUSINESS_SPRITE_SHEET_5_ID = 1;
    /**
     * DAIRY begins at 11 because the FOOD, DONUT_SHOP, LUAU and STEAKHOUSE entries together take 0
     * through 10.
     */
    public static final int PROPS_CON_DAIRY_N_001_ID = 11;
    public static final int PROPS_CON_DAIRY_N_002_ID = 12;
    public static final int PROPS_CON_DAIRY_N_003_ID = 13;
    public static final int PROPS_CON_DINER_DESK_N_001_ID = 14;
    public static final int PROPS_CON_DINER_DESK_N_002_ID = 15;
    public static final int PROPS_CON_DINER_DESK_N_003_ID = 16;
    public static final int PROPS_CON_DINER_DESK_N_004_ID = 17;
    public static final int PROPS_CON_DINER_SIGN_N_005_ID = 18;
    /**
     * This is 2, directly after the two FOOD entries at 0 and 1, although it is declared after
     * DINER's 18.
     */
    public static final int PROPS_CON_DONUT_SHOP_ICEBOX_N_001_ID = 2;
    public static final int PROPS_CON_DONUT_SHOP_N_001_ID = 3;
    public static final int PROPS_CON_LUAU_DRIED_GRASS_N_001_ID = 4;
    public static final int PROPS_CON_LUAU_PIG_ON_A_SPIT_N_001_ID = 5;
    /**
     * ORCHARD continues at 19, one past the DINER_SIGN value of 18, and the run then rises by one
     * per line through the TACO and YOGURT entries.
     */
    public static final int PROPS_CON_ORCHARD_CRAWL_ID = 19;
    public static final int PROPS_CON_ORCHARD_FRUIT_BASKET_ID = 20;
    public static final int PROPS_CON_ORCHARD_FRUIT_TREES_ID = 21;
    public static final int PROPS_CON_PASTA_PLACE_CHECKERED_TABLECLOTH_ID = 22;
    public static final int PROPS_CON_PASTA_PLACE_GRAPEVINE_001_ID = 23;
    public static final int PROPS_CON_PASTA_PLACE_GRAPEVINE_002_ID = 24;
    public static final int PROPS_CON_SEAFOOD_N_001_ID = 25;
    public static final int PROPS_CON_SEAFOOD_N_002_ID = 26;
    public static final int PROPS_CON_SEAFOOD_N_003_ID = 27;
    /**
     * STEAKHOUSE takes 6 to 10, which fills the span between LUAU's 5 and DAIRY's 11.
     */
    public static final int PROPS_CON_STEAKHOUSE_BANNER_N_001_ID = 6;
    public static final int PROPS_CON_STEAKHOUSE_CHECKOUT_N_001_ID = 7;
    public static final int PROPS_CON_STEAKHOUSE_LUXURY_DECO_N_001_ID = 8;
    public static final int PROPS_CON_STEAKHOUSE_STEAKSIGN_N_001_ID = 9;
    public static final int PROPS_CON_STEAKHOUSE_WINDOWS_N_001_ID = 10;
    public static final int PROPS_CON_TACO_CUPS_C_001_ID = 28;
    public static final int PROPS_CON_TACO_LIGHT_N_001_ID = 29;
    public static final int PROPS_CON_TACO_SHACK_DISPLAY_C_002_ID = 30;
    public static final int PROPS_CON_TACO_SHACK_DISPLAY_C_003_ID = 31;
    public static final int PROPS_CON_TACO_SHACK_SIGN_C_004_ID = 32;
    public static final int PROPS_CON_TACO_SHACK_SIGN_C_005_ID = 33;
    public static final int PROPS_CON_TACO_SHACK_SOMBRERO_C_001_ID = 34;
    public static final int PROPS_CON_TACO_TABLES_C_001_ID = 35;
    public static final int PROPS_CON_YOGURT_DISPENSER_C_003_ID = 36;
    public static final int PROPS_CON_YOGURT_DISPLAY_C_002_ID = 37;
    public static final int PROPS_CON_YOGURT_SIGN_C_001_ID = 38;
    /**
     * This is the highest value, 39, which makes 40 names, so an array indexed by these constants
     * needs at least 40 slots.
     */
    public static final int SHAFT_FRONT_BUSINESS_SPRITE_SHEET_5_ID = 39;

}
