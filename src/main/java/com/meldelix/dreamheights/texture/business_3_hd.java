/*
 * Holds the same 45 names as business_3, and each name has the same int here as it has there, from
 * 0 through 44 in declaration order with no gap and no repeat. Code that switches from one
 * interface to the other therefore reads the same numbers. The values are compile-time constants
 * that Java inlines into callers, so a change here only shows in a caller after that caller is
 * recompiled.
 */
package com.meldelix.dreamheights.texture;

/**
 * A class that implements both this and business_3 inherits every name twice, so it must qualify
 * each use, because an unqualified name would be ambiguous and fail to compile.
 */
public interface business_3_hd {
  
    /* Texture names */
    public static final int ALL_KINDS_OF_CLOCKS_001_ID = 0;
    public static final int ALL_KINDS_OF_CLOCKS_002_ID = 1;
    public static final int ALL_KINDS_OF_CLOCKS_003_ID = 2;
    public static final int ALL_KINDS_OF_CLOCKS_004_ID = 3;
    public static final int CRAFT_BAR_BUSINESS_SPRITE_SHEET_3_ID = 4;
    public static final int CRAFT_WALL_RIGHT_BUSINESS_SPRITE_SHEET_3_ID = 5;
    /**
     * As in business_3, each value is the entry's position counted from zero: this is the seventh
     * entry, so it holds 6.
     */
    public static final int PROPS_CON_AEROSPACE_LAB_ADVANCED_SCIENTIFIC_COMPER_DEVICE_N_001_ID = 6;
    public static final int PROPS_CON_AEROSPACE_LAB_SPACE_SHIP_AND_SHELFS_N_001_ID = 7;
    public static final int PROPS_CON_AEROSPACE_LAB_SPACE_SUIT_HANGING_IN_THE_WALL_N_001_ID = 8;
    public static final int PROPS_CON_GALLERY_LIGHT_N_001_ID = 9;
    public static final int PROPS_CON_GALLERY_SCULPTURE01_POT_N_001_ID = 10;
    public static final int PROPS_CON_GALLERY_SCULPTURE02_MELDELIX_LOGO_DOG_N_001_ID = 11;
    public static final int PROPS_CON_GALLERY_SCULPTURE03_POT_N_001_ID = 12;
    public static final int PROPS_CON_GARDEN_FRUIT_ID = 13;
    public static final int PROPS_CON_GARDEN_SHELF_N_ID = 14;
    public static final int PROPS_CON_GARDEN_VEGETABLE_PLOT_C_001_ID = 15;
    public static final int PROPS_CON_ICE_SCULPTOR_C_001_ID = 16;
    public static final int PROPS_CON_ICE_SCULPTOR_C_002_ID = 17;
    public static final int PROPS_CON_ICE_SCULPTOR_C_003_ID = 18;
    public static final int PROPS_CON_INVENTOR_S_LAB_C_001_ID = 19;
    public static final int PROPS_CON_INVENTOR_S_LAB_C_002_ID = 20;
    public static final int PROPS_CON_INVENTOR_S_LAB_C_003_ID = 21;
    public static final int PROPS_CON_INVENTOR_S_LAB_C_004_ID = 22;
    public static final int PROPS_CON_INVENTOR_S_LAB_C_005_ID = 23;
    public static final int PROPS_CON_INVENTOR_S_LAB_C_006_ID = 24;
    public static final int PROPS_CON_INVENTOR_S_LAB_C_007_ID = 25;
    public static final int PROPS_CON_JEWELER_DISPLAY_C_001_ID = 26;
    public static final int PROPS_CON_JEWELER_DISPLAY_C_002_ID = 27;
    public static final int PROPS_CON_JEWELER_LIGHT_C_004_ID = 28;
    public static final int PROPS_CON_JEWELER_SIGN_C_003_ID = 29;
    public static final int PROPS_CON_TOYMAKER_EXPOSITION_N_001_ID = 30;
    public static final int PROPS_CON_TOYMAKER_PLANT_N_001_ID = 31;
    public static final int PROPS_CON_TOYMAKER_TEXT_N_001_ID = 32;
    public static final int PROPS_CON_TOYMAKER_WOODENHORSE_N_001_ID = 33;
    public static final int PROPS_CON_TOYMAKER_WORKDESK_N_001_ID = 34;
    /**
     * The values stay distinct, so each name can be its own case label in a switch.
     */
    public static final int PROPS_CON_VOODOODEN_BOTTLE_N_001_ID = 35;
    public static final int PROPS_CON_VOODOODEN_DESK_N_002_ID = 36;
    public static final int PROPS_CON_VOODOODEN_PILLAR_N_003_ID = 37;
    public static final int PROPS_CON_WINERY_CABINET_ID = 38;
    public static final int PROPS_CON_WINERY_CHECKOUT_ID = 39;
    public static final int PROPS_CON_WINERY_LIGHT_N_001_ID = 40;
    public static final int PROPS_CON_WINERY_PHOTOFRAME_N_001_ID = 41;
    public static final int PROPS_CON_WINERY_PLANTS_N_001_ID = 42;
    public static final int PROPS_CON_WINERY_SOFA_ID = 43;
    /**
     * This is the highest value, 44, the same as the matching entry in business_3, so 45 slots
     * cover every name.
     */
    public static final int SHAFT_FRONT_BUSINESS_SPRITE_SHEET_3_ID = 44;

}
