/*
 * Builds the tower-code panel in a menu. The panel has a title, a short description, a tappable
 * input frame, an Add button, the player's own code and a Copy button. A tap inside the input
 * frame opens a native TextInputView on the Android UI thread. Its text comes back through
 * onEditInput, which keeps the Add button's state in sync. Add hands the entered code to an
 * ITowerCodeNeighborDelegate, and the outcome comes back through onTowerCodeResult or
 * onAddTowerCodeTimeout. Each outcome slides a clipped notice board in from above the title line,
 * holds it, then slides it back out.
 */
package com.meldelix.dreamheights.view.menu;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.RectF;
import android.os.Build;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.controller.LocalizationManager;
import com.meldelix.dreamheights.model.DreamheightsStatsManager;
import com.meldelix.dreamheights.ui.TextInputView;
import com.meldelix.dreamheights.view.AlignedText;
import com.meldelix.dreamheights.view.ContentScale;
import com.meldelix.dreamheights.view.ResourceLocator;
import com.meldelix.dreamheights.view.TouchEventDispatcher;
import com.meldelix.dreamheights.view.TowerSprite;
import com.meldelix.dreamheights.view.widget.ClipRectangle;
import com.meldelix.dreamheights.view.widget.ImageButton;

import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.DelayModifier;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.MoveYModifier;
import org.andengine.entity.modifier.SequenceEntityModifier;
import org.andengine.entity.sprite.Sprite;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.font.IFont;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.modifier.IModifier;
import org.andengine.util.modifier.ease.EaseQuadIn;
import org.andengine.util.modifier.ease.EaseQuadOut;

