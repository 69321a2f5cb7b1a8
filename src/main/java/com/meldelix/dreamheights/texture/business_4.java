/*
 * Gives 46 names fixed int values that cover 0 through 45 with no gap and no repeat. Unlike
 * business_3, a value here does not follow from where its name is declared. The names are sorted,
 * but the three MATCHMAKER entries hold 0 to 2 while the numbering elsewhere skips past them.
 * Because Java inlines these constants into the code that reads them, callers must be recompiled
 * to see any changed value.
 */
package com.meldelix.dreamheights.texture;

public interface business_4 {
  
    /* Texture names */
    public static final int PROPS_CON_CHAPEL_LIGHT_N_001_ID = 3;
    public static final int PROPS_CON_CHAPEL_PLATFORM_N_001_ID = 4;
    public static final int PROPS_CON_CHAPEL_WINDOW_OF_CHAPEL_N_001_ID = 5;
    public static final int PROPS_CON_DANCE_STUDIO_C_001_ID = 6;
    public static final int PROPS_CON_DANCE_STUDIO_C_002_ID = 7;
    public static final int PROPS_CON_DANCE_STUDIO_C_003_ID = 8;
    public static final int PROPS_CON_DANCE_STUDIO_C_004_ID = 9;
    public static final int PROPS_CON_HOTEL_BANNER_N_001_ID = 10;
    public static final int PROPS_CON_HOTEL_CHICK_IN_COUNTER_N_001_ID = 11;
    public static final int PROPS_CON_HOTEL_CHICK_IN_COUNTER_N_002_ID = 12;
    public static final int PROPS_CON_HOTEL_LIGHT_N_001_ID = 13;
    public static final int PROPS_CON_HOTEL_LIGHT_N_002_ID = 14;
    public static final int PROPS_CON_HOTEL_PLANTS_N_001_ID = 15;
    public static final int PROPS_CON_HOTEL_SOFA_N_001_ID = 16;
    public static final int PROPS_CON_HOTSPRING_BATHTUB_N_001_ID = 17;
    public static final int PROPS_CON_HOTSPRING_STEAM_BOX_N_001_ID = 18;
    public static final int PROPS_CON_HOTSPRING_WATERWORKS_N_001_ID = 19;
    public static final int PROPS_CON_LIBRARY_BOOKSHELF_C_001_ID = 20;
    public static final int PROPS_CON_LIBRARY_DESK_C_002_ID = 21;
    public static final int PROPS_CON_LIBRARY_DISPLAY_C_004_ID = 22;
    public static final int PROPS_CON_LIBRARY_LIGHT_C_003_ID = 23;
    /**
     * This is the lowest value, 0, although it is declared after the LIBRARY entries, which end at
     * 23.
     */
    public static final int PROPS_CON_MATCHMAKER_TABLE_N_001_ID = 0;
    public static final int PROPS_CON_MATCHMAKER_TREE_N_001_ID = 1;
    public static final int PROPS_CON_MATCHMAKER_WREATH_N_001_ID = 2;
    /**
     * The numbering picks up again at 24, one past the last LIBRARY value of 23, and from here it
     * rises by one per line to the end.
     */
    public static final int PROPS_CON_SALON_DESK_N_001_ID = 24;
    public static final int PROPS_CON_SALON_DOOR_FRAME_N_001_ID = 25;
    public static final int PROPS_CON_SALON_DOOR_FRAME_N_002_ID = 26;
    public static final int PROPS_CON_SALON_HAIR_TOOL_N_001_ID = 27;
    public static final int PROPS_CON_SALON_MIRROR_N_001_ID = 28;
    public static final int PROPS_CON_SALON_SOFA_N_001_ID = 29;
    public static final int PROPS_CON_SALON_WALL_ASS_N_001_ID = 30;
    public static final int PROPS_CON_SALON_WALL_ASS_N_002_ID = 31;
    public static final int PROPS_CON_SPA_LIGHT_N_001_ID = 32;
    public static final int PROPS_CON_SPA_MASSAGE_TABLE_N_001_ID = 33;
    public static final int PROPS_CON_SPA_PLANTS_N_001_ID = 34;
    public static final int PROPS_CON_SPA_PLANTS_N_002_ID = 35;
    public static final int PROPS_CON_SPA_SIDETABLE_N_001_ID = 36;
    public static final int PROPS_CON_SPA_WALL_DECOR_N_001_ID = 37;
    public static final int PROPS_CON_SURGEON_CURVACEOUS_MANNEQUIN_N_001_ID = 38;
    public static final int PROPS_CON_SURGEON_SURGERY_TABLE_N_001_ID = 39;
    public static final int PROPS_MOR_GYM_BARBELL_N_001_ID = 40;
    public static final int PROPS_MOR_GYM_CARDIO_N_001_ID = 41;
    public static final int PROPS_MOR_GYM_SANDBAG_N_001_ID = 42;
    public static final int SERVICE_BAR_BUSINESS_SPRITE_SHEET_4_ID = 43;
    public static final int SERVICE_WALL_RIGHT_BUSINESS_SPRITE_SHEET_4_ID = 44;
    /**
     * This is the highest value, 45, which makes 46 names, so a table indexed by these constants
     * needs at least 46 entries.
     */
    public static final int SHAFT_FRONT_BUSINESS_SPRITE_SHEET_4_ID = 45;

}
