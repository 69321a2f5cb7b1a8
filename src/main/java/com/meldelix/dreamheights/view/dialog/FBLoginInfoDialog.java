/*
 * Shows a full-screen popup whose content depends on the EMessageType it is built with. For
 * loginSuccess it shows a titled panel with the translated success text, which is the only text to
 * use the given name, plus invite and later buttons. For the two failure types it shows a smaller
 * panel with the translated error text and one confirm button. Buttons are kept in mBtnList, which
 * onTouch walks. A press lands in onButtonClicked, which acts on it and then forwards the ID to
 * the optional delegate set through setDeleaget. Two sprite-sheet references are taken in the
 * constructor and released in onDetached.
 */
package com.meldelix.dreamheights.view.dialog;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.controller.DreamHeightsSocialController;
import com.meldelix.dreamheights.controller.LocalizationManager;
import com.meldelix.dreamheights.model.DreamheightsStatsManager;
import com.meldelix.dreamheights.view.AlignedText;
import com.meldelix.dreamheights.view.ContentScale;
import com.meldelix.dreamheights.view.ResourceLocator;
import com.meldelix.dreamheights.view.TowerSprite;
import com.meldelix.dreamheights.view.TowerView;
import com.meldelix.dreamheights.view.widget.ImageButton;

import java.util.ArrayList;
import java.util.Iterator;

import org.andengine.entity.primitive.Rectangle;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.font.IFont;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.util.HorizontalAlign;

public class FBLoginInfoDialog extends PopupDialog implements ImageButton.IImageButtonDelegate {
	public static enum EMessageType {
		loginSuccess,
		loginFailed,
		canNotConnectServer
	}
	
	/**
	 * Receives the ID of each pressed button after the dialog has handled the press itself.
	 */
	public interface IFBLoginInfoDialgDelegate {
		public void onButtonClick(int controlID);
	}
	
	private static final String INSENSITIVE_FB_SHEET_FILE_NAME = "insensitive_facebook_login.pvr.ccz";
	private static final String SPRITE_SHEET = "game-exit-dialog.pvr.ccz";
	
	/**
	 * Public, so a delegate can tell which button produced an ID.
	 */
	public static final int FACEBOOK_INVITE_BUTTON_ID = 1;
	public static final int FACEBOOK_INVITE_NOT_NOW = 2;
	public static final int OK_BUTTON = 3;
	private ArrayList<ImageButton> mBtnList;
	private IFBLoginInfoDialgDelegate mDelegate;
	private ImageButton mInviteButton;
	private ImageButton mNotNowButton;
	/**
	 * Kept so onBackKeyPressed can tell which kind of message is showing.
	 */
	private EMessageType mMessage;	
	 
