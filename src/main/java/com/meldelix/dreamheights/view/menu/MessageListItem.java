/*
 * A list row for one incoming neighbor request event. It shows the sender's picture, starting as a
 * placeholder that is swapped out when the picture manager calls back with a downloaded picture.
 * It also shows the event's body text, an accept button and an ignore button. Touches are tested
 * against stored local rectangles: a press inside a button arms it, and a release inside that same
 * armed button fires accept or cancel. Either action posts the server call to the UI thread, then
 * has the delegate drop the row and unregisters the row from the picture manager; detaching
 * unregisters as well.
 */
package com.meldelix.dreamheights.view.menu;

import android.graphics.RectF;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.social.DreamheightsFacebookUserManager;
import com.meldelix.dreamheights.social.ZMCEvent;
import com.meldelix.dreamheights.social.ZMCManager;
import com.meldelix.dreamheights.ui.MinimumClickableRectHelper;
import com.meldelix.dreamheights.view.AlignedText;
import com.meldelix.dreamheights.view.ContentScale;
import com.meldelix.dreamheights.view.ResourceLocator;
import com.meldelix.dreamheights.view.TowerSprite;
import com.meldelix.dreamheights.view.widget.ListItemRectangle;

import org.andengine.entity.sprite.Sprite;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.font.IFont;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.color.Color;

public class MessageListItem extends ListItemRectangle implements DreamheightsFacebookUserManager.IFacebookUserPictureDelegate {
	public interface IMessageListItemDelegate{
		void removeItem(MessageListItem item);
	}
	/**
	 * Read once at class load; layout values are design units multiplied by it, so with a factor
	 * of 1.5 ITEM_HEIGHT is (int)(72 * 1.5) = 108.
	 */
	public static final float FACTOR = ContentScale.instance().getScaleFactor();
	public static final int ITEM_HEIGHT = (int)(72 * FACTOR);
	private RectF mAcceptButtonRect;
	private RectF mCancelButtonRect;
	/**
	 * Set on ACTION_DOWN and tested on ACTION_UP, so a button fires only when the press and the
	 * release both land on it.
	 */
	boolean mAcceptButtonClicked; 
	boolean mCancelButtonClicked;
	private ZMCEvent mZMCEvent;
	private IMessageListItemDelegate mDelegate;
	/**
	 * Reused for every touch to avoid allocating an array per event.
	 */
	private float[] mTouchPoint = new float[2];
	private float[] mConvertPoint = new float[2];
	private TowerSprite mDefaultPic;
	
	public MessageListItem(float pX, float pY, float pWidth, float pHeight, ZMCEvent event, IMessageListItemDelegate delegate) {
		super(pX, pY, pWidth, pHeight);
		
		mZMCEvent = event;
		mDelegate = delegate;
		
		IFont font = ResourceLocator.instance().getFont("Bryant-Bold");
		
		TextureRegion pictureRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("icon_facebook_none_small.png");
		mDefaultPic = new TowerSprite(6 * FACTOR, 12 * FACTOR, pictureRegion);
		this.attachChild(mDefaultPic);
		
		// A download is requested only when picSquare is neither null nor the literal text "null";
		// otherwise the placeholder stays.
		if(event.eventData.picSquare != null && !event.eventData.picSquare.equals("null")) {
			DreamheightsFacebookUserManager.getInstance().downloadPictureWithDelegate(event.eventData.zid, event.eventData.picSquare, this);
		}
		
		TextureRegion pictureFrameRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("friendFrame.png");
		Sprite pictureFrame = new TowerSprite(4 * FACTOR, 10 * FACTOR, pictureFrameRegion);
		this.attachChild(pictureFrame);
		
		// Only the first stage entry supplies text, so stageData must hold at least one element.
		String content = event.stageData.get(0).bodyText;
		// Wrapping at pWidth - 180 units keeps the text clear of the accept button at pWidth - 128
		// and the ignore button at pWidth - 24.
		AlignedText invitation = new AlignedText(50 * FACTOR, 10 * FACTOR, font, content, HorizontalAlign.LEFT, pWidth - 180 * FACTOR);
		invitation.setColor(ResourceLocator.BrownText);
		this.attachChild(invitation);
		
		TextureRegion acceptButtonRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("button_green_small.png");
		Sprite acceptButton = new TowerSprite(pWidth - 128 * FACTOR, 10 * FACTOR, acceptButtonRegion);		
		this.attachChild(acceptButton);
		// The rectangle is in item-local coordinates, the same space onTouch converts touches
		// into.
		mAcceptButtonRect = new RectF((float)acceptButton.getX(), (float)acceptButton.getY(),
				(float)(acceptButton.getX() + acceptButton.getWidth()), 
				(float)(acceptButton.getY() + acceptButton.getHeight()));
		// Can enlarge the rectangle so that a small button is still easy to hit; touches use the
		// enlarged rectangle.
		MinimumClickableRectHelper.guaranteeMinimumClickableRect(mAcceptButtonRect);		
		
		String buttonText = 
			event.stageData.get(0).buttonText;
		
		// The label is a child of the button, so its position is relative to the button; placing
		// it at half the region width with center alignment centers it horizontally.
		AlignedText acceptLabel = new AlignedText(acceptButtonRegion.getWidth() / 2, 15 * FACTOR, font, buttonText, HorizontalAlign.CENTER);
		acceptLabel.setColor(Color.BLACK);
		acceptButton.attachChild(acceptLabel);
		
		TextureRegion cancleButtonRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("btn_ignore.png");
		Sprite cancelButton = new TowerSprite(pWidth - 24 * FACTOR, 20 * FACTOR, cancleButtonRegion);
		this.attachChild(cancelButton);
		mCancelButtonRect = new RectF((float)cancelButton.getX(), (float)cancelButton.getY(),
				(float)(cancelButton.getX() + cancelButton.getWidth()), 
				(float)(cancelButton.getY() + cancelButton.getHeight()));
		MinimumClickableRectHelper.guaranteeMinimumClickableRect(mCancelButtonRect);	
	}
	
