/*
 * Shows the inbox panel: a title, a divider, and then one of two states. One is a scrollable list
 * of event messages. The other, when there are none, is a hint sprite with a button that closes
 * the menus and opens the neighbor menu. setZMCEvent picks which state is visible, and removeItem,
 * called back by list items, returns to the empty state once the last item goes. Touches are
 * converted to this view's local space and sent to the visible child whose hit rect holds the down
 * event; the rest of that gesture keeps going to the same child.
 */
package com.meldelix.dreamheights.view.menu;

import android.graphics.RectF;
import android.view.GestureDetector;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.controller.LocalizationManager;
import com.meldelix.dreamheights.social.ZMCEvent;
import com.meldelix.dreamheights.ui.MinimumClickableRectHelper;
import com.meldelix.dreamheights.view.AlignedText;
import com.meldelix.dreamheights.view.ContentScale;
import com.meldelix.dreamheights.view.ResourceLocator;
import com.meldelix.dreamheights.view.TouchEventDispatcher;
import com.meldelix.dreamheights.view.TowerSprite;
import com.meldelix.dreamheights.view.widget.ImageButton;
import com.meldelix.dreamheights.view.widget.ListScrollRectangle;

import java.util.ArrayList;

import org.andengine.entity.sprite.Sprite;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.font.IFont;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.util.HorizontalAlign;

/**
 * ZMCInboxContentView represents the messages in the ZMC event inbox.
 */
public class ZMCInboxContentView extends MenuContentView implements ImageButton.IImageButtonDelegate, MessageListItem.IMessageListItemDelegate {
	/**
	 * ID given to the button when it is built and compared in onButtonClicked; both sides read
	 * this one field, so they always match.
	 */
	public static int ADD_MORE_NEIGHBOR_BUTTON_ID = 1;
	private RectF mFacebookButtonRect;
	private RectF mMessageListRect;
	private ImageButton mFacebookLoginButton;
	/**
	 * Child chosen on the last down event. It gets every following event until the next down, and
	 * getGestureListener reads it to route gestures; null means the touch goes to super.
	 */
	private TouchEventDispatcher.ITouchEventListener mTouchTarget;
	private Sprite mNoMessageHint;
	private ListScrollRectangle mMessageList;
	
	public ZMCInboxContentView(float pX, float pY, float pWidth, float pHeight) {
		super(pX, pY, pWidth, pHeight);
		
		IFont font = ResourceLocator.instance().getFont("Bryant-Bold");
		String title = LocalizationManager.getInstance().translate("Main", "ZMCTitle");
		// The title sits 10 units in from the top-left, scaled by the content scale factor.
		AlignedText titleLabel = new AlignedText(10.0f * ContentScale.instance().getScaleFactor(), 10.0f * ContentScale.instance().getScaleFactor(), font, title, HorizontalAlign.LEFT);
		titleLabel.setColor(ResourceLocator.BlueText);
		attachChild(titleLabel);
		
		TextureRegion lineRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("panel_split_line.png");
		// The divider's bottom edge lands on the 30-unit header line, the same offset where the
		// list begins.
		Sprite line = new TowerSprite(0.0f, 30.0f * ContentScale.instance().getScaleFactor() - lineRegion.getHeight(),lineRegion);
		attachChild(line);
		
		mMessageList = new ListScrollRectangle(0, 
                30.0f * ContentScale.instance().getScaleFactor(),
                pWidth,
                pHeight - 30.0f * ContentScale.instance().getScaleFactor());
		mMessageList.setOnHud(true);
		// Stays hidden until setZMCEvent receives at least one event.
		mMessageList.setVisible(false);
		// RectF takes left, top, right, bottom: the list spans from its top offset down to pHeight.
		mMessageListRect = new RectF(0, 
                30.0f * ContentScale.instance().getScaleFactor(),
                pWidth,
                pHeight);
		MinimumClickableRectHelper.guaranteeMinimumClickableRect(mMessageListRect);
		attachChild(mMessageList);
		
		TextureRegion infoBackgroundRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("tip_bk.png");
		float x = (pWidth - infoBackgroundRegion.getWidth()) / 2.0f;
		// The hint is centered horizontally with its bottom edge on the vertical middle; e.g.
		// pWidth 400 and a 300-wide region give x = 50.
		float y = (pHeight / 2.0f - infoBackgroundRegion.getHeight());
		mNoMessageHint = new TowerSprite(x, y, infoBackgroundRegion);
		attachChild(mNoMessageHint);
		
		String info = LocalizationManager.getInstance().translate("Main", "ZMCNoMessageHint");
		// The label is a child of the hint sprite, so its coordinates are relative to that sprite:
		// centered across it and 25 scaled units down.
		AlignedText infoLabel = new AlignedText(infoBackgroundRegion.getWidth() / 2.0f, 25.0f * ContentScale.instance().getScaleFactor(), font, info, HorizontalAlign.CENTER);
		infoLabel.setColor(ResourceLocator.BlueText);
		mNoMessageHint.attachChild(infoLabel);
		
		TextureRegion facebookRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("facebooklogin-hd.png");
		TextureRegion facebookIconRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("facebooicon-hd.png");
		String facebookLabel = LocalizationManager.getInstance().translate("Main", "AddFriends");
		mFacebookLoginButton = new ImageButton(facebookLabel, facebookRegion, facebookIconRegion, font, ADD_MORE_NEIGHBOR_BUTTON_ID, this, true);
		// The button is centered horizontally and placed 5 scaled units below the hint's bottom
		// edge.
		mFacebookLoginButton.setPosition((pWidth - facebookRegion.getWidth()) / 2.0f, infoBackgroundRegion.getHeight() + y + 5.0f * ContentScale.instance().getScaleFactor());
		// The hit rect is built from the button's position after setPosition, in this view's local
		// coordinates, which are the coordinates onTouch tests against.
		mFacebookButtonRect = new RectF(mFacebookLoginButton.getX(),
				                          mFacebookLoginButton.getY(),
				                          mFacebookLoginButton.getX() + mFacebookLoginButton.getWidth(),
				                          mFacebookLoginButton.getY() + mFacebookLoginButton.getHeight());
		MinimumClickableRectHelper.guaranteeMinimumClickableRect(mFacebookButtonRect);
		attachChild(mFacebookLoginButton);
	}

