/*
 * Builds a popup with a localized title, two usage lines and an OK button on a centered panel, all
 * drawn from a sprite sheet whose reference count the constructor raises. Touches go only to the
 * OK button, which reports clicks back through onButtonClicked. On an OK click the dialog closes,
 * releases its sprite sheet reference and stores, through the controller, a time one week ahead.
 */
package com.meldelix.dreamheights.notification;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.controller.LocalizationManager;
import com.meldelix.dreamheights.view.AlignedText;
import com.meldelix.dreamheights.view.ContentScale;
import com.meldelix.dreamheights.view.ResourceLocator;
import com.meldelix.dreamheights.view.TowerSprite;
import com.meldelix.dreamheights.view.dialog.PopupDialog;
import com.meldelix.dreamheights.view.widget.ImageButton;

import org.andengine.entity.primitive.Rectangle;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.font.IFont;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.color.Color;

/**
 * Dream heights notification tip usages popup dialog.
 */
public class NotificationTipPopupDialog extends PopupDialog implements ImageButton.IImageButtonDelegate {
	
	/**
	 * Handed to the OK button as its control ID and matched in onButtonClicked to recognise that
	 * button's clicks.
	 */
	private static final int OK_BUTTON_ID = 1;
	/**
	 * Full-size transparent rectangle, so the panel can be centered in the dialog's whole area.
	 */
	private Rectangle mContainer;//Contains all elements
	ImageButton mOKButton;
	

	public NotificationTipPopupDialog(float maxWidth, float maxHeight) {
		super(maxWidth, maxHeight);		
		float contentScale = ContentScale.instance().getScaleFactor();
		
		mContainer = new Rectangle(0, 0, maxWidth, maxHeight, DreamheightsActivity.getInstance().getVertexBufferObjectManager());
		mContainer.setColor(ResourceLocator.TransparentColor);
		this.attachChild(mContainer);
		
		// The reference is taken before any getRegion lookup on this sheet and is balanced by the
		// removal in onButtonClicked.
		DreamheightsActivity.getInstance().getSpriteSheetManager().addSpriteSheetRefCount("notification-tip-sprite-sheet.pvr.ccz");
		
		TextureRegion backgroundTextureRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("mianban.png");
		// Centers the panel, e.g. a max width of 800 and a region width of 400 give containerX =
		// 400 - 200 = 200.
		float containerX = mMaxWidth / 2 - backgroundTextureRegion.getWidth() / 2;
		float containerY = mMaxHeight / 2 - backgroundTextureRegion.getHeight() / 2;
		TowerSprite backgroundSprite = new TowerSprite(containerX, containerY, backgroundTextureRegion);
		mContainer.attachChild(backgroundSprite);
				
		String titleString = LocalizationManager.getInstance().translate("Main", "NotyTipsTitle");
		IFont font = ResourceLocator.instance().getFont("Bryant-Bold");
		// The title is attached to the panel, so x is the panel's horizontal middle in panel
		// coordinates and y scales with the content scale.
		AlignedText title = new AlignedText(backgroundTextureRegion.getWidth() / 2, 20 * contentScale, font, titleString, HorizontalAlign.CENTER); 
		title.setColor(Color.WHITE);
		backgroundSprite.attachChild(title);

		//OK Button
		String okString = LocalizationManager.getInstance().translate("Main", "NotyConfirmYes");
		TextureRegion yellowbuttonTextureRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("button_yellow_small.png");
		mOKButton = new ImageButton(okString, yellowbuttonTextureRegion, null, font, OK_BUTTON_ID, this, true);
		// Centers the button across the panel and sets it 30 scaled units above the panel's bottom
		// edge.
		mOKButton.setPosition((backgroundTextureRegion.getWidth() - yellowbuttonTextureRegion.getWidth()) / 2, backgroundTextureRegion.getHeight() - 30 * contentScale);
		backgroundSprite.attachChild(mOKButton);
		
		//Usages
		String usages1 = LocalizationManager.getInstance().translate("Main", "NotyTipsBBody1");
		AlignedText usages1Text = new AlignedText(25 * contentScale, 75 * contentScale, font, usages1, HorizontalAlign.LEFT); 
		usages1Text.setColor(ResourceLocator.BrownText);
		backgroundSprite.attachChild(usages1Text);
		
		//Usages
		String usages2 = LocalizationManager.getInstance().translate("Main", "NotyTipsBBody2");
		AlignedText usages2Text = new AlignedText(25 * contentScale, 135 * contentScale, font, usages2, HorizontalAlign.LEFT); 
		usages2Text.setColor(ResourceLocator.BrownText);
		backgroundSprite.attachChild(usages2Text);
	}
	
	
	@Override
	public boolean onTouch(TouchEvent touchEvent) {
		// Only the OK button gets touches, and its handled result is returned as the dialog's.
		return mOKButton.onTouch(touchEvent); 		
	}

	/*******************************************************************
	 * IImageButtonDelegate methods
	 *******************************************************************/
	@Override
	public void onButtonClicked(int controlID) {
		if (controlID == OK_BUTTON_ID) {
			this.closeDialog();
			DreamheightsActivity.getInstance().getSpriteSheetManager().removeSpriteSheetRefCount("notification-tip-sprite-sheet.pvr.ccz");
			// Seconds since the epoch plus 7*24*60*60 = 604800, so a current value of 1,000,000 s
			// becomes 1,604,800 s, one week later.
			long buttonDelaytime = System.currentTimeMillis() / 1000 + 7 * 24 * 60 * 60;
			
			DreamheightsApplication.getController().setNotificationPopupTime(buttonDelaytime);
		}
	}

}
