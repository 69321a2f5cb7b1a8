/*
 * Asks the player to confirm leaving the game, showing a centred message with Yes and No buttons.
 * The constructor creates a transparent container the size of the dialog, and init lays out the
 * background, the message and the buttons. One anonymous listener handles both buttons and closes
 * the dialog. On Yes, the activity is finished after a short delay and a flag on the application
 * controller is cleared. The sheet reference taken in init is released in onDetached.
 */
package com.meldelix.dreamheights.view.dialog;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.controller.LocalizationManager;
import com.meldelix.dreamheights.view.AlignedText;
import com.meldelix.dreamheights.view.ContentScale;
import com.meldelix.dreamheights.view.ResourceLocator;
import com.meldelix.dreamheights.view.TowerSprite;
import com.meldelix.dreamheights.view.TowerView;
import com.meldelix.dreamheights.view.widget.ImageButton;

import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.sprite.Sprite;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.font.IFont;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.color.Color;

public class GameExitDialog extends PopupDialog{
	private static final String SPRITE_SHEET = "game-exit-dialog.pvr.ccz";
	/**
	 * Read once when the class is initialized, so later changes to the scale factor do not reach
	 * this dialog.
	 */
	private static final float mScaleFactor = ContentScale.instance().getScaleFactor();
	
	private Rectangle mContainer;
	private ImageButton mBtnYes;
	private ImageButton mBtnNo;
	
	private static final int BUTTON_ID_YES = 100;
	private static final int BUTTON_ID_NO = 101;
	
	/**
	 * Shared by both buttons; it tells them apart by ID and always closes the dialog afterwards.
	 */
	private ImageButton.IImageButtonDelegate mOnClickListener = new ImageButton.IImageButtonDelegate() {

		@Override
		public void onButtonClicked(int controlID) {
			switch(controlID){
			case BUTTON_ID_NO:		
				break;
			case BUTTON_ID_YES:
				// Finish runs 120 ms later through the UI thread handler, and the isFinishing
				// check skips it if the activity is already shutting down; the flag below and the
				// close happen immediately.
				DreamheightsActivity.getInstance().getUIThreadHandler().postDelayed(new Runnable(){
					@Override
					public void run() {
						if(!DreamheightsActivity.getInstance().isFinishing())
							DreamheightsActivity.getInstance().finish();
					}
				}, 120);
				
				DreamheightsApplication.getController().mIsGameReady2Play = false;
				break;
			default:
				break;
			}
			
			closeDialog();

			
		}
	};
	
	public GameExitDialog(float width, float height) {
		super(width, height);
		
		mContainer = new Rectangle(0, 0, width , height,
				DreamheightsActivity.getInstance().getVertexBufferObjectManager());
		mContainer.setColor(ResourceLocator.TransparentColor);
		attachChild(mContainer);
		
		this.init();
	}
	
	private void init(){
		DreamheightsActivity.getInstance().getSpriteSheetManager().addSpriteSheetRefCount(SPRITE_SHEET);
		
		IFont sTitleFont = ResourceLocator.instance().getFont("DreamHeights");
		IFont sFont = ResourceLocator.instance().getFont("Bryant-Bold");
		
		float pX, pY;
		float margin;
		TextureRegion textureRegion = DreamheightsActivity.getInstance()
				.getSpriteSheetManager().getRegion("bgd_exit_dialog.png");
		
		// Centres the background within the dialog's maximum width and height.
		pX = (mMaxWidth - textureRegion.getWidth()) / 2;
		pY = (mMaxHeight - textureRegion.getHeight()) / 2;
		
		Sprite background = new TowerSprite(pX, pY, textureRegion);
		mContainer.attachChild(background);
		
		String string = LocalizationManager.getInstance().translate(
				"Android", "GameExitMessage");
		
		// This starting position is replaced below once the label's size is known.
		AlignedText message = new AlignedText(pX, pY, sFont, string,
				HorizontalAlign.LEFT);
		
		// Centres the message inside the background, in the background's coordinates.
		pX = (background.getWidth() - message.getWidth()) / 2;
		pY = (background.getHeight() - message.getHeight()) / 2;
		
		message.setPosition(pX, pY);
		message.setColor(Color.BLACK);
		
		background.attachChild(message);	
		
		textureRegion = DreamheightsActivity.getInstance().getSpriteSheetManager()
					.getRegion("button_yellow_small.png");
		
		string = LocalizationManager.getInstance().translate(
				"Main", "SecondConfirmYesPlease");
		
		mBtnYes = new ImageButton(string, textureRegion, null, null, 
				sTitleFont, BUTTON_ID_YES, mOnClickListener, true);
		
		// Splits the free width into three equal gaps using the Yes button's width. For a
		// background 300 wide and a button 80 wide, the margin is 46.67, so Yes sits at x 46.67
		// and No at 300-80-46.67 = 173.33.
		margin = (background.getWidth() - mBtnYes.getWidth() * 2) / 3;		
		
		pX = margin;
		// Half of each button hangs below the background, raised 10 scaled units.
		pY = background.getHeight() - mBtnYes.getHeight() / 2 - 10 * mScaleFactor;
		
		mBtnYes.setPosition(pX, pY);
		mBtnYes.setTextColor(Color.WHITE);
		
		background.attachChild(mBtnYes);
		
		string = LocalizationManager.getInstance().translate(
				"Main", "SecondConfirmNoThanks");
		
		mBtnNo = new ImageButton(string, textureRegion, null, null, 
				sTitleFont, BUTTON_ID_NO, mOnClickListener, true);
		
		
		
		pX = background.getWidth() - mBtnNo.getWidth() - margin;
		pY = background.getHeight() - mBtnNo.getHeight() / 2 - 10 * mScaleFactor;
		
		mBtnNo.setPosition(pX, pY);
		mBtnNo.setTextColor(Color.WHITE);
		
		background.attachChild(mBtnNo);
	}
	
	@Override
	public void onDetached(){
		super.onDetached();
		DreamheightsActivity.getInstance().getSpriteSheetManager().removeSpriteSheetRefCount(SPRITE_SHEET);
	}
	
	@Override
	public boolean onTouch(TouchEvent event){
		// Short-circuit: No is offered the event only if Yes did not take it, and an event taken
		// by neither goes to the base class.
		if(mBtnYes.onTouch(event) || mBtnNo.onTouch(event))
			return true;

		return super.onTouch(event);
	}
	
	/**
	 * Hands this dialog to TowerView for display.
	 */
	public void show() {
		TowerView.instance().showDialog(this);
	}
}
