/*
 * Builds a modal popup offered when the player lacks hearts, with three image buttons: buy hearts
 * with in-game cash, jump to the nearest opened skybridge floor, or dismiss. The constructor picks
 * the heart product to offer from the needed amount, then init lays out sprites and labels on a
 * centered background and takes references on two sprite sheets that onDetached releases. Touches
 * go to the buttons first, and each button reports to one shared delegate, which performs its
 * action and then closes the dialog. show asks the IAP facade to check billing before handing the
 * dialog to the tower view.
 */
package com.meldelix.dreamheights.view.dialog;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.controller.FloorViewManager;
import com.meldelix.dreamheights.controller.LocalizationManager;
import com.meldelix.dreamheights.controller.SkybridgeController;
import com.meldelix.dreamheights.controller.SkybridgeFloorController;
import com.meldelix.dreamheights.iap.IapProduct;
import com.meldelix.dreamheights.iap.IapProductManager;
import com.meldelix.dreamheights.model.DreamheightsStatsManager;
import com.meldelix.dreamheights.view.AlignedText;
import com.meldelix.dreamheights.view.ContentScale;
import com.meldelix.dreamheights.view.ResourceLocator;
import com.meldelix.dreamheights.view.TowerSprite;
import com.meldelix.dreamheights.view.TowerView;
import com.meldelix.dreamheights.view.floor.SkybridgeFloorView;
import com.meldelix.dreamheights.view.widget.ImageButton;

import java.util.List;

import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.sprite.Sprite;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.font.IFont;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.color.Color;

public class NeedHeartsDialog extends PopupDialog {
	//-------
	// Constants
	private static final String 	LOG_TAG = "NeedHeartsDialog";
	/**
	 * Read once when the class loads, so the content scale must already be set up by then; every
	 * layout offset below is a design-unit value multiplied by it.
	 */
	private static final float 		mScaleFactor = ContentScale.instance().getScaleFactor();
	private static final String 	SPRITE_SHEET = "need-cash-dialog.pvr.ccz";
	private static final String 	SPRITE_SHEET2 = "skybridge-sprite-sheet-3.pvr.ccz";
	
	/**
	 * Control IDs given to each ImageButton and switched on in the delegate; they only need to be
	 * distinct within this dialog.
	 */
	protected static final int 		BTN_ID_DIRECT_BUY = 100;
	protected static final int 		BTN_ID_2SKY_BRIDGE = 101;
	protected static final int 		BTN_TD_CANCEL = 102;
	
	//------
	// Member data
	private int 				mCurrentFloorNumber;
	private Rectangle			mContainer;
	/**
	 * Product offered by the direct-buy button: its _price is the cash debited and its _quantity
	 * the hearts credited. Chosen once in the constructor.
	 */
	private IapProduct 			mBestFitProduct;
	private ImageButton 		mBtnDirectBuy;
	private ImageButton			mBtnGo2SkyBridge;
	private ImageButton			mBtnCancel;
	
