/*
 * Acts as one page in a scrolling picker of floor types, with five child elements addressed by
 * index constants: background, OK, cancel, confirm and cancel-confirm. Taps move the page between
 * an initial state and a confirm state. The first OK tap enters confirm and locks scrolling. A
 * second tap asks the ConstructionView to build the chosen type and shows a can't-build label if
 * that fails. Cancel either closes construction entirely or, while confirming, returns to the
 * initial state and unlocks scrolling.
 */
package com.meldelix.dreamheights.view.floor;

import android.graphics.RectF;

import com.meldelix.dreamheights.audio.TowerAudioLibrary;
import com.meldelix.dreamheights.controller.FloorViewManager;
import com.meldelix.dreamheights.controller.LocalizationManager;
import com.meldelix.dreamheights.view.AlignedText;
import com.meldelix.dreamheights.view.ContentScale;
import com.meldelix.dreamheights.view.ResourceLocator;
import com.meldelix.dreamheights.view.widget.PageScrollRectangle;
import com.meldelix.dreamheights.view.widget.ScrollPageView;

import junit.framework.Assert;

import org.andengine.entity.text.Text;
import org.andengine.opengl.font.IFont;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.util.HorizontalAlign;

public class ConstructionFloorTypeView extends ScrollPageView{
	/**
	 * Both regions and rects must have exactly this many entries, as the constructor asserts.
	 */
	private static int ELEMENT_COUNT = 5;
	/**
	 * Computed once when the class loads, so ContentScale must already be set up by then.
	 */
	private static float TYPE_NAME_HORIZONTAL_OFFSET = 4.0f * ContentScale.instance().getScaleFactor();
	public static int BACKGROUND_INDEX = 0;
	public static int OK_BUTTON_INDEX = 1;
	public static int CANCEL_BUTTON_INDEX = 2;
	public static int CONFIRM_BUTTON_INDEX = 3;
	public static int CANCEL_CONFIRM_BUTTON_INDEX = 4;
	private static int INIT_STATE = 0;
	private static int CONFIRM_STATE = 1;
	
	private int mState;
	private String mTypeId;
	private Text mTypeNameLabel;
	private Text mConfirmLabel;
	private Text mCanNotBuildLabel;
	private ConstructionView mConstruction;
	
	public ConstructionFloorTypeView(TextureRegion[] regions, RectF[] rects, PageScrollRectangle scroller, String typeName, String typeId, int[] hideIndexes, ConstructionView contruction) {
		super(regions, rects, scroller);
		Assert.assertTrue(regions.length == ELEMENT_COUNT && rects.length == ELEMENT_COUNT);
		// These only set the starting visibility; show() later sets indexes 1 to 4 explicitly, so
		// just a hidden background stays hidden.
		for (int hideIndex:hideIndexes){
			this.getChild(hideIndex).setVisible(false);
		}
		mConstruction = contruction;		
		mState = INIT_STATE;
		mTypeId = typeId;
		IFont textFont  = ResourceLocator.instance().getFont("DreamHeights");
		String type = LocalizationManager.getInstance().translate("Floors", typeName);
		String lowerCaseTypeName = type.toLowerCase();
		// The labels are centred on the OK button's rectangle, then offset by
		// TYPE_NAME_HORIZONTAL_OFFSET.
		float x = rects[OK_BUTTON_INDEX].left + rects[OK_BUTTON_INDEX].width()/2;
		float y = rects[OK_BUTTON_INDEX].top + rects[OK_BUTTON_INDEX].height()/2;
		mTypeNameLabel = new AlignedText(x, y - TYPE_NAME_HORIZONTAL_OFFSET, textFont, lowerCaseTypeName, HorizontalAlign.CENTER);
		mTypeNameLabel.setScale(1.25f);
		this.attachChild(mTypeNameLabel);
		
		String confirmString = LocalizationManager.getInstance().translate("Menu", "Confirm");
		// The variable is reused here to hold the lower-cased confirm text.
		lowerCaseTypeName = confirmString.toLowerCase();
		mConfirmLabel = new AlignedText(x, y - TYPE_NAME_HORIZONTAL_OFFSET, textFont, lowerCaseTypeName, HorizontalAlign.CENTER);
		mConfirmLabel.setScale(1.25f);
		this.attachChild(mConfirmLabel);
		
		float CAN_NOT_BUILD_LABAL_Y_OFFSET = 30.0f * ContentScale.instance().getScaleFactor();
		IFont bryantBoldFont = ResourceLocator.instance().getFont("Bryant-Bold");
		// The floorType parameter receives the translated name before lower-casing.
		String canNotBuildText = LocalizationManager.getInstance().translate("Floors", "construction-no-new-floors", "floorType", type);
		mCanNotBuildLabel = new AlignedText(x, y - TYPE_NAME_HORIZONTAL_OFFSET - CAN_NOT_BUILD_LABAL_Y_OFFSET, bryantBoldFont, canNotBuildText, HorizontalAlign.CENTER);
		this.attachChild(mCanNotBuildLabel);
		
		// Shrinks the label to fit the OK width plus 56 scaled units: with a width of 200 and a
		// scale of 1 the limit is 256, so a 320-wide label is scaled to 0.8.
		float maxLabelWidth = rects[OK_BUTTON_INDEX].width() + 56.0f * ContentScale.instance().getScaleFactor();
		if (mCanNotBuildLabel.getWidth() > maxLabelWidth){
			mCanNotBuildLabel.setScale(maxLabelWidth / mCanNotBuildLabel.getWidth());
		}
		mConfirmLabel.setVisible(false);
		mCanNotBuildLabel.setVisible(false);
	}
	
