/*
 * Maps texture names to int IDs 0 through 72, each used once and numbered in declaration order.
 * Three single entries open the set and POPLINE_HD stands alone at 64. The rest form four numbered
 * runs (DREAMLABEL, DREAMRING, DREAMSTOCK and SHINE), each with consecutive IDs, so a caller can
 * step through a run by adding an offset to its first ID.
 */
package com.meldelix.dreamheights.texture;

public interface dreamjob_hd {

	//Texture ID's
	public static final int DREAMJOB_FILLED_BG_HD_ID = 0;
	public static final int DREAMJOB_FILLED_BUTTON_HD_ID = 1;
	public static final int DREAMJOB_FILLED_GOODS_BG_HD_ID = 2;
	/**
	 * DREAMLABEL0001 to 0007 occupy 3 through 9, so label n is DREAMLABEL0001_ID + n - 1. For
	 * label 7 that gives 3 + 6 = 9.
	 */
	public static final int DREAMLABEL0001_ID = 3;
	public static final int DREAMLABEL0002_ID = 4;
	public static final int DREAMLABEL0003_ID = 5;
	public static final int DREAMLABEL0004_ID = 6;
	public static final int DREAMLABEL0005_ID = 7;
	public static final int DREAMLABEL0006_ID = 8;
	public static final int DREAMLABEL0007_ID = 9;
	/**
	 * DREAMRING0001 to 0018 occupy 10 through 27. For ring 18 the offset sum is 10 + 17 = 27.
	 */
	public static final int DREAMRING0001_ID = 10;
	public static final int DREAMRING0002_ID = 11;
	public static final int DREAMRING0003_ID = 12;
	public static final int DREAMRING0004_ID = 13;
	public static final int DREAMRING0005_ID = 14;
	public static final int DREAMRING0006_ID = 15;
	public static final int DREAMRING0007_ID = 16;
	public static final int DREAMRING0008_ID = 17;
	public static final int DREAMRING0009_ID = 18;
	public static final int DREAMRING0010_ID = 19;
	public static final int DREAMRING0011_ID = 20;
	public static final int DREAMRING0012_ID = 21;
	public static final int DREAMRING0013_ID = 22;
	public static final int DREAMRING0014_ID = 23;
	public static final int DREAMRING0015_ID = 24;
	public static final int DREAMRING0016_ID = 25;
	public static final int DREAMRING0017_ID = 26;
	public static final int DREAMRING0018_ID = 27;
	/**
	 * DREAMSTOCK0001 to 0036 occupy 28 through 63, the longest run here. Stock 10 is 28 + 9 = 37,
	 * matching DREAMSTOCK0010_ID.
	 */
	public static final int DREAMSTOCK0001_ID = 28;
	public static final int DREAMSTOCK0002_ID = 29;
	public static final int DREAMSTOCK0003_ID = 30;
	public static final int DREAMSTOCK0004_ID = 31;
	public static final int DREAMSTOCK0005_ID = 32;
	public static final int DREAMSTOCK0006_ID = 33;
	public static final int DREAMSTOCK0007_ID = 34;
	public static final int DREAMSTOCK0008_ID = 35;
	public static final int DREAMSTOCK0009_ID = 36;
	public static final int DREAMSTOCK0010_ID = 37;
	public static final int DREAMSTOCK0011_ID = 38;
	public static final int DREAMSTOCK0012_ID = 39;
	public static final int DREAMSTOCK0013_ID = 40;
	public static final int DREAMSTOCK0014_ID = 41;
	public static final int DREAMSTOCK0015_ID = 42;
	public static final int DREAMSTOCK0016_ID = 43;
	public static final int DREAMSTOCK0017_ID = 44;
	public static final int DREAMSTOCK0018_ID = 45;
	public static final int DREAMSTOCK0019_ID = 46;
	public static final int DREAMSTOCK0020_ID = 47;
	public static final int DREAMSTOCK0021_ID = 48;
	public static final int DREAMSTOCK0022_ID = 49;
	public static final int DREAMSTOCK0023_ID = 50;
	public static final int DREAMSTOCK0024_ID = 51;
	public static final int DREAMSTOCK0025_ID = 52;
	public static final int DREAMSTOCK0026_ID = 53;
	public static final int DREAMSTOCK0027_ID = 54;
	public static final int DREAMSTOCK0028_ID = 55;
	public static final int DREAMSTOCK0029_ID = 56;
	public static final int DREAMSTOCK0030_ID = 57;
	public static final int DREAMSTOCK0031_ID = 58;
	public static final int DREAMSTOCK0032_ID = 59;
	public static final int DREAMSTOCK0033_ID = 60;
	public static final int DREAMSTOCK0034_ID = 61;
	public static final int DREAMSTOCK0035_ID = 62;
	public static final int DREAMSTOCK0036_ID = 63;
	/**
	 * POPLINE_HD sits between the DREAMSTOCK and SHINE runs. A new entry numbered into this area
	 * would move every SHINE ID up by one.
	 */
	public static final int POPLINE_HD_ID = 64;
	/**
	 * SHINE0001 to 0008 occupy 65 through 72, closing the set at 73 IDs. SHINE0005 is 65 + 4 = 69.
	 */
	public static final int SHINE0001_ID = 65;
	public static final int SHINE0002_ID = 66;
	public static final int SHINE0003_ID = 67;
	public static final int SHINE0004_ID = 68;
	public static final int SHINE0005_ID = 69;
	public static final int SHINE0006_ID = 70;
	public static final int SHINE0007_ID = 71;
	public static final int SHINE0008_ID = 72;
}
