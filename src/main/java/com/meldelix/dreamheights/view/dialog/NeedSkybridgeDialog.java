/*
 * Shows a modal notice that an opened skybridge is needed, with a title, a wrapped message and a
 * single OK button. init centers a background inside a transparent full-size container and lays
 * the text and button on it, taking a reference on one sprite sheet that onDetached releases. Any
 * click reported to the delegate closes the dialog, and touches the button does not take are
 * swallowed by the base class.
 */
package com.meldelix.dreamheights.view.dialog;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.controller.LocalizationManager;
import com.meldelix.dreamheights.view.AlignedText;
import com.meldelix.dreamheights.view.ContentScale;
import com.meldelix.dreamheights.view.ResourceLocator;
import com.meldelix.dreamheights.view.TowerSprite;
import com.meldelix.dreamheights.view.TowerView;
import com.meldelix.dreamheights.view.widget.ImageButton;

import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.sprite.Sprite;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.font.IFont;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.color.Color;

public class NeedSkybridgeDialog extends PopupDialog {
	//-------
	// Constants
	private static final String 	SPRITE_SHEET = "game-exit-dialog.pvr.ccz";
	private static final int 		BUTTON_ID_OK = 100;
	/**
	 * Evaluated when the class loads, so the content scale must be ready before this dialog is
	 * first used.
	 */
	private static final float 		mScaleFactor = ContentScale.instance().getScaleFactor();
	
	//------
	// Member data
	private Rectangle		mContainer;
	private ImageButton 	mBtnOK;	
	/**
	 * Ignores the control ID, since OK is the only button.
	 */
	private ImageButton.IImageButtonDelegate mOnClickListener = new ImageButton.IImageButtonDelegate() {
		@Override
		public void onButtonClicked(int controlID) {
			closeDialog();
		}
	};
	//------
	// Ctor
	public NeedSkybridgeDialog(float maxWidth, final float maxHeight) {
		super(maxWidth, maxHeight);
		mContainer = new Rectangle(0, 0, maxWidth, maxHeight, DreamheightsActivity.getInstance().getVertexBufferObjectManager());
		mContainer.setColor(ResourceLocator.TransparentColor);
		attachChild(mContainer);
		init();
	}
	private void init(){
		DreamheightsActivity.getInstance().getSpriteSheetManager().addSpriteSheetRefCount(SPRITE_SHEET);
		IFont sTitleFont = ResourceLocator.instance().getFont("Bryant-Bold");
		// The image background
		TextureRegion textureRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("bgd_exit_dialog.png");
		float pX = (mMaxWidth - textureRegion.getWidth()) / 2;
		float pY = (mMaxHeight - textureRegion.getHeight()) / 2;
		Sprite background = new TowerSprite(pX, pY, textureRegion);
		mContainer.attachChild(background);
		String string;
		//-------------
		// The title
		string = LocalizationManager.getInstance().translate("Menu", 
				"SkyBridgeNeedTitle");
		// Created at a provisional position so its width can be measured, then centered
		// horizontally 40 scaled units down.
		AlignedText titleLabel = new AlignedText(pX, pY, sTitleFont, string, 
				HorizontalAlign.LEFT);
		pX = (background.getWidth() - titleLabel.getWidth()) / 2;
		pY = 40 * mScaleFactor;		
		titleLabel.setPosition(pX, pY);
		titleLabel.setColor(ResourceLocator.BrownText);
		// Scaled after centering, so the centering used the unscaled width.
		titleLabel.setScale(1.2f);
		background.attachChild(titleLabel);
		
		//"Message body"
		string = LocalizationManager.getInstance().translate("Menu", 
				"SkyBridgeNeedDesc");
		// Wrap width for the message body: 220 design units times the scale.
		float maxWidth = 220 * mScaleFactor;
		AlignedText message = new AlignedText(pX, pY, sTitleFont, string, 
				HorizontalAlign.LEFT, maxWidth);
		pX = (background.getWidth() - message.getWidth()) / 2;
		// Centered on the background in both directions, then shifted by 5 scaled units.
		pY = ((background.getHeight() - message.getHeight()) / 2) + (5 * mScaleFactor);		
		message.setPosition(pX, pY);
		message.setColor(ResourceLocator.BrownText);
		background.attachChild(message);
		
		// "OK button"
		textureRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("button_yellow_small.png");
		string = LocalizationManager.getInstance().translate("Menu", "LandMarkUnlockOK");		
		mBtnOK = new ImageButton(string, textureRegion, null, null, sTitleFont, BUTTON_ID_OK, mOnClickListener, true);
		pX = (background.getWidth() - mBtnOK.getWidth()) / 2;
		// Placed from the background height minus half the button height and 10 scaled units; at
		// scale 1, a 300-high background and a 50-high button give 300 - 25 - 10 = 265.
		pY = background.getHeight() - (mBtnOK.getHeight() / 2) - 10 * mScaleFactor;
		mBtnOK.setPosition(pX, pY);
		mBtnOK.setTextColor(Color.WHITE);
		background.attachChild(mBtnOK);
	}
	@Override
	public void onDetached(){
		super.onDetached();
		// Releases the one reference init added.
		DreamheightsActivity.getInstance().getSpriteSheetManager().removeSpriteSheetRefCount(SPRITE_SHEET);
	}
	@Override
	public boolean onTouch(TouchEvent ev) {
		// OK gets the first chance at the touch, and anything else falls to the base class, which
		// consumes it.
		if(mBtnOK.onTouch(ev)) {
			return true;
		}
		return super.onTouch(ev);
	}
	/**
	 * Unlike NeedHeartsDialog.show, no billing check is made here.
	 */
	public void show(){
		TowerView.instance().showDialog(this);
	}
}
