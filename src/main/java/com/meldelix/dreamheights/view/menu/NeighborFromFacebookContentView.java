/*
 * A menu panel for adding neighbors from Facebook with two layouts. Logged out, it shows an info
 * box and a centered connect button. Logged in, it shows a scrollable friend list, an add-selected
 * button, and the same Facebook button moved to the bottom and relabeled as invite. The caller
 * drives it: changeButtonState when the login state changes, resetAppFriendsList to show a loading
 * spinner, setFacebookAppFriendsList when friends arrive, and setFacebookFriendPicture as pictures
 * load. Button presses come in through onButtonClicked and go to the delegate. onTouch routes each
 * gesture by hit rectangles to one target, which keeps the gesture until the next press.
 */
package com.meldelix.dreamheights.view.menu;

import android.graphics.RectF;
import android.view.GestureDetector;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.controller.LocalizationManager;
import com.meldelix.dreamheights.model.DreamheightsStatsManager;
import com.meldelix.dreamheights.ui.MinimumClickableRectHelper;
import com.meldelix.dreamheights.view.AlignedText;
import com.meldelix.dreamheights.view.ContentScale;
import com.meldelix.dreamheights.view.ResourceLocator;
import com.meldelix.dreamheights.view.TouchEventDispatcher;
import com.meldelix.dreamheights.view.TowerSprite;
import com.meldelix.dreamheights.view.widget.ImageButton;
import com.meldelix.dreamheights.view.widget.ListScrollRectangle;
import com.meldelix.dreamheights.view.widget.LoadingSprite;

import java.util.ArrayList;

import org.andengine.entity.IEntity;
import org.andengine.entity.sprite.Sprite;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.font.IFont;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.util.HorizontalAlign;

public class NeighborFromFacebookContentView extends MenuContentView implements ImageButton.IImageButtonDelegate {
	
	private static final String TAG = NeighborFromFacebookContentView.class.getSimpleName();
	
	public interface INeighborFromFacebookButtonDelegate {
		public void onInviteFacebookFrineds();
		public void onConnectClick();
		public void onAddSelectedFriendsRequest(ArrayList<Long> selectedFriends);
	}
	
	public static final int FACEBOOK_LOGIN_BUTTON_ID = 1;
	public static final int FACEBOOK_ADD_SELECTED_BUTTON_ID = 2;
	private INeighborFromFacebookButtonDelegate mDelegate;

	private String mLoginFacebookLabel;
	private String mInviteFacebookFriendLabel;
	private Sprite mInviteMoreFriendBackground;
	private Sprite mLoginInfoBackground;
	private ImageButton mFacebookButton;
	private ImageButton mAddSelectedFriendButton;
	private ListScrollRectangle mScroller;
	private RectF mFacebookBtnRect;
	private RectF mAddFreindBtnRect;
	private RectF mScrollRect;
	private LoadingSprite mLoadingSprite;
	private boolean mLogin;
	private TouchEventDispatcher.ITouchEventListener mTouchTarget;
	