	public FBLoginInfoDialog(EMessageType message, String name) {
		// The popup always takes the tower view's full width and height.
		super(TowerView.instance().getViewWidth(), TowerView.instance().getViewHeight());
		final float width = TowerView.instance().getViewWidth();
		final float height = TowerView.instance().getViewHeight();
		
		mMessage = message;

		// Both sheets are referenced here and released in onDetached, so each add must keep its
		// matching remove.
		DreamheightsActivity.getInstance().getSpriteSheetManager().addSpriteSheetRefCount(SPRITE_SHEET);
		DreamheightsActivity.getInstance().getSpriteSheetManager().addSpriteSheetRefCount(INSENSITIVE_FB_SHEET_FILE_NAME);
		
		Rectangle container = new Rectangle(0, 0, width , height,
				DreamheightsActivity.getInstance().getVertexBufferObjectManager());
		container.setColor(ResourceLocator.TransparentColor);
		attachChild(container);
		
		float scaleFactor = ContentScale.instance().getScaleFactor();
		// Filled per branch below: two buttons on success, one otherwise.
		mBtnList = new ArrayList<ImageButton>();
		
		TextureRegion  bgRegion;
		float bgX, bgY;
		TowerSprite bg;
		// Success uses its own background, and both failure types share the exit-dialog
		// background; either way the background is centred in the container.
		if(message == EMessageType.loginSuccess){
			bgRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("insentive_fb_login_bg.png");
			bgX = (width - bgRegion.getWidth()) / 2;
			bgY = (height - bgRegion.getHeight()) / 2;
			bg = new TowerSprite(bgX, bgY, bgRegion);
			
		}
		else {
			bgRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("bgd_exit_dialog.png");
			bgX = (width - bgRegion.getWidth()) / 2;
			bgY = (height - bgRegion.getHeight()) / 2;
			bg = new TowerSprite(bgX, bgY, bgRegion);
		}
		
		container.attachChild(bg);
		
		// Button labels use the DreamHeights font; titles and message text use Bryant-Bold.
		IFont font = ResourceLocator.instance().getFont("DreamHeights");
		IFont infoFont = ResourceLocator.instance().getFont("Bryant-Bold");
		String infoStr = null;
		switch(message){
		case loginSuccess:
			// Only this message uses the name argument, which is passed to translate along with
			// the key "Name".
			infoStr = LocalizationManager.getInstance().translate("Main", "LoginFacebookSuccess" , "Name" , name);
			break;
		case loginFailed:
			infoStr = LocalizationManager.getInstance().translate("Main", "LoginFacebookFail");
			break;
		case canNotConnectServer:
			infoStr = LocalizationManager.getInstance().translate("Main", "GetUserToVisitFailed");
			
			break;
		}
		AlignedText infoLabel = null;
		if(message == EMessageType.loginSuccess){
			float titleYOffset = scaleFactor * 40;
			AlignedText titleLable = new AlignedText(bgRegion.getWidth() / 2, titleYOffset, infoFont, LocalizationManager.getInstance().translate("Main", "LoginFacebookTitle"), HorizontalAlign.CENTER, bgRegion.getWidth());
			// Scale pivots at the label's centre, so the 1.5 enlargement grows evenly around it.
			titleLable.setScaleCenter(titleLable.getWidth() / 2, titleLable.getHeight() / 2);
			titleLable.setScale(1.5f);
			titleLable.setColor(ResourceLocator.BrownText);
			bg.attachChild(titleLable);
			
			float lineXOffset = scaleFactor * 3;
			float lineYOffset = scaleFactor * 68;
			float lineHeight = scaleFactor * 1;
			float lineWidthOffset = scaleFactor * 20;
			// The thin line starts 3 scaled units in and is 20 scaled units narrower than the
			// background.
			float lineWidth = bg.getWidth() - lineWidthOffset;
			Rectangle separateLine = new Rectangle(lineXOffset, lineYOffset, lineWidth, lineHeight ,
					DreamheightsActivity.getInstance().getVertexBufferObjectManager());
			separateLine.setColor(new org.andengine.util.color.Color(0.6f,0.6f,0.6f,0.3f));
			bg.attachChild(separateLine);
			
			float textXOffset = scaleFactor * 26;
			float textYOffset = scaleFactor * 90;
			if(infoStr != null){
				// The last argument gives the text the background's width minus the left offset on
				// both sides.
				infoLabel = new AlignedText(textXOffset, textYOffset, infoFont, infoStr, HorizontalAlign.LEFT, bgRegion.getWidth() - 2 * textXOffset);
				infoLabel.setColor(ResourceLocator.CraftColor);
				bg.attachChild(infoLabel);
			}
			
			String inviteFriendStr = LocalizationManager.getInstance().translate("Main", "InviteFbFriends");
			TextureRegion inviteBtnRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("button_facebook_short.png");
			mInviteButton = new ImageButton(inviteFriendStr, inviteBtnRegion, null,
					null, font, FACEBOOK_INVITE_BUTTON_ID, this, true);
			// The invite button sits 90 scaled units above the background's bottom edge, while the
			// later button below straddles that edge.
			float inviteYOffset = scaleFactor * (-90);
			mInviteButton.setPosition((bgRegion.getWidth() - inviteBtnRegion.getWidth()) / 2, bgRegion.getHeight() + inviteYOffset);
			bg.attachChild(mInviteButton);
			mBtnList.add(mInviteButton);
			
			String notNowStr = LocalizationManager.getInstance().translate("Main", "Later");
			TextureRegion notNowBtnRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("button_gray_small.png");
			mNotNowButton = new ImageButton(notNowStr, notNowBtnRegion,
					null, null, font, FACEBOOK_INVITE_NOT_NOW, this, true);
			float notNowYOffset = scaleFactor * (-10);
			mNotNowButton.setPosition((bgRegion.getWidth() - notNowBtnRegion.getWidth()) / 2, bgRegion.getHeight() - notNowBtnRegion.getHeight() / 2 + notNowYOffset);
			bg.attachChild(mNotNowButton);
			mBtnList.add(mNotNowButton);
		}
		else{
			float textXOffset = 20 * scaleFactor;
			float textYOffset = 30 * scaleFactor;
			
			if(infoStr != null){
				infoLabel = new AlignedText(textXOffset, textYOffset, infoFont, infoStr, HorizontalAlign.LEFT, bgRegion.getWidth() - 2 * textXOffset);
				infoLabel.setColor(ResourceLocator.BrownText);
				bg.attachChild(infoLabel);
			}
			// Moves the label so its top sits textYOffset above the background's vertical middle,
			// replacing the y given at construction; a background 200 high at scale 1 puts it at y
			// 70.
			if(infoLabel != null)
				infoLabel.setPosition(textXOffset, bgRegion.getHeight()/2 - textYOffset);
			
			String okStr = LocalizationManager.getInstance().translate("Main", "NotyConfirmYes");
			TextureRegion okBtnRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("button_yellow_small.png");
			ImageButton okBtn = new ImageButton(okStr, okBtnRegion,
					null, null, font, OK_BUTTON, this, true);
			float okYOffset = -10 * scaleFactor;
			// Centred horizontally; half the button hangs below the bottom edge, raised by 10
			// scaled units.
			okBtn.setPosition((bg.getWidth() - okBtnRegion.getWidth()) / 2, bg.getHeight() - okBtnRegion.getHeight() / 2 + okYOffset);
			bg.attachChild(okBtn);
			mBtnList.add(okBtn);
		}
		
	}
	