public class NeighborFromTowercodeContentView extends MenuContentView
implements ImageButton.IImageButtonDelegate, TextInputView.ITextInputViewDelegate {
	private static final int ERROR_CODE_INVALID = 0;
	private static final int ERROR_CODE_ADD_ALREADY = 1;
	private static final int ERROR_CODE_USER_NOT_FOUND = 2;
	
	private static final int ADD_BUTTON_CONTROL_ID = 1;
	private static final int COPY_BUTTON_CONTROL_ID = 2;
	
	
	private ClipRectangle mNoticeAnimationHolder;
	private AlignedText mEditboxLabel;
	private Sprite mNoticeBoardSprite;
	private AlignedText mNoticeText;
	private AlignedText mTowerCodeLabel;
	private ImageButton mAddButton;
	private ITowerCodeNeighborDelegate mDelegate;
	/**
	 * Built lazily on the first notice and reused afterwards; it is reset before each run so a new
	 * notice restarts from the top.
	 */
	private SequenceEntityModifier mNoticeModifier;
	private ImageButton[] mButtonArray;
	/**
	 * Whether adding is currently allowed, as set by setAddButtonEnable or a result. onEditInput
	 * reapplies it once the input becomes non-empty.
	 */
	private boolean mIsCanAdd;
	/**
	 * Set when a touch goes down inside mInputRect, so that later events of the same gesture are
	 * consumed by the input frame instead of reaching the buttons.
	 */
	private boolean mInputHasDown;
	private RectF mInputRect;
	/**
	 * Last text reported by the input view; it is null until the first edit and again after a
	 * successful add.
	 */
	private String mInputTowerCode;
	private String mHintText;
	private String mTowerCode;
	/**
	 * Button that accepted the last down event; later move and up events of that gesture are
	 * forwarded only to it.
	 */
	private TouchEventDispatcher.ITouchEventListener mTarget;
	
	public NeighborFromTowercodeContentView(float pX, float pY, float pWidth,
			float pHeight) {
		super(pX, pY, pWidth, pHeight);
		
		float scale = ContentScale.instance().getScaleFactor();
		
		IFont font = ResourceLocator.instance().getFont("Bryant-Bold");
		{
			String title = LocalizationManager.getInstance().translate("Main", "TowerCodeTitle");
			AlignedText label = new AlignedText(10.0f * scale, 10.0f * scale, font, title, HorizontalAlign.LEFT);
			label.setColor(ResourceLocator.BlueText);
			// A title wider than the panel minus the 10*scale margins on each side is shrunk from
			// its left edge. With scale 1, pWidth 300 and a 320-wide title, the scale is 280/320 =
			// 0.875.
			if ( label.getWidth() > (pWidth - 20.0f * scale) ) {
				label.setScaleCenterX(0.0f);
				label.setScale((pWidth - 20.0f * scale)/label.getWidth());
			}
			this.attachChild(label);
		}
		
		{
			TextureRegion pixelRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("panel_split_line.png");
			Sprite line = new TowerSprite(0, 30.0f * scale - pixelRegion.getHeight(), pixelRegion);
			this.attachChild(line);
		}

		{
			String info = LocalizationManager.getInstance().translate("Main", "TowerCodeAddDesc");
			AlignedText label = new AlignedText(15.0f * scale, 60.0f * scale, font, info, HorizontalAlign.LEFT, mWidth - 30.0f * scale);
			label.setColor(ResourceLocator.BrownText);
			this.attachChild(label);
		}
		
		{
			TextureRegion border = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("nettip-hd.png");
			
			// The clip rectangle starts at the split line (y = 30*scale) and is one board tall, so
			// the board is hidden while it rests above it at -height.
			mNoticeAnimationHolder = new ClipRectangle(0, 30.0f * scale, pWidth, border.getHeight());
			mNoticeAnimationHolder.enableClip(true);
			mNoticeAnimationHolder.setOnHud(true);
			mNoticeAnimationHolder.setVisible(false);
			this.attachChild(mNoticeAnimationHolder);
			
			mNoticeBoardSprite = new TowerSprite(pWidth/2.0f - border.getWidth() / 2.0f, -border.getHeight(), border);
			mNoticeAnimationHolder.attachChild(mNoticeBoardSprite);
			
			mNoticeText = new AlignedText(mNoticeBoardSprite.getWidth()/2.0f + 15.0f * scale, 13.0f * scale, font, "", 256, HorizontalAlign.CENTER);
			mNoticeText.setColor(ResourceLocator.BrownText);
			mNoticeBoardSprite.attachChild(mNoticeText);
		}
		
		{
			Sprite input = new TowerSprite(20.0f * scale, 110.0f * scale, DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("towercode_input_frame.png"));
			input.setScale(0.75f);
			input.setScaleCenter(0.0f, 0.0f);
			this.attachChild(input);
			
			// Touch area of the input frame in this view's local coordinates; onTouch hit-tests
			// against it and showInputView sizes the native editor from it.
			mInputRect = new RectF(18.0f * scale, 110.0f * scale, 150.0f * scale, 144.0f * scale);
			
			mHintText = LocalizationManager.getInstance().translate("Main", "EnterTowerCodeText");
			mEditboxLabel = new AlignedText(10.0f * scale, 10.0f * scale, font, new String(new byte[30], 0, 30), HorizontalAlign.LEFT);
			mEditboxLabel.setText(mHintText);
			mEditboxLabel.setColor(ResourceLocator.LightGrayText);
			input.attachChild(mEditboxLabel);
		}
        
		{ 
			TextureRegion btn1 = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("button_yellow_small.png");
			TextureRegion btn2 = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("button_gray_small.png");
			
			mButtonArray = new ImageButton[2];
			
			mAddButton = new ImageButton(LocalizationManager.getInstance().translate("Main", "TowerCodeAddBtn")
					, btn1, btn2, null, font, ADD_BUTTON_CONTROL_ID, this, true);
			mAddButton.setPosition(180.0f * scale, 100 * scale);
			this.attachChild(mAddButton);
			// Starts disabled because no code has been typed yet.
			mAddButton.setEnable(false);
			mButtonArray[0] = mAddButton;
		}
		
		{
			String sharecode = LocalizationManager.getInstance().translate("Main", "TowerCodeMyCodeDesc");
			AlignedText label = new AlignedText(15.0f * scale, 175.0f * scale, font, sharecode, HorizontalAlign.LEFT, mWidth - 30.0f * scale);
			label.setColor(ResourceLocator.BrownText);
			this.attachChild(label);
		}
		
		{
			mTowerCodeLabel = new AlignedText(30.0f * scale, 270.0f * scale, font, new String(new byte[10], 0, 10), HorizontalAlign.LEFT);
			mTowerCodeLabel.setColor(ResourceLocator.BrownText);
			this.attachChild(mTowerCodeLabel);
		}
		
		{
			TextureRegion btn1 = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("button_yellow_small.png");
			TextureRegion btn2 = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("button_gray_small.png");
			ImageButton button = new ImageButton(LocalizationManager.getInstance().translate("Main", "BtnCopyCode")
												, btn1, btn2, null, font, COPY_BUTTON_CONTROL_ID, this, true);
			button.setPosition(180.0f * scale, 250.0f * scale);
			this.attachChild(button);
			mButtonArray[1] = button;
			
			// Below API level 11 the Copy button is disabled and hidden;
			// android.content.ClipboardManager, which copyToerCode uses, first appeared at that
			// level.
			if ( Build.VERSION.SDK_INT < 11 ) {
				button.setEnable(false);
				button.setVisible(false);
			}
		}
	}
	
	@Override
	public void onAttached() {
		super.onAttached();
		
		// Scene coordinates of this view only exist once it is attached, so the clip holder is
		// given its origin here rather than in the constructor.
		float[] coord = convertLocalToSceneCoordinates(0, 0);
		mNoticeAnimationHolder.setConverCoord(coord[0], coord[1]);
		mNoticeAnimationHolder.enableConvert(true);
	}
	
	public void setDelegate(ITowerCodeNeighborDelegate delegate) {
		mDelegate = delegate;
	}
	
	public void setSelfTowerCode(String towercode) {
		if ( null != towercode ) {
			mTowerCode = towercode;
			mTowerCodeLabel.setText(towercode);
		}
	}
	
	public void setAddButtonEnable(boolean enable) {
		mIsCanAdd = enable;
		// Enabled only when adding is allowed and some code has been typed; mIsCanAdd keeps the
		// permission for when text arrives later.
		mAddButton.setEnable(enable && mInputTowerCode != null && mInputTowerCode.length() > 0);
	}

	private void setNoticeText(String text) {
		mNoticeText.setText(text);
		// The scale is reset first so getWidth measures the new text at full size. Text wider than
		// 233*scale is shrunk about its centre: a 300*scale-wide notice gets 233/300 ≈ 0.78.
		mNoticeText.setScale(1.0f);
		float maxWidth = 233.0f * ContentScale.instance().getScaleFactor();
		if ( mNoticeText.getWidth() > maxWidth ) {
			mNoticeText.setScaleCenterX(mNoticeText.getWidth()/2.0f);
			mNoticeText.setScale(maxWidth/mNoticeText.getWidth());
		}
	}
	
	public void onAddTowerCodeTimeout() {
		String noticeText = LocalizationManager.getInstance().translate("Main", "TransFailTip");
		
		setNoticeText(noticeText);
		
		playNoticingAniamtion();
		
		setAddButtonEnable(true);
	}
	
	@Override
	public boolean onTouch(TouchEvent event) {
		float[] position = convertSceneToLocalCoordinates(event.getX(), event.getY());
		
		// A down event inside the input frame claims the whole gesture. Any other down event
		// clears the flag and falls through to the button hit-test below.
		if ( event.isActionDown() ) {
			mInputHasDown = false;
			if ( mInputRect.contains(position[0], position[1]) ) {
				mInputHasDown = true;
				return true;
			}
		} else if ( mInputHasDown ) {
			// The editor opens only if the finger also lifts inside the frame, so a drag out of
			// the frame cancels it. It is placed at the scene position of the frame's left/top
			// corner.
			if ( event.isActionUp() ) {
				if ( mInputRect.contains(position[0], position[1]) ) {
					float[] leftBottom = convertLocalToSceneCoordinates(mInputRect.left, mInputRect.top);
					
					showInputView(leftBottom[0], leftBottom[1]);
				}
					
			}
			
			return true;
		}
		
		// The first button that accepts the down event becomes the target. The event is consumed
		// even when no button is hit.
		if ( event.isActionDown() ) {
			mTarget = null;
			for(int i=0; i<mButtonArray.length; ++i) {
				if ( mButtonArray[i].onTouch(event) ) {
					mTarget = mButtonArray[i];
					return true;
				}
			}
			
			return true;
		}
		
		if ( null != mTarget ) {
			mTarget.onTouch(event);
		}
		
		return true;
	}
	
	@Override
	public void onButtonClicked(int controlID) {
		switch (controlID) {
		case ADD_BUTTON_CONTROL_ID:
			// Entering one's own code never reaches the delegate; it shows a notice with the code
			// substituted into the translated format instead.
			if ( null != mInputTowerCode && mInputTowerCode.equals(mTowerCode) ) {
				String noticeText = LocalizationManager.getInstance().translate("Main", "TowerCodeAddSelf");
				
				setNoticeText(String.format(noticeText, mInputTowerCode));
				
				playNoticingAniamtion();
				
			} else if ( null != mDelegate ) {
				// Blank input is not sent; each request that is sent is also counted in the stats
				// manager under "tower_code"/"add".
				if (null != mInputTowerCode && mInputTowerCode.length() > 0) {
					mDelegate.onAddTowerCodeRequest(mInputTowerCode);
					DreamheightsStatsManager.getInstance().t_count("tower_code", "add", "", "", "", "", "1");

				}
			}
			break;
			
		case COPY_BUTTON_CONTROL_ID:
			if ( null != mTowerCode ) {
				copyToerCode();
			}
			break;

		}
	}
	
	@Override
	public void onEditInput(String text) {
		mInputTowerCode = text;
		
		// The label is hidden while the native editor is open and shown again here once text comes
		// back.
		mEditboxLabel.setVisible(true);
		if ( null == text || text.length() == 0 ) {
			mEditboxLabel.setText(mHintText);
			mAddButton.setEnable(false);
		} else {
			mAddButton.setEnable(mIsCanAdd);
			mEditboxLabel.setText(text);
		}
	}

	public void onTowerCodeResult(boolean isSuccessful, int errorCode, String name) {
		String noticeText;
		
		// The enabled state is first set from whether there is input; each branch below then
		// overrides it.
		mAddButton.setEnable(null != mInputTowerCode && mInputTowerCode.length() > 0);

		if ( !isSuccessful ) {
			// Only ERROR_CODE_ADD_ALREADY has its own message; every other error code, including
			// ERROR_CODE_INVALID and ERROR_CODE_USER_NOT_FOUND, shows the non-existent-code
			// notice.
			switch ( errorCode ) {
			case ERROR_CODE_ADD_ALREADY:
				noticeText = LocalizationManager.getInstance().translate("Main", "TowerCodeHadAdded");
				break;
				
			default:
				noticeText = LocalizationManager.getInstance().translate("Main", "TowerCodeNonExistent");
				break;
			}
			
			setNoticeText(noticeText);
			
			mAddButton.setEnable(true);
			
		} else {
			noticeText = LocalizationManager.getInstance().translate("Main", "TransSuccessTip");
			setNoticeText(noticeText);
			
			// On success the input is cleared and the hint restored, so the same code is not
			// submitted twice without retyping it.
			mInputTowerCode = null;
			mEditboxLabel.setText(mHintText);
			
			mAddButton.setEnable(false);
		}

		mIsCanAdd = true;
		
		playNoticingAniamtion();
	}

	private void copyToerCode() {
		// Clipboard access goes through an Android system service, so it is posted to the UI
		// thread rather than run on the engine thread that handles the button.
		DreamheightsActivity.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ClipboardManager clipboard = (ClipboardManager)DreamheightsApplication.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
				
				clipboard.setText(mTowerCode);
			}
		});
	}
	
	private void showInputView(final float x, final float y) {
		mEditboxLabel.setVisible(false);
		
		// Android views must be created on the UI thread. The editor is pre-filled with the
		// current input, or an empty string when nothing has been typed.
		DreamheightsActivity.getInstance().runOnUiThread( new Runnable() {
			@Override
			public void run() {
				TextInputView inputView = new TextInputView(DreamheightsActivity.getInstance(), x, y, mInputRect.width(), mInputRect.height(), 10);
				inputView.setDelegate(NeighborFromTowercodeContentView.this);
				
				if ( null != mInputTowerCode ) {
					inputView.setText(mInputTowerCode);
				} else {
					inputView.setText("");
				}
				
				inputView.show(true);
			}
		});
	}
	
	private void playNoticingAniamtion() {
		mNoticeAnimationHolder.setVisible(true);
		
		if ( null == mNoticeModifier ) {
			
			// The sequence totals 2.1 s: a 0.4 s ease-out slide from -height down to 0, a 1.5 s
			// hold and a 0.2 s ease-in slide back up. When the slide-up finishes, the holder is
			// hidden again.
			MoveYModifier in = new MoveYModifier(0.4f, -mNoticeBoardSprite.getHeight(), 0.0f, EaseQuadOut.getInstance());

			MoveYModifier out = new MoveYModifier(0.2f, 0.0f, -mNoticeBoardSprite.getHeight(), 
					new IEntityModifier.IEntityModifierListener() {
				@Override
				public void onModifierStarted(IModifier<IEntity> pModifier,
						IEntity pItem) {
				}
				
				@Override
				public void onModifierFinished(IModifier<IEntity> pModifier,
						IEntity pItem) {
					
					NeighborFromTowercodeContentView.this.mNoticeAnimationHolder.setVisible(false);
				}
			}, EaseQuadIn.getInstance());
			
			DelayModifier delay = new DelayModifier(1.5f);
			
			mNoticeModifier = new SequenceEntityModifier(in, delay, out);
		}
		
		// The shared modifier is rewound before being registered again, so repeated notices replay
		// it from the start.
		mNoticeModifier.reset();
		mNoticeBoardSprite.registerEntityModifier(mNoticeModifier);
	}
	
	public interface ITowerCodeNeighborDelegate {
		public void onAddTowerCodeRequest(String towerCode);
	}

}
