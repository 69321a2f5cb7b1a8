/*
 * Declares integer constants that name entries 0 to 31 of a texture list, one value per name with
 * no gaps or repeats, so the 32 values can index an array or list of exactly that size. Interface
 * fields are implicitly public static final, and these compile-time constants are copied into the
 * code that reads them, so changing a value means recompiling every user.
 */
package com.meldelix.dreamheights.texture;

/**
 * BUS 01 texture list.
 */
public interface business_1 {

    /**
     * Numbering starts at zero, matching the first element of a zero-based array.
     */
    int ENTERTAINMENT_BAR_BUSINESS_SPRITE_SHEET_1_ID = 0;

    int ENTERTAINMENT_WALL_RIGHT_BUSINESS_SPRITE_SHEET_1_ID = 1;

    int PROPS_CON_PETTING_ZOO_LITTLE_LAMP_N_001_ID = 2;

    int PROPS_CON_PETTING_ZOO_PANDA_N_001_ID = 3;

    int PROPS_CON_PETTING_ZOO_PETTINGHOUSE_N_001_ID = 4;

    int PROPS_CON_PETTING_ZOO_SIGN_N_001_ID = 5;

    int PROPS_CON_PETTING_ZOO_ZOOSMALLDONKEY_N_001_ID = 6;

    int PROPS_CON_AQUARIUM_GIANT_FISH_TANK_HALF_OF_THE_ROOM_N_001_ID = 7;

    int PROPS_CON_AQUARIUM_SMALL_FISH_TANK_WITH_BASEMENT01_N_001_ID = 8;

    int PROPS_CON_AQUARIUM_SMALL_FISH_TANK_WITH_BASEMENT02_N_001_ID = 9;

    int PROPS_CON_ARCADE_N_001_ID = 10;

    int PROPS_CON_ARCADE_N_002_ID = 11;

    int PROPS_CON_ARCADE_N_003_ID = 12;

    int PROPS_CON_BOWLING_BALL_RETURN_MACHINE_N_001_ID = 13;

    int PROPS_CON_BOWLING_LANES_N_001_ID = 14;

    int PROPS_CON_BOWLING_LCD_SCREEN_N_001_ID = 15;

    int PROPS_CON_CASINO_GAMBLING_TABLE_N_001_ID = 16;

    int PROPS_CON_CASINO_LIGHT_N_001_ID = 17;

    int PROPS_CON_CASINO_SLOT_N_001_ID = 18;

    int PROPS_CON_SWIMMMING_POOL_BACKGROUND_N_001_ID = 19;

    int PROPS_CON_SWIMMMING_POOL_POOL_N_001_ID = 20;

    int PROPS_CON_SWIMMMING_POOL_STOOL_N_001_ID = 21;

    int PROPS_CON_SWIMMMING_POOL_TREE_N_001_ID = 22;

    int PROPS_CON_THEATER_STAGE_N_001_ID = 23;

    int PROPS_MOR_MUSEUM_DINOSAURBONE_BASE_N_001_ID = 24;

    int PROPS_MOR_MUSEUM_TICKET_OFFICE_N_001_ID = 25;

    int PROPS_MOR_PLAY_GROUND_CLIMBING_STRUCTURE_N_001_ID = 26;

    int PROPS_MOR_PLAY_GROUND_SANDBOX_N_001_ID = 27;

    int PROPS_TIKI_BARMAIN_N_ID = 28;

    int PROPS_TIKI_SCULPTURE_N_ID = 29;

    int PROPS_TIKI_TABLESET_N_ID = 30;

    /**
     * This is the highest value, 31, so a new entry would take 32 and any table indexed by these
     * constants would need one more slot.
     */
    int SHAFT_FRONT_BUSINESS_SPRITE_SHEET_1_ID = 31;
}
