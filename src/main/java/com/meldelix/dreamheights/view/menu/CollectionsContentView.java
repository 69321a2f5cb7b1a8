/*
 * Shows a menu panel of three collection rows, each with three goods slots, their names and a
 * trade-in button. The constructor reads the current data from CollectionController and builds
 * each row through addCollectionItem. updateCollections plays a star animation over newly
 * collected goods. When a star animation finishes, onAnimationFinished redraws that slot as
 * collected and, if a flag is pending, enables the trade button. A press and release on an enabled
 * button starts a coin animation; when it ends, the delegate returns new data that rebuilds the
 * row. Animations are tracked in two maps, and each sprite sheet's shared regions are loaded
 * lazily and released when its map empties.
 */
package com.meldelix.dreamheights.view.menu;

import android.graphics.RectF;
import android.util.Pair;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.audio.TowerAudioLibrary;
import com.meldelix.dreamheights.controller.CollectionController;
import com.meldelix.dreamheights.controller.LocalizationManager;
import com.meldelix.dreamheights.ui.MinimumClickableRectHelper;
import com.meldelix.dreamheights.view.AlignedText;
import com.meldelix.dreamheights.view.ContentScale;
import com.meldelix.dreamheights.view.OverlayShaderProgram;
import com.meldelix.dreamheights.view.ResourceLocator;
import com.meldelix.dreamheights.view.SafeDetachEntityHelper;
import com.meldelix.dreamheights.view.SpriteSheetManager;
import com.meldelix.dreamheights.view.TowerSprite;

import java.util.HashMap;

import org.andengine.entity.modifier.FadeOutModifier;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.extension.texturepacker.opengl.texture.util.texturepacker.TexturePackTextureRegionLibrary;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.font.IFont;
import org.andengine.opengl.texture.ITexture;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.color.Color;

public class CollectionsContentView extends MenuContentView implements AnimatedSprite.IAnimationListener {
	
	/**
	 * Data for one row: a title, three goods ids with their collected flags, and the coin reward
	 * shown on the trade button.
	 */
	public static class CollectionItemData {
		public int index;
		public String title;
		public String[] goodsIds = new String[3];
		public boolean[] goodsFlags = new boolean[3];
		public int coins;
		
		/**
		 * Returns true only when every flag is set; an empty flags array would also count as
		 * completed.
		 */
		public boolean isCollectionCompleted() {
			boolean bCompleted = true;		
			for (int i = 0; i < goodsFlags.length; i++) {
				if (!goodsFlags[i]) {
					bCompleted = false;	
					break;
				}
			}
			
			return bCompleted;
		}
	}
	/**
	 * Change set for one row: goodsFlags marks goods newly collected since the last update, and
	 * completed says the collection is now full.
	 */
	public static class CollectionUpdateData {
		public int index;
		public boolean[] goodsFlags = new boolean[3];
		public boolean completed;
	}
	
	/**
	 * Called once the coin animation of a traded row ends; the returned data replaces that row.
	 */
	public interface ICollectionsContentViewDelegate {
		CollectionItemData onCollectionDone(int index, int coins);
	}
	
    /**
     * Entities and state of one drawn row; goods sprites are children of goodsContainers, so
     * detaching a container removes its goods with it.
     */
    private static class CollectionItemView {
    	public Sprite line;
    	public AlignedText description;
    	public TextureRegion[] goodsRegion = new TextureRegion[3];
    	public Sprite[] goodsContainers = new Sprite[3];
    	public Sprite[] goods = new Sprite[3];
    	/**
    	 * In this class these flags are only read, never written, so they keep their default of
    	 * false.
    	 */
    	public boolean[] goodsFlags = new boolean[3];
    	public boolean buttonEnabled;
    	public int coins;
    	/**
    	 * Set by updateCollections and consumed in onAnimationFinished, so the button is enabled
    	 * only after the star animation has shown the last item.
    	 */
    	public boolean pendingEnableTradeButton;
    	public Sprite button;
    	public AlignedText[] goodsNames = new AlignedText[3];
    	/**
    	 * Hit area in this view's local coordinates, matched against converted touch points in
    	 * onTouch.
    	 */
    	public RectF buttonRect;
    }
    
    private ICollectionsContentViewDelegate mDelegate;
    
    private CollectionItemView[] mItemViews = new CollectionItemView[3];
    
    private IFont mFont;
    private float mContentStartY;
    