	private final ImageButton.IImageButtonDelegate mOnClickListener = new ImageButton.IImageButtonDelegate() {
		
		@Override
		public void onButtonClicked(int controlID) {
			
			switch(controlID){
			case BTN_ID_DIRECT_BUY:
				//direct buy
	    			int currentCash = DreamheightsApplication.getController().getCash();
	    			// If _price does not parse as an integer, the exception is only printed and
	    			// price stays 0.
	    			int price = 0;
	    			int needAmount;
	    			if(mBestFitProduct != null){
	    				try{
	    					price = Integer.valueOf(mBestFitProduct._price);	    					
						}catch(NumberFormatException ne){
							ne.printStackTrace();
						}
	    			}else {
	    				price = 10;
	    			}
	    			// Despite its name, needAmount is the cash left after paying. With cash 25 and
	    			// price 20 it is 5, so the purchase goes ahead; with cash 15 it is -5, and the
	    			// products view opens instead.
	    			needAmount = currentCash - price;
    				if(needAmount >= 0){
	    				//enough cash, buy the hearts
	    				int quantity;
	    				if(mBestFitProduct != null){
	    					quantity = mBestFitProduct._quantity;
	    				}else {
	    					quantity = 10;
	    				}
	    				DreamheightsApplication.getController().decreaseCash(price, "buy hearts");    				
	    				DreamheightsApplication.getController().increaseHearts(quantity, "buy hearts");
	    				// Saved only after both the cash debit and the heart credit, so the stored
	    				// data holds the whole trade.
	    				DreamheightsApplication.getController().saveGameData();
	    				// The spend is reported as the negated price, e.g. -20 for a price of 20.
	    				DreamheightsStatsManager.getInstance().t_economy("game_actions", "expenditure", "true_spend", String.valueOf(quantity), "", "", String.valueOf(-price));
    				}else{
    					//need cash
    					TowerView.instance().showProductsView();
    					DreamheightsStatsManager.getInstance().t_count("game_actions", "lack_of_cash", "buy_hearts", String.valueOf(price), "", "", "1");
    				}
				break;
			case BTN_ID_2SKY_BRIDGE:
				//go to the nearest opened skybridge
				List<SkybridgeFloorController> controllerList = FloorViewManager.getInstance().getAllSkybridges();
				// Seed for the search; its gap is the starting bound only if it is opened, so any
				// opened floor can replace an unopened seed.
				SkybridgeFloorController bestController = FloorViewManager.getInstance().getLowestSkybridgeFloorController();
				// Example: on floor 30 with opened skybridges at 20 and 45, the gaps are 10 and
				// 15, so floor 20 wins. Because the test is strictly less-than, of two equally
				// close floors the one met first is kept.
				int miniGap = bestController.isFloorOpened() ? Math.abs(bestController.getFloorCount()  - mCurrentFloorNumber) : Integer.MAX_VALUE;
				for(SkybridgeFloorController controller : controllerList){
					if(Math.abs(controller.getFloorCount()  - mCurrentFloorNumber) < miniGap){
						if(controller.isFloorOpened()){
							miniGap = Math.abs(controller.getFloorCount()  - mCurrentFloorNumber);
							bestController = controller;
						}
					}
				}
				// Reaching here unopened means neither the seed nor any listed skybridge was
				// opened, so the fallback dialog explains that one is needed.
				if(bestController.isFloorOpened()){
					int floor = bestController.getFloorCount();
					TowerView.instance().onSkybridgeFloorClick(floor, (SkybridgeFloorView)bestController.getView(),
							SkybridgeController.getInstance().getLoadingView(floor));
				}else{
					//no opened skybridge, show message
					NeedSkybridgeDialog dialog = new NeedSkybridgeDialog(TowerView.instance().getViewWidth(), 
							TowerView.instance().getViewHeight());
					dialog.show();
				}
				
				break;
				
			case BTN_TD_CANCEL:
				//close dialog
				break;					
			}
			// Runs after every button, so this dialog closes even after it opens the products view
			// or a NeedSkybridgeDialog.
			closeDialog();
		};
	};
	//------
	// Ctor
	public NeedHeartsDialog(float maxWidth, final float maxHeight, int needAmount, int floorNumber) {
		super(maxWidth, maxHeight);
		mCurrentFloorNumber = floorNumber;
		// Picked before init, because init writes this product's quantity and price into the
		// button labels.
		mBestFitProduct = findTheBestProduct(needAmount);
		// Full-size transparent container holding the background, which init centers inside it.
		mContainer = new Rectangle(0, 0, maxWidth, maxHeight, DreamheightsActivity.getInstance().getVertexBufferObjectManager());
		mContainer.setColor(ResourceLocator.TransparentColor);
		attachChild(mContainer);
		init();
	}
	
	/**
	 * Returns the first hearts product, in list order, whose quantity covers heartAmount, and
	 * otherwise the last one. With quantities 5, 20 and 50, a need of 12 returns the 20 pack and a
	 * need of 80 returns the 50 pack. The list must hold at least one product, because an empty
	 * one makes get(-1) throw.
	 */
	private IapProduct findTheBestProduct(int heartAmount){
		List<IapProduct> heartList = IapProductManager.getInstance().getProductsOfType("hearts");
		IapProduct bestHeart = null;
		for(IapProduct heart : heartList){
			if(heart._quantity >= heartAmount){
				bestHeart = heart;
				break;
			}
		}
		if(bestHeart == null){
			bestHeart = heartList.get(heartList.size() - 1);
		}
		return bestHeart;
	}
	
