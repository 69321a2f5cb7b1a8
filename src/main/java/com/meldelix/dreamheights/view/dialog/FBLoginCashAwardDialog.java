/*
 * Builds a modal popup that shows a reward message, a cash icon with a fixed "x 2 !" caption, and
 * two buttons, OK and invite friends. The constructor lays out every element in the background
 * sprite's own coordinates, scaling most offsets by the content scale factor, and puts both
 * buttons in a list that onTouch walks. A press comes back through onButtonClicked. For the invite
 * button it opens the social request dialog on the UI thread and records two stats counts; for any
 * button it then closes the dialog. A sprite-sheet reference taken in the constructor is released
 * in onDetached.
 */
package com.meldelix.dreamheights.view.dialog;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.controller.DreamHeightsSocialController;
import com.meldelix.dreamheights.controller.LocalizationManager;
import com.meldelix.dreamheights.model.DreamheightsStatsManager;
import com.meldelix.dreamheights.view.AlignedText;
import com.meldelix.dreamheights.view.ContentScale;
import com.meldelix.dreamheights.view.ResourceLocator;
import com.meldelix.dreamheights.view.SpriteSheetManager;
import com.meldelix.dreamheights.view.TowerSprite;
import com.meldelix.dreamheights.view.widget.ImageButton;

import java.util.ArrayList;
import java.util.Iterator;

import org.andengine.entity.primitive.Rectangle;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.font.IFont;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.util.HorizontalAlign;

public class FBLoginCashAwardDialog extends PopupDialog implements ImageButton.IImageButtonDelegate{
	private static final String INSENSITIVE_FB_SHEET_FILE_NAME = "insensitive_facebook_login.pvr.ccz";
	/**
	 * Buttons that are offered touches, in the order they were added: OK first, then invite.
	 */
	private ArrayList<ImageButton> mBtnList;
	/**
	 * Control IDs given to each ImageButton and handed back to onButtonClicked; they only need to
	 * differ from each other.
	 */
	private static final int OK_BTN_ID = 1;
	private static final int INVITE_FRIEND_BTN_ID = 2;
	
	
	public FBLoginCashAwardDialog(float width, float height) {
		super(width, height);
		SpriteSheetManager sheetMgr = DreamheightsActivity.getInstance().getSpriteSheetManager();
		// Takes a reference on this sheet for as long as the dialog exists; onDetached drops it,
		// so the two calls must stay paired.
		sheetMgr.addSpriteSheetRefCount(INSENSITIVE_FB_SHEET_FILE_NAME);
		float scaleFactor = ContentScale.instance().getScaleFactor();
		float buttonGap = 10 * scaleFactor;
		mBtnList = new ArrayList<ImageButton>();
		
		// background
		Rectangle container = new Rectangle(0, 0, width , height, DreamheightsActivity.getInstance().getVertexBufferObjectManager());
		container.setColor(ResourceLocator.TransparentColor);
		attachChild(container);
		
		TextureRegion bgRegion = sheetMgr.getRegion("landmarkrewardbg-hd.png");
		TowerSprite bg = new TowerSprite((width - bgRegion.getWidth())/2, (height - bgRegion.getHeight())/2, bgRegion);
		container.attachChild(bg);
		
		
		
		IFont font = ResourceLocator.instance().getFont("Bryant-Bold");
		// show congratulation background; and text
		TextureRegion congratulationBgRegion = sheetMgr.getRegion("congratulation_background.png");
		// Unlike most offsets in this constructor, this one is not multiplied by the scale factor.
		float conBgYOffset = 50;
		float conBgXOffset = (bgRegion.getWidth() - congratulationBgRegion.getWidth())/2;
		
		TowerSprite congratulationBg = new TowerSprite(conBgXOffset, conBgYOffset, congratulationBgRegion);
		bg.attachChild(congratulationBg);
		
		String congratulationStr = LocalizationManager.getInstance().translate("Main", "DreamJobNoCashAward");
		float conLabelXOffset = 40 * scaleFactor;
		float conLabelYOffset = 35 * scaleFactor;
		float conLabelMaxWidth = 160 * scaleFactor;
		AlignedText congratulationLabel = new AlignedText(conLabelXOffset, conLabelYOffset, font, congratulationStr, HorizontalAlign.LEFT);
		// Rotation and scale both pivot on the label's top-left corner, so the tilt and the
		// enlargement keep that corner at the offset point.
		congratulationLabel.setRotationCenter(0, 0);
		congratulationLabel.setRotation(-7);
		congratulationLabel.setScaleCenter(0, 0);
		congratulationLabel.setScale(1.5f);
		// The label is first enlarged 1.5 times. If that is wider than the limit, the scale is
		// reset so the scaled width equals the limit exactly: a 140-wide label becomes 210,
		// exceeds 160, and gets scale 160/140, about 1.14.
		if(congratulationLabel.getWidthScaled() > conLabelMaxWidth)
			congratulationLabel.setScale(conLabelMaxWidth/congratulationLabel.getWidth());
		congratulationBg.attachChild(congratulationLabel);
		
		String youWinStr = LocalizationManager.getInstance().translate("Main", "DreamJobFilledCashAwardPrefix");
		float winLabelXOffset = 40* scaleFactor;
		float winLabelYoffset = 140 * scaleFactor;
		float maxYouWinWidth = 75 * scaleFactor;
		AlignedText youwinLabel = new AlignedText(winLabelXOffset, winLabelYoffset, font, youWinStr, HorizontalAlign.LEFT);
		youwinLabel.setColor(ResourceLocator.BrownText);
		// Here the unscaled width is checked, and only the X pivot is moved to the left edge, so
		// the label shrinks toward its left side.
		if(youwinLabel.getWidth() > maxYouWinWidth){
			youwinLabel.setScaleCenterX(0);
			youwinLabel.setScale(maxYouWinWidth/youwinLabel.getWidth());
		}
		bg.attachChild(youwinLabel);
		
		
		// show cash icon
		TextureRegion cashRegion = sheetMgr.getRegion("cash_award_cash_icon.png");
		float cashXOffset = 120 *scaleFactor;
		float cashYOffset= 115 * scaleFactor;
		
		TowerSprite cash = new TowerSprite(cashXOffset, cashYOffset, cashRegion);
		bg.attachChild(cash);
		
		// x 2 text
		float plus2XOffset = 180 * scaleFactor;
		float plus2YOffset = 140 * scaleFactor;
		AlignedText plus2Label = new AlignedText(plus2XOffset, plus2YOffset, font, "x 2 !", HorizontalAlign.LEFT);
		plus2Label.setColor(ResourceLocator.BrownText);
		bg.attachChild(plus2Label);
		
		// ok button
		String okStr = LocalizationManager.getInstance().translate("Main", "ViewOK");
		TextureRegion okBtnRegion = sheetMgr.getRegion("button_gray_small.png");
		ImageButton okBtn = new ImageButton(okStr, okBtnRegion,
				null, null, font, OK_BTN_ID, this, true);
		bg.attachChild(okBtn);
		mBtnList.add(okBtn);
		
				
		// invite friend button
		String inviteFreindsStr = LocalizationManager.getInstance().translate("Android", "InsensitiveFacebookLoginInvite");
		TextureRegion inviteBtnRegion = sheetMgr.getRegion("button_green_middle.png");
		ImageButton inviteBtn = new ImageButton(inviteFreindsStr, inviteBtnRegion,
				null, null, font, INVITE_FRIEND_BTN_ID, this, true);
		bg.attachChild(inviteBtn);
		mBtnList.add(inviteBtn);
		
		// Negative offset lifts the buttons slightly; with half the button height subtracted
		// below, each button straddles the background's bottom edge.
		float btnYOffset = -10 * scaleFactor;
		// Centres the pair as one group. With a background 400 wide, OK 100, invite 150 and gap
		// 10, okX is (400-100-150-10)/2 = 70 and inviteX is 70+100+10 = 180, leaving 70 on each
		// side.
		float okXOffset = (bgRegion.getWidth() - okBtnRegion.getWidth() - inviteBtnRegion.getWidth() - buttonGap)/2;
		float inviteXOffset = okXOffset + okBtnRegion.getWidth() + buttonGap;
		
		okBtn.setPosition(okXOffset, bgRegion.getHeight() - okBtnRegion.getHeight()/2 + btnYOffset);
		inviteBtn.setPosition(inviteXOffset, bgRegion.getHeight() - inviteBtnRegion.getHeight() /2 + btnYOffset);
		
	}
	