    private TextureRegion mLineRegion;
    private TextureRegion mItemBackgroundRegion;
    private TextureRegion mCollectedItemBackgroundRegion;
    private TextureRegion mCheckIconRegion;
    private TextureRegion mTradeInButtonRegion;
    private TextureRegion mDisabledTradeInButtonRegion;
    private TextureRegion mCoinsRegion;
    
    /**
     * Row height; row i starts at mContentStartY + i * ITEM_HEIGHT, so row 2 starts 240 scaled
     * units below row 0.
     */
    private static final float ITEM_HEIGHT = 120.0f * ContentScale.instance().getScaleFactor();
    
    private static final String STARS_ANIMATION = "star-animation-sprite-sheet.pvr.ccz";
    private static final int STARS_ANIMATION_COUNT = 16;
    private static final String STARS_ANIMATION_FORMAT = "star%04d.png";
    
    /**
     * Maps each running star animation to its (row, slot), so the matching slot can be redrawn
     * when it finishes.
     */
    private HashMap<AnimatedSprite, Pair<Integer, Integer>> mAnimatedSpriteHashMap;
    /**
     * Maps each running coin animation to the row whose collection is being traded in.
     */
    private HashMap<AnimatedSprite, Integer> mAnimatedCoinSpriteHashMap;

    private static final String COIN_ANIMATION = "collection-coin-animation-sprite-sheet.pvr.ccz";
    private static final int COIN_ANIMATION_COUNT = 13;
    private static final String COIN_ANIMATION_FORMAT = "money%04d.png";
    
    /**
     * Shared by all instances and filled lazily; the sheet's reference count is added once per
     * fill and removed when the last animation of that kind ends.
     */
    private static TextureRegion[] sStarsAnimationTextureRegions;
    private static TextureRegion[] sCoinAnimationTextureRegions;
    
    // 1-based index of the pressed trade button, 0 when none
    private int mClickButtonIndex;
    
    
    
    
    /**
     * Builds a new coin sprite from the shared frame regions, loading them first if a previous
     * release cleared them.
     */
    private AnimatedSprite getCollectionCoinAnimatedSprite()
    {
    	if (sCoinAnimationTextureRegions == null)
    	{    		
    		DreamheightsActivity.getInstance().getSpriteSheetManager().addSpriteSheetRefCount(COIN_ANIMATION);
    		sCoinAnimationTextureRegions = new TextureRegion[COIN_ANIMATION_COUNT];
    		TexturePackTextureRegionLibrary lib = DreamheightsActivity.getInstance().getSpriteSheetManager().getLibByName(COIN_ANIMATION);
    		// Frames are numbered from 1, so the 13 frames are money0001.png to money0013.png.
    		for (int i = 0; i < COIN_ANIMATION_COUNT; i++)
    		{
    			sCoinAnimationTextureRegions[i] = lib.get(String.format(COIN_ANIMATION_FORMAT, i + 1));    			
    		}    		        		
    	}
    	    	    		
		ITexture CoinsTexture = DreamheightsActivity.getInstance().getSpriteSheetManager().getTextureByName(COIN_ANIMATION);
		TiledTextureRegion CoinsTiledTextureRegion = new TiledTextureRegion(CoinsTexture, sCoinAnimationTextureRegions);
		AnimatedSprite coinAnimatedSprite = new AnimatedSprite(0, 0, CoinsTiledTextureRegion, DreamheightsActivity.getInstance().getVertexBufferObjectManager());
		return coinAnimatedSprite;    	    	
    }
    
    /**
     * Builds a new star sprite in the same way as the coin sprite; each call returns a fresh
     * sprite that shares the regions.
     */
    public AnimatedSprite getStarsAnimatedSprite()
    {
    	if (sStarsAnimationTextureRegions == null)
    	{    		
    		DreamheightsActivity.getInstance().getSpriteSheetManager().addSpriteSheetRefCount(STARS_ANIMATION);
    		sStarsAnimationTextureRegions = new TextureRegion[STARS_ANIMATION_COUNT];
    		TexturePackTextureRegionLibrary lib = DreamheightsActivity.getInstance().getSpriteSheetManager().getLibByName(STARS_ANIMATION);
    		// Unlike the coin frames, these are numbered from 0, giving star0000.png to
    		// star0015.png.
    		for (int i = 0; i < STARS_ANIMATION_COUNT; i++)
    		{
    			sStarsAnimationTextureRegions[i] = lib.get(String.format(STARS_ANIMATION_FORMAT, i));    			
    		}    		        		
    	}
    	
    	    	    		
		ITexture starsTexture = DreamheightsActivity.getInstance().getSpriteSheetManager().getTextureByName(STARS_ANIMATION);
		TiledTextureRegion starsTiledTextureRegion = new TiledTextureRegion(starsTexture, sStarsAnimationTextureRegions);
		AnimatedSprite startsAnimatedSprite = new AnimatedSprite(0, 0, starsTiledTextureRegion, DreamheightsActivity.getInstance().getVertexBufferObjectManager());
		return startsAnimatedSprite;    	    	
    }
    
