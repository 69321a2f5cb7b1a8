/*
 * Holds one tower visitor's data in short public fields, with named accessors over them. Gender
 * and visitor state are stored as enum ordinals and turned back into enums by indexing `values()`,
 * so reordering either enum changes what stored numbers mean. `parseFromJSONObject` builds a
 * visitor from a JSON object, and `generateGoodsForVisitor` fills in goods only when none are set.
 */
package com.meldelix.dreamheights.model;

import com.meldelix.dreamheights.controller.FloorViewManager;

import org.json.JSONObject;

public class TowerUserModel  {	
	private static final String EMPTY_STRING = "";

	/**
	 * Kept in `s` as its ordinal through `setState`/`getState`.
	 */
	public enum VisitorState {
		VISITOR_STATUS_WAITING,
		VISITOR_STATUS_SKYBRIDGE,
		VISITOR_STATUS_ELEVATOR,
		VISITOR_STATUS_STORE,
		VISITOR_STATUS_SERVING,
		VISITOR_STATUS_SERVED,
		VISITOR_STATUS_UNSERVED;
	}
	
	public enum UserType {
		NEIGHBOR,
		RELATION,
		STRANGER
	}
	
	/**
	 * Unlike the other fields, this one is private and has no short public counterpart; it is
	 * reached only through `setUserType`/`getUserType`.
	 */
	private UserType type;
	public int r;
	public String k;
	public String z;
	public String fb;
	public String p;
	public String n;
	public String g;
	public int s;
	public int f;
	public String b;
	
	public String getSkin() {
		return k;
	}

	public void setSkin(String skin) {
		this.k = skin;
	}

	public AvatarSkinIDParser.Gender getGender() {
		// `r` must be a valid Gender ordinal; any other value throws
		// `ArrayIndexOutOfBoundsException`.
		return AvatarSkinIDParser.Gender.values()[r];
	}

	public void setGender(AvatarSkinIDParser.Gender gender)
	{
		this.r = gender.ordinal();
	}
	
	public String getZid() {
		return z;
	}

	public void setZid(String zid) {
		this.z = zid;
	}

	public String getName() {
		return n;
	}

	public void setName(String name) {
		this.n = name;
	}
		
	public String getFacebookName() {
		return fb;
	}

	public void setFacebookName(String facebookName) {
		// An empty string is stored as null, so an absent value reads back as null. A null
		// argument throws, because `equals` is called on it.
		if (facebookName.equals(EMPTY_STRING)) {
			this.fb = null;
		} else {
			this.fb = facebookName;
		}
	}

	public String getFacebookPicture() {
		return p;
	}

	public void setFacebookPicture(String facebookPicture) {
		if (facebookPicture.equals(EMPTY_STRING)) {
			this.p = null;
		} else {
			this.p = facebookPicture;
		}
	}

	public VisitorState getState() {
		// `s` must be a valid `VisitorState` ordinal, or this indexing throws.
		return VisitorState.values()[s];
	}

	public void setState(VisitorState state) {
		this.s = state.ordinal();
	}

	public String getGoods() {
		return g;
	}

	public void setGoods(String goods) {
		this.g = goods;
	}
	
	public String getSkyBridge() {
		return b;
	}

	public void setSkyBridge(String skyBridge) {
		this.b = skyBridge;
	}	
	
	public void setFloorCount(int floorCount)
	{
		this.f = floorCount;
	}
	
	public int getFloorCount()
	{
		return this.f;	
	}
	
    public UserType getUserType() {
		return type;
	}

	public void setUserType(UserType type) {
		this.type = type;
	}
	
	public String getStoreId()
	{
	    // Drops the last two characters of `g`, so `g` must be non-null and at least 2 characters
	    // long. Example: "store0103" gives "store01".
	    return g.substring(0, g.length() - 2);
	}
	
    public void generateGoodsForVisitor()
    {
        // Goods that are already set are kept; a random value is drawn only once per visitor.
        if (g==null) 
        {
            // generate random goods
            g = FloorViewManager.getInstance().getRandomGoods();
        }
    }
    
    public static TowerUserModel parseFromJSONObject(JSONObject someone)
    {
        try {
            TowerUserModel user = new TowerUserModel();
            user.setZid(someone.getString("z"));
            user.setName(someone.getString("n"));
            // An `r` of 0 maps to female and any other number to male, so the stored ordinal comes
            // from the enum, not from the input.
            user.setGender(someone.getInt("r") == 0 ? AvatarSkinIDParser.Gender.female : AvatarSkinIDParser.Gender.male);
            user.setSkin(someone.getString("k"));
            user.setFloorCount(someone.getInt("f"));
            // `optString` returns "" for a missing key, which the setter turns into null.
            user.setFacebookName(someone.optString("fb"));
            user.setFacebookPicture(someone.optString("p"));
            return user;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
