/*
 * Builds and runs a popup announcing that a dream job was filled: a title, an award message, the
 * avatar with a shine animation behind it, the avatar's name with a restock reward note, the goods
 * icon and one button that closes the popup. The constructor adds a reference on two sprite
 * sheets, looks up the regions, then lays out every element as children of a background sprite
 * centred in the dialog; onDetached releases those references. Attaching starts the shine
 * animation, and onTouch closes the dialog when a press both starts and ends inside the button's
 * rect.
 */
package com.meldelix.dreamheights.view.dialog;

import android.graphics.RectF;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.audio.TowerAudioLibrary;
import com.meldelix.dreamheights.controller.LocalizationManager;
import com.meldelix.dreamheights.ui.MinimumClickableRectHelper;
import com.meldelix.dreamheights.view.AlignedText;
import com.meldelix.dreamheights.view.ContentScale;
import com.meldelix.dreamheights.view.ResourceLocator;
import com.meldelix.dreamheights.view.TowerSprite;
import com.meldelix.dreamheights.view.TowerStaticCharacterView;

import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.extension.texturepacker.opengl.texture.util.texturepacker.TexturePackTextureRegionLibrary;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.font.IFont;
import org.andengine.opengl.texture.ITexture;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.util.HorizontalAlign;

public class DreamJobFilledDialog extends PopupDialog {
	
	/**
	 * Number of shine frames looked up by name from the shine sheet and played in order.
	 */
	private final int ANIMATION_FRAME_COUNT = 8;
	private final String ANIMATION_FRAME_FORMAT = "shine%04d.png";
	private final String DREAMJOB_SHINE_SHEET = "dreamjob-shine.pvr.ccz";
	private final String DREAMJOB_DIALOG_SHEET = "dreamjob-label-sprite-sheet-1.pvr.ccz";

	/**
	 * Caller-supplied content; avatarView and goodsRegion are dereferenced during layout, so
	 * neither may be null.
	 */
	public static class DreamJobFilledData {
		public String avatarName;
		public TowerStaticCharacterView avatarView;
		public TextureRegion goodsRegion;
	}

	private TextureRegion mBackgroundRegion;
	private TextureRegion mGoodsBackgroundRegion;
	private TextureRegion mHeartRegion;
	private TextureRegion mButtonRegion;
	
	private TiledTextureRegion mTiledRegion;
	private ITexture mAnimationTexture;
	private TextureRegion[] mAnimationRegions;
	
	private Rectangle mContainer;
	private Sprite mSpriteContainer;
	
	private AnimatedSprite mShiningAnimation;
	
	private DreamJobFilledData mData;
	
	private RectF mTouchRect;
	/**
	 * Set when a press goes down inside mTouchRect; a release closes the dialog only while this is
	 * set.
	 */
	private boolean mTapped;
	
	public DreamJobFilledDialog(float maxWidth, float maxHeight, DreamJobFilledData data) {
		super(maxWidth, maxHeight);
		mData = data;
		// These counts are added before any region lookup, and each is matched by one removal in
		// onDetached.
		DreamheightsActivity.getInstance().getSpriteSheetManager().addSpriteSheetRefCount(DREAMJOB_SHINE_SHEET);
		DreamheightsActivity.getInstance().getSpriteSheetManager().addSpriteSheetRefCount(DREAMJOB_DIALOG_SHEET);
		// Regions must be loaded before loadScene, which reads their sizes.
		loadResoures();
		loadScene();
	}
	
	@Override
	public boolean onTouch(TouchEvent touch) {
		// Touch points are converted into the background sprite's local space, the same space
		// mTouchRect is built in.
		final float[] point = mSpriteContainer.convertSceneToLocalCoordinates(touch.getX(), touch.getY());
		switch(touch.getAction()) {
	    case TouchEvent.ACTION_DOWN:
	    	if (mTouchRect.contains(point[0], point[1])) {
	    		mTapped = true;
	    	}
	    	break;
	    case TouchEvent.ACTION_UP:
	    	if (mTapped) {
		    	if (mTouchRect.contains(point[0], point[1])) {
					TowerAudioLibrary.instance().playSound(TowerAudioLibrary.SOUND_MENU_CLICK);
					closeDialog();
					mTapped = false;
		        }
	    	}
	    	break;
	    default:
        	break;  
	    }
		// Every touch is consumed, including those outside the button.
		return true;
	}
	
	@Override
	public void onAttached() {
		super.onAttached();
		// 80 ms per frame, played once without looping.
		mShiningAnimation.animate(80, false);
	}
	