    /**
     * The title label sits at the top, and every row is laid out below its bottom edge, stored as
     * mContentStartY.
     */
    public CollectionsContentView(float x, float y, float width, float height, ICollectionsContentViewDelegate delegate) {
        super(x, y, width, height);
        
        mDelegate = delegate;
        
        mFont = ResourceLocator.instance().getFont("Bryant-Bold");        
        String title = LocalizationManager.getInstance().translate("Menu", "CollectionTitle");
    	AlignedText titleLabel = new AlignedText(13f * ContentScale.instance().getScaleFactor(), 0, mFont, title, HorizontalAlign.LEFT);
    	titleLabel.setColor(ResourceLocator.BlueText);
        attachChild(titleLabel);        
        mContentStartY = titleLabel.getY() + titleLabel.getHeight();
        
        SpriteSheetManager spriteSheetManager = DreamheightsActivity.getInstance().getSpriteSheetManager();
        mLineRegion = spriteSheetManager.getRegion("settingline.png");
        mItemBackgroundRegion = spriteSheetManager.getRegion("shoppingitem_bg.png");
        mCollectedItemBackgroundRegion = spriteSheetManager.getRegion("shoppingitem_bg2.png");
        mCheckIconRegion = spriteSheetManager.getRegion("icon_check.png");        
        mTradeInButtonRegion = spriteSheetManager.getRegion("button_trade_in.png");
        mDisabledTradeInButtonRegion = spriteSheetManager.getRegion("button_trade_in_disabled.png");
        mCoinsRegion = spriteSheetManager.getRegion("construction-coin.png");
        
        mAnimatedSpriteHashMap = new HashMap<AnimatedSprite, Pair<Integer, Integer>>();
        mAnimatedCoinSpriteHashMap = new HashMap<AnimatedSprite, Integer>();
        
        // Exactly three rows are built, so the controller must supply at least three items.
        CollectionItemData[] items = CollectionController.getInstance().getCurrentCollectionData();
        for (int i = 0; i < 3; i++) {
        	addCollectionItem(i, items[i]);
        }
        
    }

    @Override
    public boolean onTouch(TouchEvent event){
    	// Button rects are in local coordinates, so the touch is converted before hit-testing.
    	float[] point = convertSceneToLocalCoordinates(event.getX(), event.getY());
    	switch (event.getAction()){
    	case TouchEvent.ACTION_DOWN:
    		// A touch that was cancelled or lifted off its button leaves its press behind.
    		mClickButtonIndex = 0;
    		// Only enabled buttons with a rect can be pressed; the first one hit is recorded.
    		for (int i = 0; i < 3; i++){
    			if (mItemViews[i].buttonEnabled && mItemViews[i].buttonRect != null){
    				if (mItemViews[i].buttonRect.contains(point[0], point[1])){
    					mClickButtonIndex = i + 1;
    					break;
    				}
    			}
    		}
    		break;
    	case TouchEvent.ACTION_UP:
    		// A trade fires only if the release lands inside the same button that was pressed; a
    		// release elsewhere keeps the index until the next down event resets it.
    		if (mClickButtonIndex > 0){
    			if (mItemViews[mClickButtonIndex-1].buttonRect != null){
    				if (mItemViews[mClickButtonIndex-1].buttonRect.contains(point[0], point[1])){
    					// The delegate is checked here because the coin animation's finish handler
    					// calls it without a check.
    					if (mDelegate != null){
    						onTradeButtonClicked(mClickButtonIndex-1);
    					}
    					mClickButtonIndex = 0;
    				}
    			}
    		}
    		break;
    	}
    	// Every touch is consumed, whatever its action.
    	return true;
    }
    