	@Override
	public void onClick(float x, float y){
		TowerAudioLibrary.instance().playSound(TowerAudioLibrary.SOUND_MENU_CLICK);
		// Only rects 1 and 2 are tested in either state, so taps on the confirm buttons are caught
		// through the OK and cancel rectangles.
		if (mRects[1].contains(x, y)){
			if (mState == INIT_STATE){
				mState = CONFIRM_STATE;
				this.mScroller.setEnable(false);
				show();
				onStateChangedToConfirm();
			}
			else{				
				// On success the page returns to the initial state; on failure it stays in confirm
				// with the label shown until the next show().
				if( mConstruction.comfirmBuildNewFloor(mTypeId))
				{
					mState = INIT_STATE;
					show();
				}
				else
				{
					mCanNotBuildLabel.setVisible(true);
				}
			}
		}
		else if(mRects[2].contains(x, y)){
			if (mState == INIT_STATE){
				// The roof view is moved down before the construction floor is unloaded.
				FloorViewManager.getInstance().moveDownRoofView();
				FloorViewManager.getInstance().unloadConstrctionFloor();
			}
			else{
				mState = INIT_STATE;
				show();
				this.mScroller.setEnable(true);
			}
		}
	}
	
	public String getType(){
		return mTypeId;
	}
	
	/**
	 * Sets every button and label explicitly, so the view does not depend on its previous
	 * visibility.
	 */
	private void show(){
		if (mState == INIT_STATE){
			this.getChild(OK_BUTTON_INDEX).setVisible(true);
			this.getChild(CANCEL_BUTTON_INDEX).setVisible(true);
			this.getChild(CONFIRM_BUTTON_INDEX).setVisible(false);
			this.getChild(CANCEL_CONFIRM_BUTTON_INDEX).setVisible(false);
			mConfirmLabel.setVisible(false);
			mCanNotBuildLabel.setVisible(false);
			mTypeNameLabel.setVisible(true);
		}
		else{
			this.getChild(OK_BUTTON_INDEX).setVisible(false);
			this.getChild(CANCEL_BUTTON_INDEX).setVisible(false);
			this.getChild(CONFIRM_BUTTON_INDEX).setVisible(true);
			this.getChild(CANCEL_CONFIRM_BUTTON_INDEX).setVisible(true);
			mConfirmLabel.setVisible(true);	
			mCanNotBuildLabel.setVisible(false);
			mTypeNameLabel.setVisible(false);
		}
	}
	
	private void onStateChangedToConfirm(){
		mConstruction.onStateChangedToConfirm();		
	}
}