	private void init(){
		// onDetached removes exactly these two references, so any sheet added here must also be
		// removed there.
		DreamheightsActivity.getInstance().getSpriteSheetManager().addSpriteSheetRefCount(SPRITE_SHEET);
		DreamheightsActivity.getInstance().getSpriteSheetManager().
		addSpriteSheetRefCount(SPRITE_SHEET2);
		IFont sTitleFont = ResourceLocator.instance().getFont("DreamHeights"), sFont = ResourceLocator.instance().getFont("Bryant-Bold");
		TextureRegion textureRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("landmarkrewardbg.png");
		float pX = (mMaxWidth - textureRegion.getWidth()) / 2;
		float pY = (mMaxHeight - textureRegion.getHeight()) / 2;
		// The background
		Sprite background = new TowerSprite(pX, pY, textureRegion);
		mContainer.attachChild(background);
		String string;
		
		// The title
		string = LocalizationManager.getInstance().translate("Menu", "NoheartDesc");
		pX = 22 * mScaleFactor;
		pY = background.getHeight() - 168 * mScaleFactor;
		AlignedText title = new AlignedText(pX, pY, sFont, string, HorizontalAlign.LEFT);
		title.setColor(Color.BLACK);
		background.attachChild(title);
		
		// "Direct buy" button
		textureRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("noheart-morehearts.png");
		mBtnDirectBuy = new ImageButton(null, 
				textureRegion, null, null, BTN_ID_DIRECT_BUY, mOnClickListener, true);
		// The two action buttons sit side by side with a gap of 4 scaled units, and this one ends
		// 2 units left of the background's center. At scale 1, with a 400-wide background and a
		// 150-wide button: 200 - 150 - 2 = 48.
		pX = (background.getWidth() / 2)  - (mBtnDirectBuy.getWidth()) - (2 * mScaleFactor);
		pY = 82 * mScaleFactor;
		mBtnDirectBuy.setPosition(pX, pY);
		// the text
		string = LocalizationManager.getInstance().translate("Menu", "NocashBuy");
		AlignedText littleLabel = new AlignedText(0, 0, sTitleFont, string, HorizontalAlign.LEFT);
		// The label is created at 0,0 first because its width is only known once it exists; it is
		// then centered horizontally on the button.
		pX = (mBtnDirectBuy.getWidth() - littleLabel.getWidth()) / 2;
		pY = 10 * mScaleFactor;
		littleLabel.setPosition(pX, pY);
		littleLabel.setColor(Color.WHITE);
		mBtnDirectBuy.attachChild(littleLabel);
		
		// Shows the number of hearts the purchase grants.
		string = "10";
		if(mBestFitProduct != null){
			string = String.valueOf(mBestFitProduct._quantity);;
		}
		littleLabel = new AlignedText(0, 0, sTitleFont, string, HorizontalAlign.LEFT);
		pX = 70 * mScaleFactor;
		pY = 50 * mScaleFactor;
		littleLabel.setPosition(pX, pY);
		littleLabel.setColor(ResourceLocator.BrownText);
		mBtnDirectBuy.attachChild(littleLabel);
		
		textureRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("cash.png");
		// Constructed at the quantity label's position and then moved, so only the second position
		// takes effect.
		Sprite cashIcon = new TowerSprite(pX, pY, textureRegion);
		pX = 25 * mScaleFactor;
		pY = 73*mScaleFactor;
		cashIcon.setPosition(pX, pY);
		mBtnDirectBuy.attachChild(cashIcon);
		
		// the price
		string = "10";
		if(mBestFitProduct != null){
			string = mBestFitProduct._price;
		}
		// Reads e.g. "x 20" beside the cash icon.
		string = "x " +string;
		
		AlignedText pricelable = new AlignedText(0, 0, sFont, string, HorizontalAlign.LEFT);
		pX = 50 * mScaleFactor;
		pY = 74 * mScaleFactor;
		pricelable.setPosition(pX, pY);
		pricelable.setColor(Color.BLACK);		
		mBtnDirectBuy.attachChild(pricelable);
		
		background.attachChild(mBtnDirectBuy);
		
		//go to skybridge 
		textureRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("noheart-goshop.png");
		mBtnGo2SkyBridge = new ImageButton(null, 
				textureRegion, null, null, BTN_ID_2SKY_BRIDGE, mOnClickListener, true);
		
		// Mirrors the direct-buy button, starting 2 scaled units right of center.
		pX = (background.getWidth() / 2)  + (2 * mScaleFactor);		
		pY = 82 * mScaleFactor;
		mBtnGo2SkyBridge.setPosition(pX, pY);
		string = LocalizationManager.getInstance().translate("Menu", "NoheartShop");
		littleLabel = new AlignedText(0, 0, sTitleFont, string, HorizontalAlign.LEFT);
		pX = (mBtnGo2SkyBridge.getWidth() - littleLabel.getWidth()) / 2;
		pY = 10 * mScaleFactor;
		littleLabel.setPosition(pX, pY);
		littleLabel.setColor(Color.WHITE);
		mBtnGo2SkyBridge.attachChild(littleLabel);
		background.attachChild(mBtnGo2SkyBridge);
		
		//cancel
		textureRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("nocashbtn.png");
		string = LocalizationManager.getInstance().translate("Menu", "NocashNotnow");
		mBtnCancel = new ImageButton(string, 
				textureRegion, null, sFont, BTN_TD_CANCEL, mOnClickListener, true);
		// Centered horizontally on the background, using the texture width rather than the button
		// width.
		pX = (background.getWidth() - textureRegion.getWidth()) / 2;
		pY = background.getHeight() - (textureRegion.getHeight() / 2) -(7 * mScaleFactor);
		mBtnCancel.setPosition(pX, pY);
		background.attachChild(mBtnCancel);
	}

	public void show(){
		DreamheightsActivity.getInstance().getIAPFacade().checkBillingSupported();
		TowerView.instance().showDialog(this);
	}
	@Override
	public boolean onTouch(TouchEvent ev) {
		// Buttons are tried in order, and the first to consume the event stops the rest. Anything
		// left over goes to the base class, which reports every touch as handled.
		if(mBtnDirectBuy.onTouch(ev) || mBtnGo2SkyBridge.onTouch(ev) || mBtnCancel.onTouch(ev)) {
			return true;
		}
		return super.onTouch(ev);
	}
	@Override
	public void onDetached(){
		// The base detach unregisters the touch and key listeners first; then the two sprite sheet
		// references taken in init are released.
		super.onDetached();
		DreamheightsActivity.getInstance().getSpriteSheetManager().removeSpriteSheetRefCount(SPRITE_SHEET);
		DreamheightsActivity.getInstance().getSpriteSheetManager().
		removeSpriteSheetRefCount(SPRITE_SHEET2);
	}
}