	public void show() {
		TowerView.instance().showDialog(this);
	}
	
	@Override
	public void onButtonClicked(int controlID) {
		switch(controlID){
		// Later and confirm only close the dialog.
		case FACEBOOK_INVITE_NOT_NOW:
		case OK_BUTTON:	
			closeDialog();
			break;
		case FACEBOOK_INVITE_BUTTON_ID:{
			// Opens the social request dialog on the Android UI thread, records a stats count and
			// closes; this case then continues into default, which does nothing.
			DreamheightsActivity.getInstance().runOnUiThread(new Runnable(){
				public void run(){
					DreamHeightsSocialController.getInstance().popupAddRequestDialog();

				}
			});
			DreamheightsStatsManager.getInstance().t_count("neighbor_request", "sendfb_click", "", "", "", "", "1");
			closeDialog();
		}
		default:
			break;
		}
		
		// Every press, of any ID, is forwarded after the dialog's own handling, so the delegate
		// sees it even though the dialog has already asked to close.
		if(mDelegate != null)
			mDelegate.onButtonClick(controlID);
		
	}

	@Override
	public boolean onTouch(TouchEvent event) {
		
		// Same loop as elsewhere: the first button that consumes the event ends it, and true is
		// returned regardless.
		Iterator<ImageButton> it = mBtnList.iterator();
		while(it.hasNext()) {
			ImageButton btn = it.next();
			if(btn.onTouch(event))
				break;
		}
		return true;
	}
	
	/**
	 * Optional; with no delegate set, presses are only handled inside the dialog.
	 */
	public void setDeleaget(IFBLoginInfoDialgDelegate delegate ){
		mDelegate = delegate;
	}

	@Override
	public void onDetached(){
		super.onDetached();
		DreamheightsActivity.getInstance().getSpriteSheetManager().removeSpriteSheetRefCount(SPRITE_SHEET);
		DreamheightsActivity.getInstance().getSpriteSheetManager().removeSpriteSheetRefCount(INSENSITIVE_FB_SHEET_FILE_NAME);

	}

	@Override
	public boolean onBackKeyPressed(){
		// The back key reaches the delegate only for the cannot-connect message, reported as if OK
		// were pressed; other types go straight to the base handling without notifying it.
		if(mDelegate !=null && mMessage == EMessageType.canNotConnectServer)
			mDelegate.onButtonClick(OK_BUTTON);
		return super.onBackKeyPressed();
	}
}
