/*
 * Shows a popup asking the player to rate the game, with a title, two messages and two buttons
 * laid out over a centred background image. The constructor registers a use of the rating sprite
 * sheet and onDetached releases it, so the sheet is held only while the dialog is attached.
 * Touches go to the two buttons, and a click closes the dialog, records accept or decline under a
 * label picked by the rating type, and then either passes 5 to the player counter or records the
 * rating and opens the store listing.
 */
package com.meldelix.dreamheights.view.dialog;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.controller.LocalizationManager;
import com.meldelix.dreamheights.model.DreamheightsStatsManager;
import com.meldelix.dreamheights.view.AlignedText;
import com.meldelix.dreamheights.view.ContentScale;
import com.meldelix.dreamheights.view.ResourceLocator;
import com.meldelix.dreamheights.view.TouchEventDispatcher;
import com.meldelix.dreamheights.view.TowerSprite;
import com.meldelix.dreamheights.view.widget.ImageButton;

import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.sprite.Sprite;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.font.IFont;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.color.Color;

/**
 * Both buttons are built with this dialog as their delegate, so every click arrives at
 * onButtonClicked with the button's ID.
 */
public class RateGameDialog extends PopupDialog implements ImageButton.IImageButtonDelegate {
	/**
	 * Callers pass one of these as ratingType; onButtonClicked maps each to its tracking label,
	 * and any other value leaves the label null.
	 */
	public final static int RATING_LANDMARK = 0;
	public final static int RATING_FAVORITE_STORE = 1;
	public final static int RATING_ELEVATOR_UPGRADE = 2;
	public final static int RATING_CASH_PURCHASE = 3;
    public final static int RATING_FINISH_CONSTRUCTION = 4;    
	
	private final static String SPRITE_SHEET = "app-rating-sprite-sheet.pvr.ccz";
	/**
	 * Read once when the class is initialised, so every dialog uses the scale factor in effect at
	 * that moment for all layout offsets.
	 */
	private static final float FACTOR = ContentScale.instance().getScaleFactor();
    
	private static final Color TITLE_COLOR = new Color(1.0f, 0.81960785f, 0.011764706f);
	private static final Color MESSAGE_COLOR = new Color(0.48235294f, 0.19215687f, 0);
    
	/**
	 * The two button IDs are 0 and 1, so they double as indexes into mTouchListeners, which holds
	 * BUTTON_NUM slots.
	 */
	private static final int BUTTON_NUM = 2; 
	private static final int BUTTON_ID_CANCEL = 0; 
	private static final int BUTTON_ID_OK = 1; 
    /**
     * Filled in the constructor at the slot matching each button's ID; onTouch offers touches in
     * index order, cancel first.
     */
    private TouchEventDispatcher.ITouchEventListener[] mTouchListeners = new TouchEventDispatcher.ITouchEventListener[BUTTON_NUM];    
    
    private int mRatingType;
    private Rectangle mContainer;
    