    /**
     * Starts the trade for a row: a coin animation plays over the row while its goods fade, and
     * the row is rebuilt only when the animation finishes.
     */
    public void onTradeButtonClicked(int index){
    	
    	TowerAudioLibrary.instance().playSound(TowerAudioLibrary.SOUND_STORE_HARVEST);
    	AnimatedSprite coinSprite = getCollectionCoinAnimatedSprite();
		float xOffset = 50.0f * ContentScale.instance().getScaleFactor();
		// The coin is placed at the row's top left, for example at mContentStartY + ITEM_HEIGHT
		// for row 1.
		float startY = mContentStartY + index * ITEM_HEIGHT;
		coinSprite.setPosition(xOffset, startY);
    	coinSprite.setScale(1.5f);
		attachChild(coinSprite);
		mAnimatedCoinSpriteHashMap.put(coinSprite, index);				
		// 80 ms per frame over 13 frames, about 1.04 s, played once with this view as listener.
		coinSprite.animate(80, 0, this);
		// Disabling the button at once keeps a second press from starting another trade while the
		// animation runs.
		mItemViews[index].buttonEnabled = false;
		if (mItemViews[index] != null) {
			for (int j = 0; j < mItemViews[index].goods.length; j++){
				// Each goods sprite fades over 0.5 s, so they are gone well before the coin
				// animation ends.
				FadeOutModifier fadeOutModifier = new FadeOutModifier(0.5f);
				mItemViews[index].goods[j].registerEntityModifier(fadeOutModifier);
	    	}
		}
    }
    
    /**
     * Expects a delta for each of the three rows, each with three flags; only set flags are acted
     * on, so goods already shown are left alone.
     */
    public void updateCollections(CollectionUpdateData[] delta){
    	for (int i = 0; i < 3; i++) {
    		boolean hasNewGoods = false;
    		for (int j = 0; j < 3; j++) {
    			if (delta[i].goodsFlags[j]) {    				
    				addCollectedGoods(i, j, true);
    				hasNewGoods = true;
    			}
    		}
    		// The button waits until a new item's star animation has run; a completed row with no
    		// new goods sets no pending flag.
    		if (hasNewGoods) {
    			if (delta[i].completed) {
    				mItemViews[i].pendingEnableTradeButton = true;
    			}
    		}
    	}    	
    }
    
    /**
     * Builds or rebuilds a row; on a rebuild the old line, text, slots, names and button are
     * detached first so they do not stay drawn under the new ones.
     */
    private void addCollectionItem(int i, CollectionItemData itemData) {
    	if (mItemViews[i] != null) {
    		mItemViews[i].line.detachSelf();
    		mItemViews[i].description.detachSelf(); 
    		
	    	for (int j = 0; j < 3; j++) {
	    		mItemViews[i].goodsContainers[j].detachChildren();
	    		mItemViews[i].goodsContainers[j].detachSelf();
	    		mItemViews[i].goods[j] = null;	    		
    			mItemViews[i].goodsNames[j].detachSelf();	    			
	    	}
	    	mItemViews[i].button.detachChildren();
	    	mItemViews[i].button.detachSelf();
		}
    	
    	float startY = mContentStartY + i * ITEM_HEIGHT;
    	// A fresh view object leaves every container and button null, so the add methods below
    	// always draw and never skip.
    	mItemViews[i] = new CollectionItemView();
    	mItemViews[i].line = new TowerSprite(0, startY + 5.0f * ContentScale.instance().getScaleFactor(), mLineRegion);
        attachChild(mItemViews[i].line);
        mItemViews[i].description = new AlignedText(10 * ContentScale.instance().getScaleFactor(), 15 * ContentScale.instance().getScaleFactor() + startY, mFont, itemData.title, HorizontalAlign.LEFT);
        mItemViews[i].description.setColor(ResourceLocator.BrownText);
        attachChild(mItemViews[i].description);
        
        float xOffset = 38.0f * ContentScale.instance().getScaleFactor();
        float xOffsetPerItem = 70.0f * ContentScale.instance().getScaleFactor();
        float yOffset = 100.0f * ContentScale.instance().getScaleFactor();
        float maxGoodsNameLabelWidth = 0;
        for (int j = 0; j < 3; j++) {
        	// Each goods image is looked up by its id with a "-big.png" suffix.
        	mItemViews[i].goodsRegion[j] = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion(itemData.goodsIds[j] + "-big.png");
        	// Goods collected at build time are drawn at once, without the star animation.
        	if (itemData.goodsFlags[j]) {
        		addCollectedGoods(i, j, false);
        	}
        	else {
        		addUncollectedGodos(i, j);
        	}
        	String goodsName = LocalizationManager.getInstance().getGoodsSingularNameById(itemData.goodsIds[j]);
        	mItemViews[i].goodsNames[j] = new AlignedText(j * xOffsetPerItem + xOffset, startY + yOffset, mFont, goodsName, HorizontalAlign.CENTER);
        	mItemViews[i].goodsNames[j].setColor(ResourceLocator.BrownText);
        	attachChild(mItemViews[i].goodsNames[j]);
        	maxGoodsNameLabelWidth = Math.max(maxGoodsNameLabelWidth, mItemViews[i].goodsNames[j].getWidth());
        }
        // One ratio for the three names keeps them the same size: with a background 60 wide and a
        // widest label of 80, every name is scaled to 0.75.
        float ratio = mCollectedItemBackgroundRegion.getWidth() / maxGoodsNameLabelWidth;
        if (ratio < 1.0f) {
        	for (int j = 0; j < 3; j++){
        		mItemViews[i].goodsNames[j].setScale(ratio);
        	}
        }
       
        // Starts the button as enabled only when all three goods are already collected.
        addTradeInButton(i, itemData.coins, itemData.isCollectionCompleted());
        
    }
    
