/*
 * Builds the menu panel for an empty apartment: a title, a background with two description lines,
 * and a pay-cash button that rents the room out. Images are fetched by loadResources before any
 * child is built, and text is translated from the Menu section of LocalizationManager. Touches go
 * only to the rent button. A click carrying the rent control id calls the observer's onRentClick,
 * and a reported lack of cash is logged to DreamheightsStatsManager. Positions are design values
 * multiplied by SCALE_FACTOR.
 */
package com.meldelix.dreamheights.view.menu;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.controller.LocalizationManager;
import com.meldelix.dreamheights.model.DreamheightsStatsManager;
import com.meldelix.dreamheights.view.AlignedText;
import com.meldelix.dreamheights.view.ContentScale;
import com.meldelix.dreamheights.view.ResourceLocator;
import com.meldelix.dreamheights.view.TowerSprite;
import com.meldelix.dreamheights.view.widget.PayCashButton;

import org.andengine.entity.sprite.Sprite;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.font.IFont;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.util.HorizontalAlign;

public class ApartmentEmptyRoomView extends MenuContentView implements PayCashButton.IPayCashButtonDelegate {

	/**
	 * Receives rent-out clicks; registered through setObserver.
	 */
	public interface IRentOutObserver {
		public void onRentClick();	
	}
	
	private static final String cashImage = "cash.png";
	private static final String buttonImage = "button_green_large.png";

	/**
	 * Passed to the pay-cash button and compared in onPayCashButtonClicked to recognise its
	 * clicks.
	 */
	private static final int sRentOutControlID = 0; 
	
	private final static int CONTENT_WIDTH = 296;
	private final static int CONTENT_HEIGHT = 258;
	private final static int FONT_HEIGHT = 15;
	
	private IRentOutObserver mObserver;
	private TextureRegion mCashRegion;
	private TextureRegion mButtonBackgroundRegion;
	private TextureRegion mContentBackgroundRegion;
	private PayCashButton mRentButton;
	
	/**
	 * Read once when the class is loaded, so ContentScale must already hold its scale factor
	 * before this view is first used.
	 */
	private static final float SCALE_FACTOR = ContentScale.instance().getScaleFactor();
	private static final String contentBackgroundImage = "majorinfobg.png";
	
	
	public ApartmentEmptyRoomView(float pX, float pY, float pWidth, float pHeight){	
		super(pX, pY, pWidth, pHeight);
		// Must come before the children below, which all read the regions it sets.
		loadResources();
		IFont fontPrimary = ResourceLocator.instance().getFont("DreamHeights");
		IFont fontBryant = ResourceLocator.instance().getFont("Bryant-Bold");
		

		// Set title
		String s = LocalizationManager.getInstance().translate("Menu", "EmptyRoomTitle");
		AlignedText titleLabel = new AlignedText(15*SCALE_FACTOR, 10*SCALE_FACTOR, fontPrimary, s, HorizontalAlign.LEFT);
		titleLabel.setColor(ResourceLocator.BrownText);
		this.attachChild(titleLabel);
		
		// Set content
		Sprite contentBackground = new TowerSprite(20*SCALE_FACTOR, (108*SCALE_FACTOR) - mContentBackgroundRegion.getHeight() , mContentBackgroundRegion);
		this.attachChild(contentBackground);
		
		s = LocalizationManager.getInstance().translate("Menu", "EmptyRoomDesc1");
		AlignedText contentLabel1 = new AlignedText(18*SCALE_FACTOR, mContentBackgroundRegion.getHeight() - 35*SCALE_FACTOR - FONT_HEIGHT*SCALE_FACTOR, fontBryant, s, HorizontalAlign.LEFT);
		contentLabel1.setColor(ResourceLocator.BrownText);
		contentBackground.attachChild(contentLabel1);
		
		s = LocalizationManager.getInstance().translate("Menu", "EmptyRoomDesc2");
		AlignedText contentLabel2 = new AlignedText(18*SCALE_FACTOR, mContentBackgroundRegion.getHeight() - 17*SCALE_FACTOR - FONT_HEIGHT*SCALE_FACTOR, fontBryant, s, HorizontalAlign.LEFT);
		contentLabel2.setColor(ResourceLocator.GreenText);
		contentBackground.attachChild(contentLabel2);
		
		// Set buttons
		s = LocalizationManager.getInstance().translate("Menu", "EmptyRoomRent");
		// If the translation is "Rent", the label reads " x 1 Rent".
		String number = String.format(" x %d %s", 1, s);
		mRentButton = new PayCashButton(number, mButtonBackgroundRegion, mCashRegion, fontBryant, sRentOutControlID, this, 1, true);
		// Each offset subtracts half the button's size from a scaled design point. With a scale
		// factor of 1 and a button 100 wide, the x offset is 188 - 50 = 138.
		float rentButtonOffsetX = 188*SCALE_FACTOR - mRentButton.getWidth()/2;
		float rentButtonOffsetY = 163*SCALE_FACTOR - mRentButton.getHeight()/2;
		mRentButton.setPosition(rentButtonOffsetX, rentButtonOffsetY);
		this.attachChild(mRentButton);
	}	
	
	private void loadResources()
	{
		mContentBackgroundRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion(contentBackgroundImage);
		mCashRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion(cashImage);
		mButtonBackgroundRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion(buttonImage);
	}
	
	@Override
	public void ztrackLackOfCash(int controlID, int cashCost) 
	{
		DreamheightsStatsManager.getInstance().t_count("game_actions", "lack_of_cash", "rentout", String.valueOf(cashCost), "", "", "1");
	}
	
	@Override
	public void onPayCashButtonClicked(int controlID) {
		// Clicks that arrive while no observer is set are dropped.
		if (controlID == sRentOutControlID && mObserver != null) {
			mObserver.onRentClick();
		}
	}

	@Override
	public boolean onTouch(TouchEvent event) {
		boolean bHandled = false;
		if (mRentButton != null) {
			bHandled = mRentButton.onTouch(event);
		}
		return bHandled;
	}
	
	public void setObserver(IRentOutObserver obs) {
		mObserver = obs;
	}
	
}
