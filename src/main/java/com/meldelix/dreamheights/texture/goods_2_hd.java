/*
 * Index constants for the goods_2_hd sprite sheet, with the same names and the same values as
 * goods_2, so an index taken from either interface selects the same slot. Ten food groups of three
 * follow the six business indicator entries at 0 to 5.
 */
package com.meldelix.dreamheights.texture;

public interface goods_2_hd {
	int BUSINESS_INDICATOR_BACKGROUND_GOODS_SPRITE_SHEET_2_ID = 0;
	int BUSINESS_INDICATOR_COINS_GOODS_GOODS_SPRITE_SHEET_2_ID = 1;
	int BUSINESS_INDICATOR_COINS_GOODS_SPRITE_SHEET_2_ID = 2;
	int BUSINESS_INDICATOR_GOODS_GOODS_SPRITE_SHEET_2_ID = 3;
	int BUSINESS_INDICATOR_REMINDER_GOODS_SPRITE_SHEET_2_ID = 4;
	int BUSINESS_INDICATOR_TIMER_GOODS_SPRITE_SHEET_2_ID = 5;
	/**
	 * As in goods_2, FOOD_10 takes 9 to 11, right after FOOD_1 at 6 to 8, not in declaration
	 * order.
	 */
	int FOOD_10_1_0_BIG_ID = 9;
	int FOOD_10_1_1_BIG_ID = 10;
	int FOOD_10_1_2_BIG_ID = 11;
	int FOOD_1_0_0_BIG_ID = 6;
	int FOOD_1_0_1_BIG_ID = 7;
	int FOOD_1_0_2_BIG_ID = 8;
	int FOOD_2_0_0_BIG_ID = 12;
	int FOOD_2_0_1_BIG_ID = 13;
	int FOOD_2_0_2_BIG_ID = 14;
	int FOOD_3_1_0_BIG_ID = 15;
	int FOOD_3_1_1_BIG_ID = 16;
	int FOOD_3_1_2_BIG_ID = 17;
	int FOOD_4_0_0_BIG_ID = 18;
	int FOOD_4_0_1_BIG_ID = 19;
	int FOOD_4_0_2_BIG_ID = 20;
	int FOOD_5_0_0_BIG_ID = 21;
	int FOOD_5_0_1_BIG_ID = 22;
	int FOOD_5_0_2_BIG_ID = 23;
	int FOOD_6_0_0_BIG_ID = 24;
	int FOOD_6_0_1_BIG_ID = 25;
	int FOOD_6_0_2_BIG_ID = 26;
	int FOOD_7_1_0_BIG_ID = 27;
	int FOOD_7_1_1_BIG_ID = 28;
	int FOOD_7_1_2_BIG_ID = 29;
	int FOOD_8_0_0_BIG_ID = 30;
	int FOOD_8_0_1_BIG_ID = 31;
	int FOOD_8_0_2_BIG_ID = 32;
	int FOOD_9_1_0_BIG_ID = 33;
	int FOOD_9_1_1_BIG_ID = 34;
	int FOOD_9_1_2_BIG_ID = 35;
}