	public NeighborFromFacebookContentView(float pX, float pY, float pWidth,
			float pHeight) {
		super(pX, pY, pWidth, pHeight);
		
		float FACTOR = ContentScale.instance().getScaleFactor();
		IFont font = ResourceLocator.instance().getFont("Bryant-Bold");
		String title = LocalizationManager.getInstance().translate("Main", "AddNeighborTitle");
		AlignedText shareToLabel = new AlignedText(
				10 * FACTOR, 
				10 * FACTOR, 
				font, 
				title, HorizontalAlign.LEFT);
		shareToLabel.setColor(ResourceLocator.BlueText);
		// A title wider than the panel minus a 10-unit margin on each side is shrunk from its left
		// edge, e.g. a 300-unit title with 280 units of room gets scale 280/300 ≈ 0.93.
		if(shareToLabel.getWidth() > pWidth - 20 * FACTOR) {
			shareToLabel.setScaleCenterX(0);
			shareToLabel.setScale((pWidth - 20 * FACTOR) / shareToLabel.getWidth());
		}
		this.attachChild(shareToLabel);
		
		TextureRegion lineRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("panel_split_line.png");
		// The split line sits so that its bottom edge is at 30 units, where the scroller begins.
		Sprite textLine = new TowerSprite(0, 30 * FACTOR - lineRegion.getHeight(), lineRegion);
		this.attachChild(textLine);
		
		TextureRegion infoBackgroundRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("tip_bk.png");
		float startX = (pWidth - infoBackgroundRegion.getWidth()) / 2;
		// The info box's bottom edge sits at the panel's vertical middle.
		float startY = pHeight/2 - infoBackgroundRegion.getHeight();
		mLoginInfoBackground = new TowerSprite(startX, startY, infoBackgroundRegion);
		this.attachChild(mLoginInfoBackground);
		
		String info = LocalizationManager.getInstance().translate("Main", "AddNeighborByFB");
		AlignedText infoLabel = new AlignedText(
				10 * FACTOR, 
				10 * FACTOR, 
				font, 
				info, HorizontalAlign.LEFT,
				mLoginInfoBackground.getWidth() - 20 * FACTOR);
		infoLabel.setColor(ResourceLocator.BlueText);
		mLoginInfoBackground.attachChild(infoLabel);
		
		/** invite more friends background **/
		mInviteMoreFriendBackground = new TowerSprite(
				startX,
				startY, infoBackgroundRegion);
		this.attachChild(mInviteMoreFriendBackground);
		
		mInviteFacebookFriendLabel = LocalizationManager.getInstance().translate("Main", "InviteFbFriends");
		// The message text has a buttonTitle placeholder filled with the invite label, so the text
		// names the button it refers to.
		String invInfo = LocalizationManager.getInstance().translate("Main", "HaveNoPlayingFriends", "buttonTitle", mInviteFacebookFriendLabel);
		AlignedText inviteInfoLabel = new AlignedText(
				10 * FACTOR, 
				15 * FACTOR, 
				font, 
				invInfo, HorizontalAlign.LEFT,
				mInviteMoreFriendBackground.getWidth() - 20 * FACTOR);
		inviteInfoLabel.setColor(ResourceLocator.BlueText);		
		this.mInviteMoreFriendBackground.attachChild(inviteInfoLabel);
		mInviteMoreFriendBackground.setVisible(false);
		
		TextureRegion facebookRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("facebooklogin.png");
		TextureRegion grayRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("facebooklogingray.png");
		TextureRegion facebookIconRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("facebooicon.png");
		mLoginFacebookLabel = LocalizationManager.getInstance().translate("Main", "ConnetFacebook");
		mFacebookButton = new ImageButton(mLoginFacebookLabel, facebookRegion, grayRegion, facebookIconRegion, font, 
				FACEBOOK_LOGIN_BUTTON_ID, this, true);
		// This is the starting spot just below the info box with a 5-unit gap; changeButtonState
		// moves the button later.
		mFacebookButton.setPosition((pWidth - facebookRegion.getWidth())/2, (infoBackgroundRegion.getHeight() + startY + 5 * FACTOR));
		this.attachChild(mFacebookButton);
		// This rectangle must be refreshed whenever the button moves, as changeButtonState does.
		mFacebookBtnRect = new RectF((float)mFacebookButton.getX(), (float)mFacebookButton.getY(),
				(float)(mFacebookButton.getX() + mFacebookButton.getWidth()), 
				(float)(mFacebookButton.getY() + mFacebookButton.getHeight()));
		
		String addSelectedFriendLabel = LocalizationManager.getInstance().translate("Main", "AddNeighborButton");
		mAddSelectedFriendButton = new ImageButton(addSelectedFriendLabel, facebookRegion, grayRegion, null, font, FACEBOOK_ADD_SELECTED_BUTTON_ID, this, true);
		mAddSelectedFriendButton.setPosition((pWidth - facebookRegion.getWidth())/2, 
				pHeight - facebookRegion.getHeight() * 2 - 20 * FACTOR);
		// Starts disabled and hidden; changeButtonState(true) shows it and a non-empty friend list
		// enables it.
		mAddSelectedFriendButton.setEnable(false);
		this.attachChild(mAddSelectedFriendButton);
		mAddFreindBtnRect = new RectF((float)mAddSelectedFriendButton.getX(), (float)mAddSelectedFriendButton.getY(),
				(float)(mAddSelectedFriendButton.getX() + mAddSelectedFriendButton.getWidth()), 
				(float)(mAddSelectedFriendButton.getY() + mAddSelectedFriendButton.getHeight()));
		MinimumClickableRectHelper.guaranteeMinimumClickableRect(mAddFreindBtnRect);
		mAddSelectedFriendButton.setVisible(false);
		
		/** create facebook application friends list **/
		mScroller = new ListScrollRectangle(
				0, 30 * FACTOR,
				pWidth, pHeight - facebookRegion.getHeight() * 2 - 50 * FACTOR);		
		this.attachChild(mScroller);
		mScroller.setVisible(false);
		mScroller.setOnHud(true);
		// Captured once; the scroller does not move in the code shown, so the rectangle stays
		// valid.
		mScrollRect = new RectF(mScroller.getX(), mScroller.getY(),
				mScroller.getX() + mScroller.getWidth(), mScroller.getY() + mScroller.getHeight());
	}
	