    /**
     * Replaces a slot's frame with the collected background, centres the goods in it and puts a
     * check icon centred at the bottom of the goods.
     */
    private void updateCollectedGoodsView(int i, int j) {
    	float startY = mContentStartY + i * ITEM_HEIGHT;    	
    	TextureRegion backgroundRegion = mCollectedItemBackgroundRegion;
		TextureRegion goodsRegion = mItemViews[i].goodsRegion[j]; 
		
		// Detaching the old frame also removes the dimmed goods sprite drawn in it.
		if (mItemViews[i].goodsContainers[j] != null) {
			mItemViews[i].goodsContainers[j].detachSelf();
		}
		
		float xOffset = 5.0f * ContentScale.instance().getScaleFactor();
        float xOffsetPerItem = 70.0f * ContentScale.instance().getScaleFactor();
        float yOffset = 35.0f * ContentScale.instance().getScaleFactor();
		Sprite frame = 
        		new TowerSprite(xOffset + j * xOffsetPerItem, startY + yOffset, backgroundRegion); 
		attachChild(frame);
        mItemViews[i].goodsContainers[j] = frame;
		// Centred in the frame: a 64-wide background with a 48-wide image gives an x offset of 8.
		Sprite goods = 
				new TowerSprite((backgroundRegion.getWidth() - goodsRegion.getWidth()) / 2, 
						(backgroundRegion.getHeight() - goodsRegion.getHeight()) / 2, goodsRegion);
		
		frame.attachChild(goods);				
		mItemViews[i].goods[j] = goods;
		
		Sprite checkIcon = 
				new TowerSprite((goodsRegion.getWidth() - mCheckIconRegion.getWidth()) / 2, 
						goodsRegion.getHeight() - mCheckIconRegion.getHeight(), mCheckIconRegion);
		goods.attachChild(checkIcon);				
    }
        
    /**
     * With bAnimated, only the star animation is started here; the slot itself is redrawn when
     * that animation finishes.
     */
    private void addCollectedGoods(int i, int j, boolean bAnimated) {
    	// Because the row view's flags are never set in this class, this test passes for every
    	// call.
    	if (mItemViews[i].goodsContainers[j] == null || !mItemViews[i].goodsFlags[j]) {
    		if (bAnimated) {
    			float startY = mContentStartY + i * ITEM_HEIGHT;    	    		
    			float xOffsetPerItem = 70.0f * ContentScale.instance().getScaleFactor();
    			float yOffset = 35.0f * ContentScale.instance().getScaleFactor();
    			AnimatedSprite startsAnimatedSprite = getStarsAnimatedSprite();
    			// The stars start at x 0 plus the slot offset, 5 scaled units left of the frame
    			// drawn at the same row and slot.
    			startsAnimatedSprite.setPosition(0 + j * xOffsetPerItem, startY + yOffset);
    			attachChild(startsAnimatedSprite);
    			mAnimatedSpriteHashMap.put(startsAnimatedSprite, new Pair<Integer, Integer>(i, j));				
    			startsAnimatedSprite.animate(50, 0, this);
    		}
    		else {
    			updateCollectedGoodsView(i, j);
    		}
    	}
    }

