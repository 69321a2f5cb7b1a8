/*
 * Mirrors business_2 name for name and value for value, numbering 51 entries from 0 to 50, so one
 * index selects matching entries in either list. Its values overlap those of business_1_hd, so an
 * index has meaning only alongside the list it belongs to. The fields are public static final
 * compile-time constants inlined into the classes that read them, so a change here must be
 * repeated in business_2 and followed by rebuilding their users.
 */
package com.meldelix.dreamheights.texture;

/**
 * BUS 02 texture list.
 */
public interface business_2_hd {

    int PROPS_CON_CARPODIUM_N_001_ID = 0;

    int PROPS_CON_CARPODIUM_N_002_ID = 1;

    int PROPS_CON_CARPODIUM_N_003_ID = 2;

    int PROPS_CON_ELECTRONICS_DISPLAY_N_001_ID = 3;

    int PROPS_CON_ELECTRONICS_LAPTOP_N_001_ID = 4;

    int PROPS_CON_ELECTRONICS_LAPTOP_N_002_ID = 5;

    int PROPS_CON_ELECTRONICS_LAPTOP_N_003_ID = 6;

    int PROPS_CON_ELECTRONICS_PLASMA_TV_N_001_ID = 7;

    int PROPS_CON_ELECTRONICS_PLASMA_TV_N_002_ID = 8;

    int PROPS_CON_ELECTRONICS_PLASMA_TV_N_003_ID = 9;

    int PROPS_CON_ELECTRONICS_TIP_N_001_ID = 10;

    int PROPS_CON_FURNITURE_STORE_CABINET_N_001_ID = 11;

    int PROPS_CON_FURNITURE_STORE_CABINET_N_002_ID = 12;

    int PROPS_CON_FURNITURE_STORE_CHAIRS_N_001_ID = 13;

    /**
     * SIDETABLE_C_002 takes 14, ahead of SIDETABLE_N_001 at 15, so the digits in a name do not
     * predict its value.
     */
    int PROPS_CON_FURNITURE_STORE_SIDETABLE_C_002_ID = 14;

    int PROPS_CON_FURNITURE_STORE_SIDETABLE_N_001_ID = 15;

    int PROPS_CON_FURNITURE_STORE_SOFA_C_001_ID = 16;

    int PROPS_CON_CLOTHINGSTORE_C_001_ID = 17;

    int PROPS_CON_CLOTHINGSTORE_C_002_ID = 18;

    int PROPS_CON_CLOTHINGSTORE_C_003_ID = 19;

    int PROPS_CON_CLOTHINGSTORE_C_004_ID = 20;

    int PROPS_CON_COSMETICS_DESK_N_001_ID = 21;

    int PROPS_CON_COSMETICS_DISPLAY_N_002_ID = 22;

    int PROPS_CON_COSMETICS_DISPLAY_N_003_ID = 23;

    int PROPS_CON_FLORIST_CABINET_C_001_ID = 24;

    int PROPS_CON_FLORIST_DISPLAY_C_004_ID = 25;

    int PROPS_CON_FLORIST_DISPLAY_C_005_ID = 26;

    int PROPS_CON_FLORIST_FLOWERS_DISPLAY_C_002_ID = 27;

    int PROPS_CON_FLORIST_VASE_CABINET_C_003_ID = 28;

    int PROPS_CON_PET_STORE_C_001_ID = 29;

    int PROPS_CON_PET_STORE_C_002_ID = 30;

    int PROPS_CON_PET_STORE_C_003_ID = 31;

    int PROPS_CON_PET_STORE_C_004_ID = 32;

    int PROPS_CON_SPORTING_GOODS_N_001_ID = 33;

    int PROPS_CON_SPORTING_GOODS_N_002_ID = 34;

    int PROPS_CON_SPORTING_GOODS_N_003_ID = 35;

    int PROPS_CON_SPORTING_GOODS_N_004_ID = 36;

    int PROPS_CON_SPORTING_GOODS_N_005_ID = 37;

    int PROPS_CON_SURF_SHOP_SURFBOARDS_C_001_ID = 38;

    int PROPS_CON_SURF_SHOP_DISPLAY_C_003_ID = 39;

    int PROPS_CON_SURF_SHOP_DISPLAY_C_005_ID = 40;

    int PROPS_CON_SURF_SHOP_TELEVISION_C_002_ID = 41;

    int PROPS_CON_SURF_SHOP_UMBRELLA_C_004_ID = 42;

    int PROPS_CON_VIDEORENTAL_CASETTE_N_001_ID = 43;

    int PROPS_CON_VIDEORENTAL_CASH_N_001_ID = 44;

    int PROPS_CON_VIDEORENTAL_DVD_N_001_ID = 45;

    int PROPS_CON_VIDEORENTAL_SOUNDBOX_N_001_ID = 46;

    int PROPS_CON_VIDEORENTAL_TV_N_001_ID = 47;

    /**
     * Values 48 to 50 go to the sprite sheet entries after the props, the same as in business_2.
     */
    int RETAIL_BAR_BUSINESS_SPRITE_SHEET_2_ID = 48;

    int RETAIL_WALL_RIGHT_BUSINESS_SPRITE_SHEET_2_ID = 49;

    int SHAFT_FRONT_BUSINESS_SPRITE_SHEET_2_ID = 50;
}