	public void setNeighborFromFacebookDelegate(INeighborFromFacebookButtonDelegate delegate) {
		mDelegate = delegate;
	}
	
	public void onButtonClicked(int buttonID) {
		// Without a delegate every button press is ignored.
		if(mDelegate != null) {
			switch(buttonID) {
			case FACEBOOK_LOGIN_BUTTON_ID:
				// One button does two jobs: when logged in it invites friends, otherwise it
				// records a stats count and asks the delegate to connect.
				if(mLogin)
					mDelegate.onInviteFacebookFrineds();
				else {
					DreamheightsStatsManager.getInstance().t_count("fblogin","addfbfriend_page", "", "", "", "", "1");
					mDelegate.onConnectClick();
				}
				break;
			case FACEBOOK_ADD_SELECTED_BUTTON_ID:
				ArrayList<Long> requestFriends = getSelectedAppFriendIds();
				// An empty selection does nothing. Otherwise a spinner is centered on the list
				// area and the button is disabled until setFacebookAppFriendsList runs.
				if(requestFriends.size() > 0) {
					mDelegate.onAddSelectedFriendsRequest(requestFriends);
					mLoadingSprite = new LoadingSprite((mScrollRect.left + mScrollRect.right)/2, (mScrollRect.top + mScrollRect.bottom)/2);
					this.attachChild(mLoadingSprite);
					mAddSelectedFriendButton.setEnable(false);
				}
				break;
			}
		}
	}
	
	public void setFacebookLoginButtonEnable(boolean enable) {
		mFacebookButton.setEnable(enable);
	}
	
	public void setFacebookAppFriendsList(FriendInfo[] friends) {
		// Assumes a spinner exists, so resetAppFriendsList or an add request must come before this
		// call.
		mLoadingSprite.detachSelf();
		mLoadingSprite = null;
		if(friends != null && friends.length != 0) {
			mAddSelectedFriendButton.setEnable(true);
			mScroller.setVisible(true);
			// The old rows are cleared before rebuilding so that repeated deliveries do not stack
			// duplicate rows.
			mScroller.removeAllFromList();
			createAppFriendList(friends);
		} else {
			// A null or empty result hides the list and shows the invite message instead.
			mScroller.setVisible(false);
			mInviteMoreFriendBackground.setVisible(true);
			mAddSelectedFriendButton.setEnable(false);
		}
	}
	
	public void setFacebookFriendPicture(long fb_id, TextureRegion picRegion)
	{
		// The search stops at the first friend row whose setPicture returns true.
		int count = mScroller.getChildCount();
		for( int nIndex = 0; nIndex < count; ++nIndex )
		{
			IEntity child = mScroller.getChild(nIndex);
			if((child instanceof AppFriendListItem) && ((AppFriendListItem)child).setPicture( fb_id, picRegion ) )
				break;
		}
	}
	
	public void changeButtonState(boolean mLoginFacebook) {
		mLogin = mLoginFacebook;
		// Logged in, the button moves to 5 units above the bottom, its hit rectangle follows, and
		// it becomes the invite button; only this branch re-enables it.
		if(mLoginFacebook) {
			mFacebookButton.setPosition(mFacebookButton.getX(), 
					this.getHeight() - mFacebookButton.getHeight() - 5 * ContentScale.instance().getScaleFactor());
			mFacebookBtnRect.set(mFacebookButton.getX(), mFacebookButton.getY(),
					mFacebookButton.getX() + mFacebookButton.getWidth(), 
					mFacebookButton.getY() + mFacebookButton.getHeight());
			mFacebookButton.changeButtonText(mInviteFacebookFriendLabel);
			mFacebookButton.setEnable(true);
			mLoginInfoBackground.setVisible(false);
			mAddSelectedFriendButton.setVisible(true);
		}else {
			// Logged out, the button is centered vertically and the list, the invite message and
			// the add button are hidden.
			mFacebookButton.setPosition(mFacebookButton.getX(), 
					this.getHeight()/2 - mFacebookButton.getHeight()/2);
			mFacebookBtnRect.set(mFacebookButton.getX(), mFacebookButton.getY(),
					mFacebookButton.getX() + mFacebookButton.getWidth(), 
					mFacebookButton.getY() + mFacebookButton.getHeight());
			mFacebookButton.changeButtonText(mLoginFacebookLabel);
			mLoginInfoBackground.setVisible(true);
			mAddSelectedFriendButton.setVisible(false);
			mInviteMoreFriendBackground.setVisible(false);
			mScroller.setVisible(false);
		}
	}
	