	@Override
	public void onDetached(){
		super.onDetached();
		DreamheightsActivity.getInstance().getSpriteSheetManager().removeSpriteSheetRefCount(INSENSITIVE_FB_SHEET_FILE_NAME);
	}

	@Override
	public void onButtonClicked(int controlID) {
		switch (controlID) {
		case OK_BTN_ID:
			// OK needs no action beyond the close below.
			break;
		case INVITE_FRIEND_BTN_ID:
			// The social dialog is opened on the Android UI thread via runOnUiThread; the two
			// stats counts below run at once on the calling thread without waiting for it.
			DreamheightsActivity.getInstance().runOnUiThread(new Runnable() {
				public void run() {
					DreamHeightsSocialController.getInstance().popupAddRequestDialog();

				}
			});
			DreamheightsStatsManager.getInstance().t_count("neighbor_request", "sendfb_click", "", "", "", "", "1");
			DreamheightsStatsManager.getInstance().t_count("social", "fb_connect", "incentivized", "bonus", "invite_friend", "", "1");
			break;
			
		default:
			break;
		}
		
		// Reached for every ID, so any button press dismisses the dialog.
		closeDialog();
	}

	@Override
	public boolean onTouch(TouchEvent event) {
		// Offers the event to each button in list order and stops at the first that handles it.
		Iterator<ImageButton>	it = mBtnList.iterator();
		while(it.hasNext()) {
			ImageButton btn = it.next();
			if(btn.onTouch(event))
				break;
		}
		// Returns true for every touch, whether or not a button took it.
		return true;
	}

}