	public boolean onTouch(TouchEvent pSceneTouchEvent) {
		mTouchPoint[0] = pSceneTouchEvent.getX();
		mTouchPoint[1] = pSceneTouchEvent.getY();
		mConvertPoint = convertSceneToLocalCoordinates(mTouchPoint);
		if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_DOWN){
			if(mAcceptButtonRect.contains(mConvertPoint[0], mConvertPoint[1])){
				this.mAcceptButtonClicked = true;
				return true;
			}else if(mCancelButtonRect.contains(mConvertPoint[0], mConvertPoint[1])){
				this.mCancelButtonClicked = true;
				return true;
			}			
		}else if (pSceneTouchEvent.getAction() == TouchEvent.ACTION_UP){
			// If both buttons are somehow armed, accept is checked first and wins.
			if((this.mAcceptButtonClicked && mAcceptButtonRect.contains(mConvertPoint[0], mConvertPoint[1]))){
				this.onAccept();
				return true;
			}else if(this.mCancelButtonClicked && mCancelButtonRect.contains(mConvertPoint[0], mConvertPoint[1])){
				this.onCancel();
				return true;
			}
		}
		return false;	
	}
	
	private void onAccept(){
		DreamheightsActivity.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {	
				// The server call runs on the Android UI thread, not on the engine thread that
				// handles the touch.
				ZMCManager.getInstance().acceptNeighbor(mZMCEvent.id, mZMCEvent.fromZID);
			}
		});
		// The row is removed at once, without waiting for the server call to finish.
		this.remove();
	}
	
	private void onCancel(){
		DreamheightsActivity.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {	
				ZMCManager.getInstance().removeEvent(mZMCEvent.id);
			}
		});
		this.remove();
	}
	
	private void remove(){
		if(mDelegate != null){
			mDelegate.removeItem(this);
		}
		// Unregistering stops later picture callbacks from reaching a row that is no longer shown.
		DreamheightsFacebookUserManager.getInstance().removeDelegateById(mZMCEvent.eventData.zid);
	}
	
	@Override
	public void onDetached() {
		//make sure we have unregistered from the facebook user manager
		DreamheightsFacebookUserManager.getInstance().removeDelegateById(mZMCEvent.eventData.zid);
	}

	/**
	 * The downloaded picture takes the placeholder's place and is scaled from its top-left corner
	 * to the placeholder's size, e.g. a 40-unit placeholder and an 80-unit picture give a scale of
	 * 0.5. It is inserted at child position 0 so it is drawn before the frame and the other
	 * children.
	 */
	public void onFacebookUserPictureCreated(long fbid, TextureRegion picRegion) {
		mDefaultPic.detachSelf();
		TowerSprite fbPic = new TowerSprite(
				mDefaultPic.getX(), mDefaultPic.getY(), picRegion);
		fbPic.setScaleCenter(0, 0);
		fbPic.setScaleX(mDefaultPic.getWidth() / picRegion.getWidth());
		fbPic.setScaleY(mDefaultPic.getHeight() / picRegion.getHeight());
		attachChild(fbPic, 0);
	}
}