    /**
     * Draws a slot with the plain background and a dimmed goods image; with the row view's flags
     * always false, this draws only when the slot has no container yet.
     */
    private void addUncollectedGodos(int i, int j) {
    	if (mItemViews[i].goodsContainers[j] == null || mItemViews[i].goodsFlags[j]) {
	    	float startY = mContentStartY + i * ITEM_HEIGHT;    	
	    	TextureRegion backgroundRegion = mItemBackgroundRegion;
			TextureRegion goodsRegion = mItemViews[i].goodsRegion[j]; 
			
			if (mItemViews[i].goodsContainers[j] != null) {
				mItemViews[i].goodsContainers[j].detachSelf();
			}
			
			float xOffset = 5.0f * ContentScale.instance().getScaleFactor();
	        float xOffsetPerItem = 70.0f * ContentScale.instance().getScaleFactor();
	        float yOffset = 35.0f * ContentScale.instance().getScaleFactor();
			Sprite frame = 
	        		new TowerSprite(xOffset + j * xOffsetPerItem, startY + yOffset, backgroundRegion); 
			attachChild(frame);
	        mItemViews[i].goodsContainers[j] = frame;
			Sprite goods = 
					new TowerSprite((backgroundRegion.getWidth() - goodsRegion.getWidth()) / 2, 
							(backgroundRegion.getHeight() - goodsRegion.getHeight()) / 2, goodsRegion);
			// The overlay shader with a grey colour of about 0.31 per channel darkens the image to
			// mark it as not yet collected.
			goods.setShaderProgram(OverlayShaderProgram.instance());
			mItemViews[i].goods[j] = goods;
			
			goods.setColor(new Color(0.3137255f, 0.3137255f, 0.3137255f));
			frame.attachChild(goods);
    	}
    		
	}
    
    /**
     * Rebuilds the button only when none exists or its enabled state changes, so repeated calls
     * with the same state keep the existing sprite.
     */
    private void addTradeInButton(int i, int coins, boolean enabled) {
    	if (mItemViews[i].button == null || enabled != mItemViews[i].buttonEnabled) {
	    	mItemViews[i].buttonEnabled = enabled;
	    	float startY = getStartY(i);    		
	    	TextureRegion mTradeInButtonRegion;
	        if (enabled) {
	        	mTradeInButtonRegion = this.mTradeInButtonRegion;
	        }
	        else {	        	
	        	mTradeInButtonRegion = mDisabledTradeInButtonRegion;
	        }
	        // The coin count is stored so a later enable, or the finished trade, can reuse it
	        // without new data.
	        mItemViews[i].coins = coins;
	        if (mItemViews[i].button != null) {
	        	mItemViews[i].button.detachSelf();
	        }
	        float xPos = 215.0f * ContentScale.instance().getScaleFactor();
	        float yPos = 25.0f * ContentScale.instance().getScaleFactor();	        	        
	        mItemViews[i].button = 
	        		new TowerSprite(xPos, startY + yPos, mTradeInButtonRegion);
	        attachChild(mItemViews[i].button);
	        // The rect covers the button sprite in local coordinates, then is passed to the
	        // minimum-size helper before hit-testing uses it.
	        mItemViews[i].buttonRect = new RectF(xPos, startY + yPos, xPos + mTradeInButtonRegion.getWidth(), startY + yPos + mTradeInButtonRegion.getHeight());
	        MinimumClickableRectHelper.guaranteeMinimumClickableRect(mItemViews[i].buttonRect);
	        
	    	String buttonText = LocalizationManager.getInstance().translate("Menu", "CollectionTradeIn");
	    	AlignedText buttonLabel = new AlignedText(mTradeInButtonRegion.getWidth()/2, 10 * ContentScale.instance().getScaleFactor(), mFont, buttonText, HorizontalAlign.CENTER);
	    	buttonLabel.setColor(ResourceLocator.BrownText);
	    	// Cannot fit in the button
	    	float textMargin = 8.0f * ContentScale.instance().getScaleFactor();	    	
	    	// Text wider than the button minus both margins is scaled down around its centre: a
	    	// 100-wide button with 8-unit margins leaves 84, so a 105-wide label scales to 0.8.
	    	if (buttonLabel.getWidth() > mTradeInButtonRegion.getWidth() - 2 * textMargin){
	    		buttonLabel.setScaleCenter(buttonLabel.getWidth()/2, buttonLabel.getHeight()/2);
	    		buttonLabel.setScale((mTradeInButtonRegion.getWidth() - 2 * textMargin)/buttonLabel.getWidth());
	    	}
	    	mItemViews[i].button.attachChild(buttonLabel);
	    	 
	    	// The coin icon is centred on the button, between the label at the top and the amount
	    	// at the bottom.
	    	Sprite coin = 
	    			new TowerSprite((mTradeInButtonRegion.getWidth() - mCoinsRegion.getWidth()) / 2, 
	    					(mTradeInButtonRegion.getHeight() - mCoinsRegion.getHeight()) / 2, mCoinsRegion);
	    	mItemViews[i].button.attachChild(coin);
	    	
	    	// Set coins amount
	    	AlignedText awardLabel = new AlignedText(mTradeInButtonRegion.getWidth()/2, 
	    			mTradeInButtonRegion.getHeight() - 25 * ContentScale.instance().getScaleFactor(), mFont, String.valueOf(coins), HorizontalAlign.CENTER);
	    	awardLabel.setColor(ResourceLocator.BrownText);
	    	mItemViews[i].button.attachChild(awardLabel);
    	}
	}

