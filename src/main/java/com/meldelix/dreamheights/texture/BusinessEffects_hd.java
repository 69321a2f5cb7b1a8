/*
 * Integer ids for coin animation frames, numbered without gaps from 0 to 45. The 24 BIGCOIN frames
 * take ids 0 to 23, so frame n has id n minus 1. The 22 SMALLCOIN frames follow at 24 to 45, so
 * frame n has id 23 plus n; for example SMALLCOIN0005 is 28. Code that loops over one sequence can
 * count from its first id instead of naming every constant, which relies on these ids staying
 * contiguous.
 */
package com.meldelix.dreamheights.texture;

public interface BusinessEffects_hd {
    public static final int BIGCOIN0001_ID = 0;
    public static final int BIGCOIN0002_ID = 1;
    public static final int BIGCOIN0003_ID = 2;
    public static final int BIGCOIN0004_ID = 3;
    public static final int BIGCOIN0005_ID = 4;
    public static final int BIGCOIN0006_ID = 5;
    public static final int BIGCOIN0007_ID = 6;
    public static final int BIGCOIN0008_ID = 7;
    public static final int BIGCOIN0009_ID = 8;
    public static final int BIGCOIN0010_ID = 9;
    public static final int BIGCOIN0011_ID = 10;
    public static final int BIGCOIN0012_ID = 11;
    public static final int BIGCOIN0013_ID = 12;
    public static final int BIGCOIN0014_ID = 13;
    public static final int BIGCOIN0015_ID = 14;
    public static final int BIGCOIN0016_ID = 15;
    public static final int BIGCOIN0017_ID = 16;
    public static final int BIGCOIN0018_ID = 17;
    public static final int BIGCOIN0019_ID = 18;
    public static final int BIGCOIN0020_ID = 19;
    public static final int BIGCOIN0021_ID = 20;
    public static final int BIGCOIN0022_ID = 21;
    public static final int BIGCOIN0023_ID = 22;
    public static final int BIGCOIN0024_ID = 23;
    public static final int SMALLCOIN0001_ID = 24;
    public static final int SMALLCOIN0002_ID = 25;
    public static final int SMALLCOIN0003_ID = 26;
    public static final int SMALLCOIN0004_ID = 27;
    public static final int SMALLCOIN0005_ID = 28;
    public static final int SMALLCOIN0006_ID = 29;
    public static final int SMALLCOIN0007_ID = 30;
    public static final int SMALLCOIN0008_ID = 31;
    public static final int SMALLCOIN0009_ID = 32;
    public static final int SMALLCOIN0010_ID = 33;
    public static final int SMALLCOIN0011_ID = 34;
    public static final int SMALLCOIN0012_ID = 35;
    public static final int SMALLCOIN0013_ID = 36;
    public static final int SMALLCOIN0014_ID = 37;
    public static final int SMALLCOIN0015_ID = 38;
    public static final int SMALLCOIN0016_ID = 39;
    public static final int SMALLCOIN0017_ID = 40;
    public static final int SMALLCOIN0018_ID = 41;
    public static final int SMALLCOIN0019_ID = 42;
    public static final int SMALLCOIN0020_ID = 43;
    public static final int SMALLCOIN0021_ID = 44;
    public static final int SMALLCOIN0022_ID = 45;
}
