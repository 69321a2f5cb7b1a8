/*
 * Assigns int IDs 0 through 125 to textures, each used once with no gaps. The first six are single
 * indicator entries. The other 120 form four blocks of 30 (CRAFT, ENTERTAINMENT, RETAIL and
 * SERVICE), each made of ten numbered groups of three consecutive IDs whose names end in _0, _1
 * and _2. Within a block the groups take slots in the order 1, 10, 2, 3 and on to 9, so any ID
 * equals block base + 3 × slot + final digit.
 */
package com.meldelix.dreamheights.texture;

/**
 * The interface holds only constants, and goods_1_hd repeats the same names with the same values.
 * In a class that implements both interfaces, Java reports a bare constant name as ambiguous, so
 * such code must qualify each name with its interface.
 */
public interface goods_1 {

	//Texture ID's
	public static final int BUSINESS_INDICATOR_BACKGROUND_GOODS_SPRITE_SHEET_1_ID = 0;
	/**
	 * Together with the entry above, the six BUSINESS_INDICATOR names take 0 through 5, in the
	 * order declared. That is why the first block starts at 6.
	 */
	public static final int BUSINESS_INDICATOR_COINS_GOODS_GOODS_SPRITE_SHEET_1_ID = 1;
	public static final int BUSINESS_INDICATOR_COINS_GOODS_SPRITE_SHEET_1_ID = 2;
	public static final int BUSINESS_INDICATOR_GOODS_GOODS_SPRITE_SHEET_1_ID = 3;
	public static final int BUSINESS_INDICATOR_REMINDER_GOODS_SPRITE_SHEET_1_ID = 4;
	public static final int BUSINESS_INDICATOR_TIMER_GOODS_SPRITE_SHEET_1_ID = 5;
	/**
	 * Group 10 is declared before group 1, yet group 1 holds 6 to 8 and group 10 holds 9 to 11.
	 * Group 1 is slot 0 and group 10 is slot 1. For example, CRAFT_10_1_1 is 6 + 3 × 1 + 1 = 10.
	 */
	public static final int CRAFT_10_1_0_BIG_ID = 9;
	public static final int CRAFT_10_1_1_BIG_ID = 10;
	public static final int CRAFT_10_1_2_BIG_ID = 11;
	/**
	 * The CRAFT base is 6, and for groups 2 to 9 the slot equals the group number. So CRAFT_4_1_2
	 * is 6 + 12 + 2 = 20.
	 */
	public static final int CRAFT_1_1_0_BIG_ID = 6;
	public static final int CRAFT_1_1_1_BIG_ID = 7;
	public static final int CRAFT_1_1_2_BIG_ID = 8;
	public static final int CRAFT_2_1_0_BIG_ID = 12;
	public static final int CRAFT_2_1_1_BIG_ID = 13;
	public static final int CRAFT_2_1_2_BIG_ID = 14;
	public static final int CRAFT_3_1_0_BIG_ID = 15;
	public static final int CRAFT_3_1_1_BIG_ID = 16;
	public static final int CRAFT_3_1_2_BIG_ID = 17;
	public static final int CRAFT_4_1_0_BIG_ID = 18;
	public static final int CRAFT_4_1_1_BIG_ID = 19;
	public static final int CRAFT_4_1_2_BIG_ID = 20;
	public static final int CRAFT_5_1_0_BIG_ID = 21;
	public static final int CRAFT_5_1_1_BIG_ID = 22;
	public static final int CRAFT_5_1_2_BIG_ID = 23;
	public static final int CRAFT_6_1_0_BIG_ID = 24;
	public static final int CRAFT_6_1_1_BIG_ID = 25;
	public static final int CRAFT_6_1_2_BIG_ID = 26;
	/**
	 * The middle digit varies across a block: CRAFT_7 and CRAFT_9 use 0, while the other CRAFT
	 * groups use 1. It plays no part in the ID, so CRAFT_7_0_2 is 6 + 21 + 2 = 29.
	 */
	public static final int CRAFT_7_0_0_BIG_ID = 27;
	public static final int CRAFT_7_0_1_BIG_ID = 28;
	public static final int CRAFT_7_0_2_BIG_ID = 29;
	public static final int CRAFT_8_1_0_BIG_ID = 30;
	public static final int CRAFT_8_1_1_BIG_ID = 31;
	public static final int CRAFT_8_1_2_BIG_ID = 32;
	public static final int CRAFT_9_0_0_BIG_ID = 33;
	public static final int CRAFT_9_0_1_BIG_ID = 34;
	public static final int CRAFT_9_0_2_BIG_ID = 35;
	/**
	 * ENTERTAINMENT starts at 36, right after CRAFT ends at 35, and uses the same slot order.
	 * ENTERTAINMENT_10_0_0 is 36 + 3 + 0 = 39.
	 */
	public static final int ENTERTAINMENT_10_0_0_BIG_ID = 39;
	public static final int ENTERTAINMENT_10_0_1_BIG_ID = 40;
	public static final int ENTERTAINMENT_10_0_2_BIG_ID = 41;
	public static final int ENTERTAINMENT_1_0_0_BIG_ID = 36;
	public static final int ENTERTAINMENT_1_0_1_BIG_ID = 37;
	public static final int ENTERTAINMENT_1_0_2_BIG_ID = 38;
	public static final int ENTERTAINMENT_2_1_0_BIG_ID = 42;
	public static final int ENTERTAINMENT_2_1_1_BIG_ID = 43;
	public static final int ENTERTAINMENT_2_1_2_BIG_ID = 44;
	public static final int ENTERTAINMENT_3_0_0_BIG_ID = 45;
	public static final int ENTERTAINMENT_3_0_1_BIG_ID = 46;
	public static final int ENTERTAINMENT_3_0_2_BIG_ID = 47;
	public static final int ENTERTAINMENT_4_0_0_BIG_ID = 48;
	public static final int ENTERTAINMENT_4_0_1_BIG_ID = 49;
	public static final int ENTERTAINMENT_4_0_2_BIG_ID = 50;
	public static final int ENTERTAINMENT_5_1_0_BIG_ID = 51;
	public static final int ENTERTAINMENT_5_1_1_BIG_ID = 52;
	public static final int ENTERTAINMENT_5_1_2_BIG_ID = 53;
	public static final int ENTERTAINMENT_6_0_0_BIG_ID = 54;
	public static final int ENTERTAINMENT_6_0_1_BIG_ID = 55;
	public static final int ENTERTAINMENT_6_0_2_BIG_ID = 56;
	/**
	 * The formula checks out here: ENTERTAINMENT_7_0_1 is 36 + 3 × 7 + 1 = 58.
	 */
	public static final int ENTERTAINMENT_7_0_0_BIG_ID = 57;
	public static final int ENTERTAINMENT_7_0_1_BIG_ID = 58;
	public static final int ENTERTAINMENT_7_0_2_BIG_ID = 59;
	public static final int ENTERTAINMENT_8_1_0_BIG_ID = 60;
	public static final int ENTERTAINMENT_8_1_1_BIG_ID = 61;
	public static final int ENTERTAINMENT_8_1_2_BIG_ID = 62;
	public static final int ENTERTAINMENT_9_0_0_BIG_ID = 63;
	public static final int ENTERTAINMENT_9_0_1_BIG_ID = 64;
	public static final int ENTERTAINMENT_9_0_2_BIG_ID = 65;
	/**
	 * RETAIL occupies 66 through 95. RETAIL_10_1_2 sits in slot 1, giving 66 + 3 + 2 = 71.
	 */
	public static final int RETAIL_10_1_0_BIG_ID = 69;
	public static final int RETAIL_10_1_1_BIG_ID = 70;
	public static final int RETAIL_10_1_2_BIG_ID = 71;
	public static final int RETAIL_1_0_0_BIG_ID = 66;
	public static final int RETAIL_1_0_1_BIG_ID = 67;
	public static final int RETAIL_1_0_2_BIG_ID = 68;
	public static final int RETAIL_2_1_0_BIG_ID = 72;
	public static final int RETAIL_2_1_1_BIG_ID = 73;
	public static final int RETAIL_2_1_2_BIG_ID = 74;
	public static final int RETAIL_3_1_0_BIG_ID = 75;
	public static final int RETAIL_3_1_1_BIG_ID = 76;
	public static final int RETAIL_3_1_2_BIG_ID = 77;
	public static final int RETAIL_4_1_0_BIG_ID = 78;
	public static final int RETAIL_4_1_1_BIG_ID = 79;
	public static final int RETAIL_4_1_2_BIG_ID = 80;
	/**
	 * RETAIL_5_1_2 traces as 66 + 15 + 2 = 83.
	 */
	public static final int RETAIL_5_1_0_BIG_ID = 81;
	public static final int RETAIL_5_1_1_BIG_ID = 82;
	public static final int RETAIL_5_1_2_BIG_ID = 83;
	public static final int RETAIL_6_0_0_BIG_ID = 84;
	public static final int RETAIL_6_0_1_BIG_ID = 85;
	public static final int RETAIL_6_0_2_BIG_ID = 86;
	public static final int RETAIL_7_1_0_BIG_ID = 87;
	public static final int RETAIL_7_1_1_BIG_ID = 88;
	public static final int RETAIL_7_1_2_BIG_ID = 89;
	public static final int RETAIL_8_1_0_BIG_ID = 90;
	public static final int RETAIL_8_1_1_BIG_ID = 91;
	public static final int RETAIL_8_1_2_BIG_ID = 92;
	public static final int RETAIL_9_0_0_BIG_ID = 93;
	public static final int RETAIL_9_0_1_BIG_ID = 94;
	public static final int RETAIL_9_0_2_BIG_ID = 95;
	/**
	 * SERVICE is the last block, occupying 96 through 125. SERVICE_10_1_1 is 96 + 3 + 1 = 100.
	 */
	public static final int SERVICE_10_1_0_BIG_ID = 99;
	public static final int SERVICE_10_1_1_BIG_ID = 100;
	public static final int SERVICE_10_1_2_BIG_ID = 101;
	public static final int SERVICE_1_0_0_BIG_ID = 96;
	public static final int SERVICE_1_0_1_BIG_ID = 97;
	public static final int SERVICE_1_0_2_BIG_ID = 98;
	public static final int SERVICE_2_1_0_BIG_ID = 102;
	public static final int SERVICE_2_1_1_BIG_ID = 103;
	public static final int SERVICE_2_1_2_BIG_ID = 104;
	public static final int SERVICE_3_0_0_BIG_ID = 105;
	public static final int SERVICE_3_0_1_BIG_ID = 106;
	public static final int SERVICE_3_0_2_BIG_ID = 107;
	public static final int SERVICE_4_0_0_BIG_ID = 108;
	public static final int SERVICE_4_0_1_BIG_ID = 109;
	public static final int SERVICE_4_0_2_BIG_ID = 110;
	public static final int SERVICE_5_0_0_BIG_ID = 111;
	public static final int SERVICE_5_0_1_BIG_ID = 112;
	public static final int SERVICE_5_0_2_BIG_ID = 113;
	public static final int SERVICE_6_0_0_BIG_ID = 114;
	public static final int SERVICE_6_0_1_BIG_ID = 115;
	public static final int SERVICE_6_0_2_BIG_ID = 116;
	public static final int SERVICE_7_0_0_BIG_ID = 117;
	public static final int SERVICE_7_0_1_BIG_ID = 118;
	public static final int SERVICE_7_0_2_BIG_ID = 119;
	public static final int SERVICE_8_1_0_BIG_ID = 120;
	public static final int SERVICE_8_1_1_BIG_ID = 121;
	public static final int SERVICE_8_1_2_BIG_ID = 122;
	/**
	 * SERVICE_9_1_2 is 96 + 27 + 2 = 125, the highest ID, so the set spans 126 values. Adding a
	 * group or block would renumber every ID that follows it.
	 */
	public static final int SERVICE_9_1_0_BIG_ID = 123;
	public static final int SERVICE_9_1_1_BIG_ID = 124;
	public static final int SERVICE_9_1_2_BIG_ID = 125;
}
