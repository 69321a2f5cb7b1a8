/*
 * Adapts a visitor's TowerUserModel to the character-controller contract. The constructor copies
 * gender, skin and id from the model into the inherited fields, and every other getter reads the
 * model live. Name and description text are derived from model fields, and the description goes
 * through LocalizationManager. A VisitorView is created lazily on first request and then cached in
 * the inherited view field.
 */
package com.meldelix.dreamheights.controller;

import com.meldelix.dreamheights.model.TowerUserModel;
import com.meldelix.dreamheights.model.TowerUserModel.VisitorState;
import com.meldelix.dreamheights.view.CharacterView;
import com.meldelix.dreamheights.view.VisitorView;

public class VisitorController extends CharacterController {

	public VisitorController (TowerUserModel model) {
		super();
		mModel = model;
		mGender = mModel.getGender();
		mSkinId = mModel.getSkin();
		mId = mModel.getZid();
	}
	
	@Override
	public CharacterView getCharacterView() {
		return getVisitorView();
	}

	@Override
	public String getName() {
		// The Facebook name wins whenever it is non-null and non-empty, and only otherwise does
		// the model's plain name apply.
		String name = mModel.getFacebookName();
		if((name == null) || (name.length() <= 0)) {
			name = mModel.getName();
		}
		return name;
	}

	@Override
	public String getTitle() {
		return "";
	}

	@Override
	public String getDescription() {
		// Store id and goods id are each turned into a localized token and wrapped in a singular
		// or plural template through its replaceMe slot. The two results then fill the floorName
		// and floorGood slots of the visit sentence.
		String floor = LocalizationManager.getInstance().translate("Main", "GenericObjectSingular", "replaceMe", 
				LocalizationManager.getInstance().translateToken("Floors", mModel.getStoreId()));
		String item = LocalizationManager.getInstance().translate("Main", "GenericObjectPlural", "replaceMe",
				LocalizationManager.getInstance().translateToken("Goods", mModel.getGoods()));
		
		return LocalizationManager.getInstance().translate("Main", "VisitorVisitBusiness",
				"floorGood", item, "floorName", floor);
	}
	
	protected CharacterView createCharacterView() {
		// The view is built once and reused, so later changes to the name or the VIP flag do not
		// reach an existing view.
		if(mCharacterView == null) {
			mCharacterView = new VisitorView(mSkinId, mGender, getName(), mIsVip, false, mModel.z, mModel.p);
		}
		return mCharacterView;
	}
	
	public TowerUserModel getVisitorModel() {
		return mModel;
	}
	
	public VisitorView getVisitorView() {
		if(mCharacterView == null) {
			mCharacterView = createCharacterView();
		}
		return (VisitorView) mCharacterView;
	}
	
	public String getZid() {
		return mModel.getZid();
	}
	
	public String getStoreId() {
		return mModel.getStoreId();
	}
	
	public String getGoodsId() {
		return mModel.getGoods();
	}
	
	public int getGoodsIndex() {
		String goodId = getGoodsId();
		// Parses only the last character of the goods id, so "goods_3" gives 3. A non-digit last
		// character throws NumberFormatException, and an empty id throws
		// StringIndexOutOfBoundsException.
		return Integer.valueOf(goodId.substring(goodId.length() - 1, goodId.length()));
	}
	
	public String getSkybridgeId() {
		return mModel.getSkyBridge();
	}
	
	public boolean isInSkybridge(){
		return mModel.getState() == VisitorState.VISITOR_STATUS_SKYBRIDGE;
	}

	/**
	 * Source of all visitor state; setState writes straight through to it.
	 */
	private TowerUserModel mModel; 

	public VisitorState getState () {
		return mModel.getState();
	}
	
	public void setState(VisitorState state) {
		mModel.setState(state);
	}
}