	@Override
	public void onDetached() {
		super.onDetached();
		DreamheightsActivity.getInstance().getSpriteSheetManager().removeSpriteSheetRefCount(DREAMJOB_SHINE_SHEET);
		DreamheightsActivity.getInstance().getSpriteSheetManager().removeSpriteSheetRefCount(DREAMJOB_DIALOG_SHEET);
	}
	
	private void loadResoures() {
		mBackgroundRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("dreamjob_filled_bg.png");
		mHeartRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("master.png");
		mGoodsBackgroundRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("dreamjob_filled_goods_bg.png");
		mButtonRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("button_yellow_small.png");
	}

	private void loadScene() {

		final IFont sTitleFont = ResourceLocator.instance().getFont("DreamHeights");
		final IFont sFont = ResourceLocator.instance().getFont("Bryant-Bold");
		final float FONT_HEIGHT = 8 * ContentScale.instance().getScaleFactor();
		final float sFactor = ContentScale.instance().getScaleFactor();

		// Transparent rectangle the size of the dialog that holds the whole layout.
		mContainer = new Rectangle(0, 0, mMaxWidth, mMaxHeight, DreamheightsActivity.getInstance().getVertexBufferObjectManager());
		mContainer.setColor(ResourceLocator.TransparentColor);
		attachChild(mContainer);

		final float backgroundCenterX = mBackgroundRegion.getWidth() / 2;
		// Centres the background, e.g. an 800 by 480 dialog and a 400 by 300 region put it at 200,
		// 90.
		final float backgroundLocationX = mMaxWidth/2 - mBackgroundRegion.getWidth()/2;
		final float backgroundLocationY = mMaxHeight / 2 - mBackgroundRegion.getHeight()/2;
		
		mSpriteContainer = new TowerSprite(backgroundLocationX, backgroundLocationY, mBackgroundRegion);
		mContainer.attachChild(mSpriteContainer);

		final String title = LocalizationManager.getInstance().translate("Menu",
				"DetailDreamJob");
		
		float posX = backgroundCenterX;
		float posY = 30 * sFactor;
		float shadowOffset = 3 * sFactor;
		
		// The black shadow copy is attached first, offset 3 scaled units right and down, so the
		// coloured title attached after it is drawn on top.
		AlignedText titleLabelShadow = new AlignedText(posX + shadowOffset, posY + shadowOffset, sTitleFont,
				title, HorizontalAlign.CENTER);
		titleLabelShadow.setColor(org.andengine.util.color.Color.BLACK);
		mSpriteContainer.attachChild(titleLabelShadow);
		
		AlignedText titleLable = new AlignedText(posX, posY, sTitleFont,
				title, HorizontalAlign.CENTER);
		titleLable.setColor(new org.andengine.util.color.Color(1f, 0.90588236f, 0.7019608f));
		mSpriteContainer.attachChild(titleLable);

		posY = 90 * sFactor;
		float offset = 4 * ContentScale.instance().getScaleFactor();
		org.andengine.util.color.Color color = new org.andengine.util.color.Color(170f / 255, 50f / 255, 55f / 255);
		String text = LocalizationManager.getInstance().translate("Main","DreamJobNoCashAward");
		// The header is centred 55 scaled units right of the background's centre.
		posX = backgroundCenterX + 15
				* sFactor + 40 * sFactor;
		AlignedText headerLabel = new AlignedText(posX, posY - offset * sFactor,
				sFont, text, HorizontalAlign.CENTER);
		headerLabel.setColor(color);
		mSpriteContainer.attachChild(headerLabel);

		final TexturePackTextureRegionLibrary lib = DreamheightsActivity.getInstance()
				.getSpriteSheetManager().getLibByName(DREAMJOB_SHINE_SHEET);
		mAnimationTexture = DreamheightsActivity.getInstance().getSpriteSheetManager()
				.getTextureByName(DREAMJOB_SHINE_SHEET);

		mAnimationRegions = new TextureRegion[ANIMATION_FRAME_COUNT];
		// %04d pads i + 1 to four digits, so i = 0 looks up shine0001.png and i = 7 looks up
		// shine0008.png.
		for (int i = 0; i < ANIMATION_FRAME_COUNT; i++) {
			mAnimationRegions[i] = lib.get(String.format(
					ANIMATION_FRAME_FORMAT, i + 1));
		}
		// Combines the frames into one tiled region over the shine sheet's texture so
		// AnimatedSprite can step through them.
		mTiledRegion = new TiledTextureRegion(
				mAnimationTexture, mAnimationRegions);
		posX = 40 * sFactor;
		// Places the avatar so its bottom edge sits 90 scaled units above the background's bottom
		// edge.
		posY = (mBackgroundRegion.getHeight()) - 90 * sFactor
			- mData.avatarView.getCharacterHeight();

		// The shine is centred on the avatar's centre, then nudged 5 scaled units left and 5 down.
		mShiningAnimation = new AnimatedSprite(posX - 5 * sFactor
				+ mData.avatarView.getCharacterWidth() / 2 - mAnimationRegions[0].getWidth() / 2, 
				posY + 5 * sFactor
				+ mData.avatarView.getCharacterHeight() / 2 - mAnimationRegions[0].getHeight() / 2,
				mTiledRegion, DreamheightsActivity.getInstance().getVertexBufferObjectManager());
		mShiningAnimation.setScale(0.6f);

		// Attached before the avatar so the avatar is drawn over the shine.
		mSpriteContainer.attachChild(mShiningAnimation);

		mData.avatarView.setPosition(posX, posY);
		mSpriteContainer.attachChild(mData.avatarView);

		posY = (mBackgroundRegion.getHeight()) - 80 * sFactor;
		// The heart is centred on x = 18 scaled units, level with the name label beside it.
		posX = 18 * sFactor - mHeartRegion.getWidth() / 2;

		Sprite heart = new TowerSprite(posX, posY, mHeartRegion);
		mSpriteContainer.attachChild(heart);

		float posLabelX = 30 * sFactor;
		float maxWidth = 155 * sFactor;

		AlignedText nameLabel = new AlignedText(posLabelX, posY, sFont,
				mData.avatarName, HorizontalAlign.LEFT);
		nameLabel.setColor(ResourceLocator.BrownText);
		mSpriteContainer.attachChild(nameLabel);
		
		// An empty string is passed for the "user" argument and the result is trimmed; the text is
		// placed right under the name label and wrapped at 155 scaled units.
		text = LocalizationManager
				.getInstance()
				.translate("Main", "DreamJobFilledRestockAward", "user", "").trim();

		AlignedText restockRewardLable = new AlignedText(posLabelX, posY + nameLabel.getHeight(), sFont,
				text, HorizontalAlign.LEFT, maxWidth);
		restockRewardLable.setColor(ResourceLocator.BrownText);
		mSpriteContainer.attachChild(restockRewardLable);
		
		// The goods background's right edge sits 25 scaled units inside the background's right
		// edge, with its vertical centre 65 scaled units above the bottom; the goods icon is then
		// centred in it.
		posX = mBackgroundRegion.getWidth() - 25 * sFactor
				- mGoodsBackgroundRegion.getWidth();
		posY = mBackgroundRegion.getHeight() - 65 * sFactor
				- mGoodsBackgroundRegion.getHeight() / 2;

		Sprite goodsBackground = new TowerSprite(posX, posY, mGoodsBackgroundRegion);
		mSpriteContainer.attachChild(goodsBackground);

		float posIconX = posX + mGoodsBackgroundRegion.getWidth() / 2
				- mData.goodsRegion.getWidth() / 2;
		float posIconY = posY + mGoodsBackgroundRegion.getHeight() / 2
				- mData.goodsRegion.getHeight() / 2;

		Sprite goods = new TowerSprite(posIconX, posIconY,
				mData.goodsRegion);
		mSpriteContainer.attachChild(goods);
		
		posX = backgroundCenterX - (mButtonRegion.getWidth() / 2);
		// The button is centred horizontally with its bottom edge 11 scaled units below the
		// background's bottom edge.
		posY = mBackgroundRegion.getHeight() + 11 * sFactor
				- mButtonRegion.getHeight();

		Sprite button = new TowerSprite(posX, posY, mButtonRegion);
		mSpriteContainer.attachChild(button);
		float buttonX = posX;
		float buttonY = posY;

		text = LocalizationManager.getInstance().translate("Main",
				"DreamJobFilledButtonText");
		posX = backgroundCenterX;
		// Offsetting by FONT_HEIGHT from the button's vertical middle moves the text toward the
		// button's centre.
		posY = mButtonRegion.getHeight() / 2 + posY - FONT_HEIGHT;

		AlignedText buttonLable = new AlignedText(posX, posY, sFont, text,
				HorizontalAlign.CENTER);
		mSpriteContainer.attachChild(buttonLable);
		
		// The hit area uses the button's bounds in the background sprite's coordinates; the same
		// RectF instance is passed to the helper, so any change it makes applies to the hit tests
		// in onTouch.
		mTouchRect = new RectF(buttonX, buttonY,
				mButtonRegion.getWidth() + buttonX, mButtonRegion.getHeight() + buttonY);
		MinimumClickableRectHelper.guaranteeMinimumClickableRect(mTouchRect);
		
	}
}
