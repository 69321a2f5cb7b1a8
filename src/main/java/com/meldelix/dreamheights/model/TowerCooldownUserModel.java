/*
 * Plain record with short-named fields; PlayerModel.cooldowns keeps lists of these by string key.
 */
package com.meldelix.dreamheights.model;

public class TowerCooldownUserModel {
	public String k;
	public String fb;
	public String n;
	public String p;
	public String z;
	public int f;
	public int r;
	public long lv;
	public int nt;
}
