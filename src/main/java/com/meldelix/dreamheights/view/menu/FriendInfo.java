/*
 * Holds one friend's name, ids, picture URL and texture, tower figures and pending-request fields
 * as behaviour-free public data.
 */
package com.meldelix.dreamheights.view.menu;

import org.andengine.opengl.texture.region.TextureRegion;

public class FriendInfo
{
	public String displayName;
	public long zId;
	public long facebookId;
	public String picUrl;
	public int towerHeight;
	public int sumFloors;
	public String pendingFrom;
	public int pendingState;
	public TextureRegion pictureRegion;
}
