/*
 * Shows a floor under construction: a remaining-time label on the wall, a fixed set of slots for
 * walking constructor characters, and an optional hurry button that finishes the build for cash.
 * SetConstuctorNum must be given a positive count before addConstructor or removeAllConstructors,
 * since both iterate over the slot array. The hurry button is created at most once until
 * hideContructionButton clears it, and it can schedule its own removal after five seconds. The
 * floor title is suppressed.
 */
package com.meldelix.dreamheights.view.floor;

import android.graphics.Point;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.controller.LocalizationManager;
import com.meldelix.dreamheights.view.AlignedText;
import com.meldelix.dreamheights.view.CharacterMovement;
import com.meldelix.dreamheights.view.CharacterView;
import com.meldelix.dreamheights.view.ContentScale;
import com.meldelix.dreamheights.view.Layer;
import com.meldelix.dreamheights.view.ResourceLocator;
import com.meldelix.dreamheights.view.SafeDetachEntityHelper;
import com.meldelix.dreamheights.view.TouchEventDispatcher;
import com.meldelix.dreamheights.view.widget.PayCashButton;

import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.IEntity;
import org.andengine.opengl.font.IFont;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.util.HorizontalAlign;

public class ConstructingView extends FloorView {
	private static final int TEXT_X_OFFSET = 232;
	private static final int TEXT_Y_OFFSET = 96;
	/**
	 * Used only for the label's first text; later updates come through setTimeText.
	 */
	private long mConstructionSeconds;
	private CharacterView[] mConstructors;
	private PayCashButton mHurryButton;
	private AlignedText mTimeLabel;
	
	public ConstructingView(int floorNumber, String id, long constructionSecs){
		super(floorNumber,id);
		mConstructionSeconds = constructionSecs;
	}
	
	/**
	 * A count of zero or less leaves the existing array, or null, untouched.
	 */
	public void SetConstuctorNum (int number){
		if (number > 0){
			mConstructors = new CharacterView[number];
		}
	}
	
	@Override
	public void loadTitle() {
		mTitle = null;
	}
	
	@Override
	public void loadScene(Layer sceneLayer){
		super.loadScene(sceneLayer);
		IFont bryantBoldFont = ResourceLocator.instance().getFont("Bryant-Bold");
		Point p = this.getPosition();
		float x = ContentScale.instance().x(p.x + TEXT_X_OFFSET);
		float y = ContentScale.instance().y(p.y + TEXT_Y_OFFSET);
		mTimeLabel = new AlignedText(x, y, bryantBoldFont, getTimeText(mConstructionSeconds), 8, HorizontalAlign.LEFT);
		getContainer("wall").attachChild(mTimeLabel);
		// Also recorded in mSprites, the list inherited from FloorView.
		mSprites.add(mTimeLabel);
	}
	
	/**
	 * Valid only after loadScene, which creates mTimeLabel.
	 */
	public void setTimeText(long timeInSeconds){
		mTimeLabel.setText(getTimeText(timeInSeconds));
	}
	
	/**
	 * Slots are nulled so addConstructor can fill them again.
	 */
	public void removeAllConstructors(){
		for(int i =0; i < mConstructors.length; i++){
			CharacterView constructorView = mConstructors[i];
			if (constructorView != null){
				SafeDetachEntityHelper.safelyDetachSelf(constructorView);
			}
			mConstructors[i] = null;
		}		
	}
	
	/**
	 * Takes the first empty slot; when every slot is full the character is neither stored nor
	 * attached.
	 */
	public void addConstructor(CharacterView characterView){
		for (int i=0; i < mConstructors.length; i++){
			if (mConstructors[i] == null){
				mConstructors[i] = characterView;
				Point parentPoint = this.getPosition();
		    	characterView.setParentPosition(parentPoint);
		    	IEntity avatarLayer = mContainers.get(TContainerType.FloorContainerAvatar.ordinal());
		    	avatarLayer.attachChild(characterView);
		    	characterView.startWalking(CharacterMovement.TrackOneMovement());
		    	break;
			}
		}
	}
	

	/**
	 * Thresholds are strict: 90000 gives 1 day, 7200 gives 2 hours, exactly 3600 falls to the
	 * minutes branch as "60:00", 61 gives "01:01", and 60 or less is shown in seconds.
	 */
	private String getTimeText(long timeInSeconds){
		String timeText = null;
		if (timeInSeconds > 86400){
			timeText = LocalizationManager.getInstance().translate("Main", "BuildingFloorRemainingDays", "number", timeInSeconds/86400);
		}
		else if (timeInSeconds > 3600){
			timeText = LocalizationManager.getInstance().translate("Main", "BuildingFloorRemainingHours", "number", timeInSeconds/3600);
		}
		else if (timeInSeconds > 60){
			timeText = String.format("%02d:%02d", timeInSeconds/60, timeInSeconds%60);
		}
		else{
			timeText = LocalizationManager.getInstance().translate("Main", "BuildingFloorRemainingSeconds", "number", timeInSeconds);
		}
		return timeText;
	}
	
	public void showHurryConstructionButton(int cashHurry,PayCashButton.IPayCashButtonDelegate buttonDelegate, int buttonId, boolean autoDisapper)
	{
		// Later calls are ignored while a button exists, even if they pass a different price.
		if (mHurryButton == null){
			String translatedString = LocalizationManager.getInstance().translate("Floors", "construction-finish-now");
			// With cashHurry 3 this yields "x3 " followed by the translated text.
			String hurryButtonText = String.format("x%d %s", cashHurry, translatedString);
			TextureRegion buttonFrame = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("button_green_large.png");
			TextureRegion cashIcon = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("cash.png");
			IFont textFont  = ResourceLocator.instance().getFont("DreamHeights");
			mHurryButton = new PayCashButton(hurryButtonText, buttonFrame, cashIcon, textFont, buttonId, buttonDelegate, cashHurry, true);
			Point position = this.getPosition();
			float x = ContentScale.instance().x(position.x + 85);
			float y = ContentScale.instance().yh(position.y + 16, buttonFrame.getHeight());
			mHurryButton.setPosition(x, y);
			getContainer("status").attachChild(mHurryButton);
			// Registration lets the button receive taps; hideContructionButton removes it from the
			// same layer.
			TouchEventDispatcher.getInstance().addToLyaer(TouchEventDispatcher.TOWER_TOUCH_LAYER, mHurryButton);
			if (autoDisapper){
				// The timer is registered on the button itself, so it advances only while the
				// button is being updated.
				TimerHandler hideHurryButtonTimerHandler = new TimerHandler(5.0f, new ITimerCallback()
				{
					@Override
					public void onTimePassed(TimerHandler pTimerHandler)
					{	
						hideContructionButton();
					}	
				});
				mHurryButton.registerUpdateHandler(hideHurryButtonTimerHandler);
			}
		}			
	}
	
	/**
	 * Can be called repeatedly; clearing the field allows a later call to create a new button.
	 */
	public void hideContructionButton(){
		if (mHurryButton != null){
			TouchEventDispatcher.getInstance().removeFromLayer(TouchEventDispatcher.TOWER_TOUCH_LAYER, mHurryButton);
			mHurryButton.setVisible(false);
			SafeDetachEntityHelper.safelyDetachSelf(mHurryButton);
			mHurryButton = null;
		}
	}
	

}
