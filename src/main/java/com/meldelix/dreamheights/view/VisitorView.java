/*
 * Draws a store visitor avatar with a header above it that switches every four seconds between a
 * name bubble (profile picture plus name) and a thought bubble holding the requested goods, then
 * walks the visitor off screen once served. The constructor builds the name bubble and may start
 * an asynchronous picture download; its result arrives in onFacebookUserPictureCreated and
 * replaces the placeholder picture. showVisitorInfo must run before changeHeader can fire, since
 * it creates the goods bubble and registers the timer; hideVisitorInfo and showGoodsInfo stop that
 * timer. A delegate set through setStoreVisitorDelegate is told when goods are received and when
 * the served visitor has left and detached itself.
 */
package com.meldelix.dreamheights.view;

import android.graphics.Point;
import android.util.Log;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.controller.LocalizationManager;
import com.meldelix.dreamheights.model.AvatarSkinIDParser;
import com.meldelix.dreamheights.social.DreamheightsFacebookUserManager;

import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.MoveByModifier;
import org.andengine.entity.modifier.MoveXModifier;
import org.andengine.entity.modifier.SequenceEntityModifier;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.font.IFont;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.modifier.IModifier;

public class VisitorView extends CharacterView implements DreamheightsFacebookUserManager.IFacebookUserPictureDelegate {
  
	private static final String NAME_CONTAINER_IMAGE = "skybridge_visitor_bubble_avatar.png";
	private static final String GOODS_CONTAINER_IMAGE = "thought_bubble.png";
	/**
	 * Computed once when the class is initialized, so it uses the scale factor ContentScale
	 * reports at that moment; both bubbles are placed at avatar height plus this value, i.e. 85
	 * scaled units higher.
	 */
	private static final float OFFSET_Y = -85.0F * ContentScale.instance().getScaleFactor();
	
	/**
	 * onVisitorGotGoods is forwarded from onGotGoods; onVisitorServed fires only after the leave
	 * animation in onServed finishes.
	 */
	public static interface IStoreVisitorDelegate {
		void onVisitorGotGoods();
		void onVisitorServed();
	}
	
	private Sprite mNameContainer;
	private Sprite mGoodsContainer;
	private Sprite mPicture;
	private TimerHandler mChangeHeaderHandler;
	private IStoreVisitorDelegate mDelegate;
	
	public VisitorView(String skinID, AvatarSkinIDParser.Gender gender, String name, boolean bVip, boolean bCarter, String zid, String pictureUrl) {
		super(skinID, gender, name, bVip, bCarter, false);
		float scaleFactor = ContentScale.instance().getScaleFactor();
		TextureRegion region = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion(NAME_CONTAINER_IMAGE);
		// The name bubble is centred horizontally over the avatar; it is built here but only
		// attached to this view on the first showVisitorInfo call.
		mNameContainer = new TowerSprite(
					(getAvatatWidth() - region.getWidth())/2,
					getAvatarHeight() + OFFSET_Y,
					region);
		mNameContainer.setScale(0.8f);
		TextureRegion regionPicture;
		// The fake NPC head is used as is and skips any download; every other visitor starts with
		// the empty Facebook icon.
		if (pictureUrl != null && pictureUrl.equals("fakenpc_head.png")) {
			regionPicture = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("fakenpc_head.png");
			mPicture = new TowerSprite(4 * scaleFactor, 4 * scaleFactor, regionPicture);
		}
		else {
			regionPicture = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("icon_facebook_none_small.png");
			mPicture = new TowerSprite(4 * scaleFactor, 4 * scaleFactor, regionPicture);
			Long userId = null;
			// A zid that does not parse as a long leaves userId null, so no download is requested
			// and the placeholder stays.
			try {
				userId = Long.valueOf(zid);
			} catch (Exception e) {
			}
			// The literal string "null" is treated the same as a missing URL.
			if (userId != null && pictureUrl != null && !pictureUrl.equals("null")) {
				DreamheightsFacebookUserManager.getInstance().downloadPictureWithDelegate(userId, pictureUrl, this);
			}
		}
		mPicture.setScaleCenter(0, 0);
		// Uniform scale taken from the width alone makes the picture 28 scaled units wide, e.g.
		// factor 2 and a 56-wide region give scale 1; scale centre 0,0 keeps its top-left at 4,4.
		mPicture.setScale(28 * scaleFactor / regionPicture.getWidth());
		mNameContainer.attachChild(mPicture);
		
		IFont font = ResourceLocator.instance().getStrokeFont("Bryant-Bold");
		AlignedText nameLable = new AlignedText(38 * scaleFactor, 10 * scaleFactor, font, name(), HorizontalAlign.LEFT);
		nameLable.setColor(ResourceLocator.BrownText);
		mNameContainer.attachChild(nameLable);
	}
	
