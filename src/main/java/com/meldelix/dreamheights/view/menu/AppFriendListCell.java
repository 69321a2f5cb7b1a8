/*
 * One cell of a friend list, built by the constructor in one of two forms. A non-pending cell
 * stacks unselected and selected backgrounds with a check mark; it starts selected, and click
 * toggles between the two looks. A pending cell shows one of two mask images, picked by the
 * pending state, under a translated label. There, click asks the delegate to resend a request for
 * mZid, once, until changePendingState reports a new state. Both forms keep at most the first two
 * wrapped lines of the name. setPicture inserts a picture as the first child, so it draws before
 * the others.
 */
package com.meldelix.dreamheights.view.menu;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.controller.LocalizationManager;
import com.meldelix.dreamheights.view.AlignedText;
import com.meldelix.dreamheights.view.ContentScale;
import com.meldelix.dreamheights.view.ResourceLocator;
import com.meldelix.dreamheights.view.TowerSprite;

import java.util.ArrayList;

import org.andengine.entity.Entity;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.text.Text;
import org.andengine.opengl.font.FontUtils;
import org.andengine.opengl.font.IFont;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.util.HorizontalAlign;

public class AppFriendListCell extends Entity{
	
	public interface IAppFriendListCellDelegate {
		public void onResendRequest(long zid);
	}
	
	private IAppFriendListCellDelegate mDelegate;
	
	/**
	 * Set after a resend request, so later clicks do nothing until changePendingState clears it.
	 */
	private boolean isWaitingReply;
	
	private static final String TAG = AppFriendListCell.class.getSimpleName();

	/**
	 * Starts true to match the selected background that the constructor shows on non-pending
	 * cells.
	 */
	private boolean mSelected = true;
	private long mZid;
	private long mFbId;
	
	private Sprite mPicture;
	private String mName;

	private Sprite mBackgroundUnselected;
	private Sprite mBackgroundSelected;
	private Sprite mCheckMark;
	
	private boolean mIsPending;
	/**
	 * 1 shows the pending mask; any other value shows the timeout mask and lets click send a
	 * resend.
	 */
	private int mPendingState;
	private Sprite mBackgroundPending;
	private Sprite mBackgroundPendingTimeout;
	
	public AppFriendListCell(long azid, long fbId, String name, boolean isPending, int pendingState) {
		super();
		mZid = azid;
		mFbId = fbId;
		mName = name;
		mIsPending = isPending;
		mPendingState = pendingState;

		IFont font = ResourceLocator.instance().getFont("Bryant-Bold");

		TextureRegion bg = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("friendBk1.png");
		mBackgroundUnselected = new TowerSprite(0, 0, bg);
		this.attachChild(mBackgroundUnselected);
		// Only non-pending cells get these three sprites; click reaches setSelected only on such
		// cells, because the sprites are null on pending ones.
		if (!mIsPending) {
			bg = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("friendBk2.png");
			mBackgroundSelected = new TowerSprite(0, 0, bg);
			this.attachChild(mBackgroundSelected);
			mBackgroundUnselected.setVisible(false);

			TextureRegion checkRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("icon_check.png");
			// Puts the check mark flush with the selected background's far edges, at its width and
			// height minus the icon's.
			mCheckMark = new TowerSprite(mBackgroundSelected.getWidth() - checkRegion.getWidth(),
										 mBackgroundSelected.getHeight() - checkRegion.getHeight(), checkRegion);
			this.attachChild(mCheckMark);

		} else {
			bg = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("icon_mask_neighbor_pending.png");
			mBackgroundPending = new TowerSprite(2*ContentScale.instance().getScaleFactor(), 2*ContentScale.instance().getScaleFactor(), bg);
			bg = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("icon_mask_neighbor_timeout.png");
			mBackgroundPendingTimeout = new TowerSprite(2*ContentScale.instance().getScaleFactor(), 2*ContentScale.instance().getScaleFactor(), bg);

			attachChild(mBackgroundPending);
			attachChild(mBackgroundPendingTimeout);
			
			if (mPendingState == 1) {
				mBackgroundPendingTimeout.setVisible(false);
			} else {
				mBackgroundPending.setVisible(false);
			}
			String sent = LocalizationManager.getInstance().translate("Main", "PendingState");
			// bg now refers to the timeout mask region, so the label and the name wrapping below
			// use that image's width.
			AlignedText inviteSentLabel = new AlignedText(mBackgroundPending.getWidth()/2, 50*ContentScale.instance().getScaleFactor(), font, sent, HorizontalAlign.CENTER, bg.getWidth());			
			attachChild(inviteSentLabel);
		}

		final float nameStartXOffset = 5 * ContentScale.instance().getScaleFactor();
		final float nameStartWidthGap = 15 * ContentScale.instance().getScaleFactor();
		ArrayList<CharSequence> result = new ArrayList<CharSequence>();
		// Wraps at word boundaries to the width of the last region assigned to bg minus 15 scaled
		// units; the returned list holds one entry per line.
		ArrayList<CharSequence> result1 = FontUtils.splitLines(font, name, result, 
				                    Text.TextOptions.AutoWrap.WORDS, 
				                    bg.getWidth() - nameStartWidthGap);
		
		// A wrapped name is rebuilt from its first two lines joined by a space, and the rest is
		// dropped. For example, lines "A", "B", "C" give "A B".
		if (result1.size() > 1) {
			StringBuilder builder = new StringBuilder();
			builder.append(result1.get(0));
			builder.append(" ");
			builder.append(result1.get(1));
			name = builder.toString();
		}
				
		AlignedText nameLabel = new AlignedText(nameStartXOffset, 13*ContentScale.instance().getScaleFactor(), font, name, HorizontalAlign.LEFT, bg.getWidth() - nameStartWidthGap);
		nameLabel.setColor(ResourceLocator.BrownText);
		if (result1.size() > 1) {
			// Two-line names start 3 scaled units down instead of 13.
			nameLabel.setPosition(nameStartXOffset, 3 * ContentScale.instance().getScaleFactor());
		}
		this.attachChild(nameLabel);
	}
	