    /**
     * Same row origin formula used inline by the other layout methods.
     */
    private final float getStartY(int i) {
    	 return mContentStartY + i * ITEM_HEIGHT;
	}	
    
	@Override
	public void onAnimationStarted(AnimatedSprite pAnimatedSprite,
			int pInitialLoopCount) {
		
	}

	@Override
	public void onAnimationFrameChanged(AnimatedSprite pAnimatedSprite,
			int pOldFrameIndex, int pNewFrameIndex) {
		
	}

	@Override
	public void onAnimationLoopFinished(AnimatedSprite pAnimatedSprite,
			int pRemainingLoopCount, int pInitialLoopCount) {
		
	}

	/**
	 * Sends each finished animation to its handler by checking which map holds it; in both cases
	 * the sprite is then detached.
	 */
	@Override
	public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
		if (mAnimatedSpriteHashMap.containsKey(pAnimatedSprite))
		{
			Pair<Integer, Integer> pair = mAnimatedSpriteHashMap.get(pAnimatedSprite);
			// The star animation runs 16 frames at 50 ms, 0.8 s, before the slot switches to its
			// collected look.
			updateCollectedGoodsView(pair.first, pair.second);
			// When several stars run in one row, the first to finish enables the button and clears
			// the flag.
			if (mItemViews[pair.first].pendingEnableTradeButton){
				addTradeInButton(pair.first, mItemViews[pair.first].coins, true);
				mItemViews[pair.first].pendingEnableTradeButton = false;
			}
			mAnimatedSpriteHashMap.remove(pAnimatedSprite);					
			// Once no stars are running the sheet's reference is released and the regions cleared,
			// so the next star animation reloads them and adds the reference again.
			if (mAnimatedSpriteHashMap.isEmpty())
			{
				DreamheightsActivity.getInstance().getSpriteSheetManager().removeSpriteSheetRefCount(STARS_ANIMATION);
				sStarsAnimationTextureRegions = null;
			}
		}
		else if (mAnimatedCoinSpriteHashMap.containsKey(pAnimatedSprite))
		{			
			int collectionIndex = mAnimatedCoinSpriteHashMap.get(pAnimatedSprite);					        			
	        // The delegate receives the row index and its stored coins and returns the next
	        // collection's data for that row.
	        CollectionItemData newCollection = mDelegate.onCollectionDone(collectionIndex, mItemViews[collectionIndex].coins);
	        // Rebuilding the row replaces the faded goods and disabled button with the new
	        // collection.
	        addCollectionItem(collectionIndex, newCollection);
        	mAnimatedCoinSpriteHashMap.remove(pAnimatedSprite);					
			if (mAnimatedCoinSpriteHashMap.isEmpty())
			{
				DreamheightsActivity.getInstance().getSpriteSheetManager().removeSpriteSheetRefCount(COIN_ANIMATION);
				sCoinAnimationTextureRegions = null;
			}			
		}	        
		// Done after both branches so that finished animation sprites of either kind leave the
		// scene.
		SafeDetachEntityHelper.safelyDetachSelf(pAnimatedSprite);
	}
}