	public void showVisitorInfo(TextureRegion region) {
		
		// Stops any earlier toggle timer and drops the earlier goods bubble, so repeated calls do
		// not stack bubbles or timers.
		if (mChangeHeaderHandler != null) {
			this.unregisterUpdateHandler(mChangeHeaderHandler);
		}
		if (mGoodsContainer != null) {
			SafeDetachEntityHelper.safelyDetachSelf(mGoodsContainer);
		}
		// goods info container
		TextureRegion contentRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion(GOODS_CONTAINER_IMAGE);
		mGoodsContainer = new TowerSprite(
				(getAvatatWidth() - contentRegion.getWidth())/2,
				getAvatarHeight() + OFFSET_Y,
				contentRegion);
		mGoodsContainer.setScale(0.8f);
		attachChild(mGoodsContainer);
		
		// goods picture
		TextureRegion pictureRegion = region;
		final Sprite picture = new TowerSprite(
				(contentRegion.getWidth() - pictureRegion.getWidth())/2,
				(contentRegion.getHeight() - pictureRegion.getHeight() - 4 * ContentScale.instance().getScaleFactor()) / 2,
				pictureRegion);
		picture.setScale(0.6f);
		mGoodsContainer.attachChild(picture);
		
		if (!mNameContainer.hasParent()) {
			attachChild(mNameContainer);
		}
		
		ITimerCallback callbackChangeHeader = new ITimerCallback() {
			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				changeHeader();
			}
		};
		// Repeating 4-second timer; each tick calls changeHeader, which swaps the visible bubble
		// based on the name bubble's current visibility.
		mChangeHeaderHandler = new TimerHandler(4, true, callbackChangeHeader);
		this.registerUpdateHandler(mChangeHeaderHandler);
	}
	
	public void hideVisitorInfo() {
		if (mNameContainer != null) {
			mNameContainer.setVisible(false);
		}
		if (mGoodsContainer != null) {
			mGoodsContainer.setVisible(false);
		}
		if (mChangeHeaderHandler != null) {
			this.unregisterUpdateHandler(mChangeHeaderHandler);
		}
	}
	
	public void showGoodsInfo() {
		// Hiding both bubbles and stopping the timer first leaves the goods bubble as the only
		// header, shown without toggling.
		hideVisitorInfo();
		if (mGoodsContainer != null) {
			mGoodsContainer.setVisible(true);
		}
	}
	
	public Point getGoodsPosition() {
		Point r = new Point();
		// Requires showVisitorInfo to have run, since mGoodsContainer is read directly; the point
		// is the bubble's position shifted 2 scaled units left and 4 up.
		r.x = (int)(mGoodsContainer.getX() - 2 * ContentScale.instance().getScaleFactor());
		r.y = (int)(mGoodsContainer.getY() - 4 * ContentScale.instance().getScaleFactor());
		return r;
	}
	
	public void setStoreVisitorDelegate(IStoreVisitorDelegate delegate) {
		mDelegate = delegate;
	}
	
	public void onGotGoods() {
		if (mDelegate != null) {
			mDelegate.onVisitorGotGoods();
		}
	}
	
	public void onServed() {
		// hide icon of goods immediately
		if (mGoodsContainer != null) {
			mGoodsContainer.setVisible(false);
		}
		
		// show thank you
		String text = LocalizationManager.getInstance().translate("Main", "VisitorThankyou");
		IFont font = ResourceLocator.instance().getStrokeFont("Bryant-Bold");
		AlignedText nameLabel = new AlignedText(
				getAvatatWidth() / 2,
				doesCharacterWearHat() ? ContentScale.instance().getScaleFactor() * 8 : -ContentScale.instance().getScaleFactor() * 8,
				font, text, HorizontalAlign.CENTER);
		attachChild(nameLabel);
		
		// move out from screen
		final float duration = Math.max((getVisitingEndX() - this.getX()) * 8F / getVisitingEndX(), 0.4f);
		final float toPositionX = getVisitingEndX();
		final float fromPositionX = this.getX();
		final MoveXModifier xModifier = new MoveXModifier(duration, fromPositionX, toPositionX);
		// After reaching the end X, the visitor moves by the leave offsets over 2 seconds.
		final MoveByModifier leaveModifier = new MoveByModifier(2, getVisitingLeaveOffsetX(), getVisitingLeaveOffsetY());
		
		IEntityModifier.IEntityModifierListener avatarEntityListener = new IEntityModifier.IEntityModifierListener() {
			@Override
			public void onModifierStarted(IModifier<IEntity> pModifier,
					IEntity pItem) {
				setAnimation(AnimationType.walk);
				setDirection(true);
			}

			@Override
			public void onModifierFinished(IModifier<IEntity> pModifier,
					IEntity pItem) {
				// Runs once both moves have ended: the delegate is notified before the visitor,
				// passed in as pItem, detaches itself.
				if (mDelegate != null) {
					mDelegate.onVisitorServed();
				}
				SafeDetachEntityHelper.safelyDetachSelf(pItem);
			}
		};
		
		final SequenceEntityModifier sequence = new SequenceEntityModifier(avatarEntityListener, xModifier, leaveModifier);
		this.registerEntityModifier(sequence);
	}
	
	private void changeHeader() {
		// Only reached from the timer that showVisitorInfo registers, so both bubbles exist here.
		if (mNameContainer.isVisible()) {
			mNameContainer.setVisible(false);
			mGoodsContainer.setVisible(true);
		} else {
			mNameContainer.setVisible(true);
			mGoodsContainer.setVisible(false);
		}
	}

	@Override
	public void onFacebookUserPictureCreated(long userId,
			TextureRegion pictureTextureRegion) {
		// A null region keeps the placeholder picture in place.
		if (pictureTextureRegion == null) {
			Log.d("Visitor", "should not be null for region");
		} else {
			mPicture.detachSelf();
			mPicture = new TowerSprite(4 * ContentScale.instance().getScaleFactor(), 4 * ContentScale.instance().getScaleFactor(), pictureTextureRegion);
			mPicture.setScaleCenter(0, 0);
			// Unlike the constructor, width and height are scaled separately, so any downloaded
			// picture fills exactly 28 by 28 scaled units.
			mPicture.setScaleX(28 * ContentScale.instance().getScaleFactor() / pictureTextureRegion.getWidth());
			mPicture.setScaleY(28 * ContentScale.instance().getScaleFactor() / pictureTextureRegion.getHeight());
			mNameContainer.attachChild(mPicture);
		}
	}
}