	/**
	 * create application friends list, three friends per list item
	 * @param friends
	 */
	private void createAppFriendList(FriendInfo[] friends) {
		int length = friends.length;
		// Each row takes three friends; missing ones are passed as null, e.g. 7 friends give rows
		// starting at 0, 3 and 6, and the last row has only its first slot filled.
		for(int i = 0; i < length; i += 3) {
			FriendInfo firstInfo = friends[i];
			FriendInfo secondInfo = null;
			FriendInfo thirdInfo = null;
			
			if(i+1 < length) {
				secondInfo = friends[i+1];
			}
			
			if(i+2 < length) {
				thirdInfo = friends[i+2];
			}
			
			AppFriendListItem listItem = new AppFriendListItem(0, 0, this.getWidth(), false, null);
			listItem.setFriendInfo(firstInfo, secondInfo, thirdInfo);
			mScroller.addToList(listItem);
		}
	}
	
	@Override
	public boolean onTouch(TouchEvent pSceneTouchEvent) {
		final float[] localCoordinates =
				convertSceneToLocalCoordinates(pSceneTouchEvent.getX(),
						pSceneTouchEvent.getY());
		// On a press the target is chosen in priority order: add button, then Facebook button,
		// then list. Later events of the gesture go to that target even outside its area; a press
		// that hits nothing falls back to the base class.
		if(pSceneTouchEvent.isActionDown()){
			mTouchTarget = null;
			if(mAddFreindBtnRect.contains(localCoordinates[0],localCoordinates[1])){
				mTouchTarget = mAddSelectedFriendButton;
			}else if(mFacebookBtnRect.contains(localCoordinates[0], localCoordinates[1])){
				mTouchTarget = mFacebookButton;
			}else if(mScrollRect.contains(localCoordinates[0], localCoordinates[1])){
				mTouchTarget = mScroller;
			}
			if(mTouchTarget != null){
				return mTouchTarget.onTouch(pSceneTouchEvent);
			}
		}else{
			if(mTouchTarget != null){
				return mTouchTarget.onTouch(pSceneTouchEvent);
			}
		}
		return super.onTouch(pSceneTouchEvent);
	}
	
	@Override
	public GestureDetector.OnGestureListener getGestureListener() {
		// Gestures follow the touch target, so flings on the list reach the scroller's own
		// listener.
		if(mTouchTarget == mScroller){
			return mScroller.getGestureListener();
		}
		return super.getGestureListener();
	}
	
	public void onAttached() {
		// Gives the scroller the panel's scene offset, which is known only once the panel is
		// attached, so the scroller can convert coordinates.
		final float[] newCou = convertLocalToSceneCoordinates(0, 0);
		mScroller.setConverCoord(newCou[0], newCou[1]);
		mScroller.enableConvert(true);
		super.onAttached();
	}
	
	public void onDetached() {
		// Rows are dropped on detach; they are rebuilt by the next setFacebookAppFriendsList.
		mScroller.removeAllFromList();
		super.onDetached();
	}
	
	/**
	 * clear the facebook application friends list and show the loading indicator
	 */
	public void resetAppFriendsList() {
		mScroller.removeAllFromList();
		mScroller.setVisible(false);
		mInviteMoreFriendBackground.setVisible(false);
		mAddSelectedFriendButton.setEnable(false);
		
		// A spinner is created only if none is shown, so repeated resets do not add a second one.
		if(mLoadingSprite == null) {
			mLoadingSprite = new LoadingSprite((mScrollRect.left + mScrollRect.right)/2, (mScrollRect.top + mScrollRect.bottom)/2);
			this.attachChild(mLoadingSprite);
		}
	}
	
	/**
	 * Gathers the selected ids from every friend row, in row order; the result is empty when
	 * nothing is selected.
	 */
	private ArrayList<Long> getSelectedAppFriendIds() {
		ArrayList<Long> ids = new ArrayList<Long>();
		int count = mScroller.getChildCount();
		for( int nIndex = 0; nIndex < count; ++nIndex )
		{
			IEntity child = mScroller.getChild(nIndex);
			if(child instanceof AppFriendListItem){
				ids.addAll(((AppFriendListItem)child).getSelectIds());
			}
		}
		return ids;
	}
}