	@Override
	public void onButtonClicked(int controlID) {
		if (controlID == ADD_MORE_NEIGHBOR_BUTTON_ID) {
			// Menus are closed before the neighbor menu is shown.
			DreamheightsApplication.getController().getHudController().closeMenus();
			DreamheightsApplication.getController().getHudController().showNeighborMenu();
		}
	}

	@Override
	public boolean onTouch(TouchEvent event) {
		// The hit rects are in local coordinates, so the scene-space touch is converted first.
		float[] coord = this.convertSceneToLocalCoordinates(event.getX(), event.getY()); 
		if (event.isActionDown()) {
			// Each down starts a new gesture and clears the old target. The button is tested
			// before the list, so it wins where the two rects overlap, and a down that hits
			// neither falls through to super.
			mTouchTarget = null;
			if (mFacebookLoginButton.isVisible() && mFacebookButtonRect.contains(coord[0], coord[1])) {
				mTouchTarget = mFacebookLoginButton;
			} else if (mMessageList.isVisible() && mMessageListRect.contains(coord[0], coord[1])) {
				mTouchTarget = mMessageList;
			}
			if (mTouchTarget != null) {
				return mTouchTarget.onTouch(event);
			}
		} else if (mTouchTarget != null) {
			// Moves and ups go to the target chosen on down, even if they leave its rect.
			return mTouchTarget.onTouch(event);
		}
		
		return super.onTouch(event);
	}

    @Override
    public GestureDetector.OnGestureListener getGestureListener() {
        // Gestures reach the list's own listener only while the list holds the current touch.
        return (mTouchTarget == mMessageList)
                ? mMessageList.getGestureListener()
                : super.getGestureListener();
    }

	@Override
	public void onAttached() {
		// The scene position of this view's origin is taken once, at attach time, and handed to
		// the list together with turning its conversion on.
		float[] coord = this.convertLocalToSceneCoordinates(0, 0);
		mMessageList.setConverCoord(coord[0], coord[1]);
		mMessageList.enableConvert(true);
		super.onAttached();
	}
	
	public void setZMCEvent(ArrayList<ZMCEvent> events) {
		// null and an empty list are treated alike; the list keeps any items it had and is only
		// hidden.
		if (events == null||events.size() == 0) {
			mNoMessageHint.setVisible(true);
			mFacebookLoginButton.setVisible(true);
			mMessageList.setVisible(false);
		} else {
			mNoMessageHint.setVisible(false);
			mFacebookLoginButton.setVisible(false);
			mMessageList.setVisible(true);
			// Clearing first keeps repeated calls from stacking items.
			mMessageList.removeAllFromList();
			for (int i = 0; i < events.size(); i++) {
				// Items are stacked by index: with ITEM_HEIGHT h, the third event (i = 2) starts
				// at y = 2h and spans the full width of this view.
				MessageListItem item = new MessageListItem(0.0f, MessageListItem.ITEM_HEIGHT * i, this.getWidth(), MessageListItem.ITEM_HEIGHT,  events.get(i), this);
				mMessageList.addToList(item);
			}
		}
	}
	
	@Override
	public void removeItem(MessageListItem item) {
		// Called by a MessageListItem through its delegate interface; once the list has no
		// children left, setZMCEvent(null) brings back the hint and button.
		mMessageList.removeFromList(item);
		if (mMessageList.getChildCount() == 0) {
			setZMCEvent(null);
		}
	}
}