    public RateGameDialog(float pMaxWidth, float pMaxHeight, int ratingType) {
        super(pMaxWidth, pMaxHeight);
        
        mRatingType = ratingType;
        
        // A full-size transparent rectangle that is the single child of the dialog; the background
        // sprite and everything on it hang from here.
        mContainer = new Rectangle(0,0,pMaxWidth,pMaxHeight,DreamheightsActivity.getInstance().getVertexBufferObjectManager());
        mContainer.setColor(ResourceLocator.TransparentColor);
        attachChild(mContainer);

        IFont title_font = ResourceLocator.instance().getFont("DreamHeights");
        IFont font = ResourceLocator.instance().getFont("Bryant-Bold");

        // Registers a use of the sheet before its regions are looked up below; onDetached removes
        // this same count.
        DreamheightsActivity.getInstance().getSpriteSheetManager().addSpriteSheetRefCount(SPRITE_SHEET);
        
		TextureRegion regionContanier = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("app-rating-bg.png");
        // Centres the background in the dialog, e.g. width 480 and region width 300 give x = 240 -
        // 150 = 90.
        final float containerX = mMaxWidth/2.0f - regionContanier.getWidth()/2.0f;
        final float containerY = mMaxHeight/2.0f - regionContanier.getHeight()/2.0f;
        // Half the background width; centre-aligned labels placed at this x sit in the middle of
        // the background, as they are children of its sprite.
        float anchorCenterX = regionContanier.getWidth() / 2.0f;

        Sprite spriteContainer = new TowerSprite( containerX, containerY, regionContanier);
        mContainer.attachChild(spriteContainer);
    
        // Title
        String locHello = LocalizationManager.getInstance().translate("Menu", "AppRateTitle"); 
        // Label and button positions are in the background sprite's local space, scaled by FACTOR;
        // with FACTOR 1 the title sits 110 units below its top.
        AlignedText labelHello = new AlignedText( anchorCenterX, 110.f * FACTOR, title_font, locHello, HorizontalAlign.CENTER );
        labelHello.setColor(TITLE_COLOR);
        spriteContainer.attachChild( labelHello );
        
        // Messages
        String locRate = LocalizationManager.getInstance().translate("Android", "AppRateMessage1"); 
        AlignedText labelRate = new AlignedText( anchorCenterX, 170.f*FACTOR, font, locRate, HorizontalAlign.CENTER );
        labelRate.setColor(MESSAGE_COLOR);
        spriteContainer.attachChild( labelRate );
        
        String locFeatures = LocalizationManager.getInstance().translate("Android", "AppRateMessage2"); 
        // Unlike the message above, this label also gets a width of 240 * FACTOR.
        AlignedText labelFeatures = new AlignedText( anchorCenterX, 260.f*FACTOR, font, locFeatures, HorizontalAlign.CENTER, 240.f*FACTOR );
        labelFeatures.setColor(MESSAGE_COLOR);
        spriteContainer.attachChild( labelFeatures );

        // Buttons
        String locCancel = LocalizationManager.getInstance().translate("Menu","AppRateCancel"); 
        ImageButton btnCancel = new ImageButton( locCancel, 
        		DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("button_gray_small.png"), 
        		null, title_font, BUTTON_ID_CANCEL, this, true);
        btnCancel.setPosition(40.f*FACTOR, 310.f*FACTOR);
        spriteContainer.attachChild(btnCancel);
        mTouchListeners[BUTTON_ID_CANCEL] = btnCancel;   
        
        String locOk = LocalizationManager.getInstance().translate("Menu","AppRateRate");
        ImageButton btnOk = new ImageButton( locOk, 
        		DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("button_yellow_small.png"), 
        		null, title_font, BUTTON_ID_OK, this, true);
        btnOk.setPosition(160.f*FACTOR, 310.f*FACTOR);
        spriteContainer.attachChild(btnOk);
        mTouchListeners[BUTTON_ID_OK] = btnOk;   
    }

    /**
     * Offers the touch to cancel, then OK, stopping at the first that handles it, and always
     * returns true whether or not a button handled it.
     */
    public boolean onTouch( TouchEvent pSceneTouchEvent ) {
        // Let the button to deal with the touch
    	for ( int i=0; i < BUTTON_NUM; ++i ){
    		if ( mTouchListeners[i].onTouch(pSceneTouchEvent) ){
    			break;
    		}
    	}
        return true;    
    }
    
    @Override
    public void onDetached() {
    	super.onDetached();
    	
        DreamheightsActivity.getInstance().getSpriteSheetManager().removeSpriteSheetRefCount(SPRITE_SHEET);
    }
    
    /**
     * Closes the dialog before any tracking or store launch, so it is gone even if opening the
     * store fails.
     */
    public void onButtonClicked(int controlID) {
    	
    	// close the dialog first
    	closeDialog();
    	
        // Stays null when mRatingType matches none of the RATING_ constants, and is then passed to
        // the tracking call as is.
        String ztrack_param = null;
    	switch(mRatingType){
    	case RATING_LANDMARK:
    		ztrack_param = "landmark";
    		break;
    	case RATING_FAVORITE_STORE:
    		ztrack_param = "favorite_store";
    		break;
    	case RATING_ELEVATOR_UPGRADE:
    		ztrack_param = "elevatorupgrade";
    		break;
    	case RATING_CASH_PURCHASE:
    		ztrack_param = "cashpurchase";
    		break;
        case RATING_FINISH_CONSTRUCTION:
            ztrack_param = "finish_construction";
            break;
    	}
    	
    	// handle the touch action
        if ( controlID != BUTTON_ID_OK ){
            DreamheightsStatsManager.getInstance().t_count("dialog", "app_rating", "click", ztrack_param, "decline", "", "1");
            DreamheightsApplication.getController().increasePlayerCounter(5);
        }
        else {
            DreamheightsStatsManager.getInstance().t_count("dialog", "app_rating", "click", ztrack_param, "accept", "", "1");
        	// Called before the store is opened, so the game is recorded as rated even when no
        	// store app can be launched.
        	DreamheightsApplication.getController().onGameRated();
            try {
            	Intent marketIntent = new Intent(Intent.ACTION_VIEW);
            	// Builds a market URI from this app's own package name so the store opens on the
            	// game's page.
            	marketIntent.setData(Uri.parse("market://details?id=" + DreamheightsActivity.getInstance().getPackageName()));
            	
            	DreamheightsActivity.getInstance().startActivity(marketIntent);
            }
            catch (ActivityNotFoundException e) {
            	Log.e(RateGameDialog.class.getSimpleName(), "Android market place is not installed"); //$NON-NLS-1$
            }
        }   	
    }    
}