	public long getFacebookId() {
		return mFbId;
	}
	
	public long getZid() {
		return mZid;
	}

	/**
	 * A null region keeps the current picture; otherwise the old picture is detached before a new
	 * one is made.
	 */
	public void setPicture(TextureRegion region) {
		if (region != null) {
			if (mPicture != null && mPicture.hasParent()) {
				mPicture.detachSelf();
			}
			mPicture = new TowerSprite(13*ContentScale.instance().getScaleFactor(), 33*ContentScale.instance().getScaleFactor(), region);

			mPicture.setScaleCenterX(0);
			// Scaling is about the sprite's origin, so the picture stays at (13, 33) scaled units.
			// It is stretched to the unselected background's width minus 20 scaled units and to 58
			// scaled units in height.
			mPicture.setScaleX((mBackgroundUnselected.getWidth() - 20*ContentScale.instance().getScaleFactor())/mPicture.getWidth());
			mPicture.setScaleCenterY(0);
			mPicture.setScaleY((58 * ContentScale.instance().getScaleFactor())/mPicture.getHeight());
			this.attachChild(mPicture,0);
		}
	}
	
	private void setSelected(boolean select) {
		mSelected = select;
		if (select) {
			mBackgroundUnselected.setVisible(false);
			mBackgroundSelected.setVisible(true);

			mCheckMark.setVisible(true);
		} else {
			mBackgroundUnselected.setVisible(true);
			mBackgroundSelected.setVisible(false);

			mCheckMark.setVisible(false);
		}
	}
	
	public float getCellWidth() {
		return mBackgroundUnselected.getWidth();
	}

	public float getCellHeight() {
		return mBackgroundUnselected.getHeight();
	}
	
	/**
	 * Pending cells in state 1 ignore clicks. Other pending cells send one resend request, so
	 * mDelegate must be set by then.
	 */
	public void click() {
		if (!mIsPending) {
			setSelected(mSelected ? false : true);
		} else if (mPendingState != 1 && !isWaitingReply){
			mDelegate.onResendRequest(mZid);
			isWaitingReply = true;
		}
	}
	
	/**
	 * Meant only for pending cells, whose mask sprites exist. Any value clears the waiting flag,
	 * but only 0 and 1 switch the masks; any value other than 1 lets click resend again.
	 */
	public void changePendingState(int state) {
		mPendingState = state;
		isWaitingReply = false;
		if (state == 0) {
			mBackgroundPending.setVisible(false);
			mBackgroundPendingTimeout.setVisible(true);			
		} else if (state == 1) {
			mBackgroundPending.setVisible(true);
			mBackgroundPendingTimeout.setVisible(false);
		}
	}
	
	public boolean isSelected() {
		return mSelected;
	}
	
	public void setCellDeleagete(IAppFriendListCellDelegate delegate) {
		mDelegate = delegate;
	}
}
