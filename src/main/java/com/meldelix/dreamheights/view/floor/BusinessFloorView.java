/*
 * Draws one business floor of the tower and animates its goods, purse and restock indicators, its
 * status icon, coin-collection and dream-job effects, visitor deliveries and a wandering shopper.
 * loadResources fetches texture regions and loadScene builds the indicator sprites; after that,
 * showIndicators applies a BusinessIndicatorData snapshot directly, and updateIndicators compares
 * the held snapshot with a new one to start transition animations. Short-lived effect sprites go
 * into the floor's animation container and are removed by modifier listeners or by
 * onAnimationFinished, which also gives back the sprite-sheet reference each started animation
 * took. The shopper is a state machine: every finished movement modifier calls
 * onShopperStateChanged, which dispatches on mShopperState to the next step.
 */
package com.meldelix.dreamheights.view.floor;

import android.graphics.Point;
import android.opengl.GLES20;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.controller.FtueController;
import com.meldelix.dreamheights.controller.LocalizationManager;
import com.meldelix.dreamheights.controller.TodoController;
import com.meldelix.dreamheights.view.AlignedText;
import com.meldelix.dreamheights.view.CharacterMovement;
import com.meldelix.dreamheights.view.CharacterView;
import com.meldelix.dreamheights.view.ContentScale;
import com.meldelix.dreamheights.view.FtueConfig;
import com.meldelix.dreamheights.view.Layer;
import com.meldelix.dreamheights.view.ResourceLocator;
import com.meldelix.dreamheights.view.SafeDetachEntityHelper;
import com.meldelix.dreamheights.view.TowerSprite;
import com.meldelix.dreamheights.view.TowerStaticCharacterView;
import com.meldelix.dreamheights.view.TowerView;
import com.meldelix.dreamheights.view.VisitorView;
import com.meldelix.dreamheights.view.widget.StockProgressBar;

import java.util.Random;

import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.AlphaModifier;
import org.andengine.entity.modifier.DelayModifier;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.LoopEntityModifier;
import org.andengine.entity.modifier.MoveByModifier;
import org.andengine.entity.modifier.MoveModifier;
import org.andengine.entity.modifier.MoveXModifier;
import org.andengine.entity.modifier.MoveYModifier;
import org.andengine.entity.modifier.ParallelEntityModifier;
import org.andengine.entity.modifier.RotationModifier;
import org.andengine.entity.modifier.ScaleModifier;
import org.andengine.entity.modifier.SequenceEntityModifier;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.extension.texturepacker.opengl.texture.util.texturepacker.TexturePackTextureRegionLibrary;
import org.andengine.opengl.font.IFont;
import org.andengine.opengl.texture.ITexture;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.modifier.IModifier;
import org.andengine.util.modifier.ease.EaseBackInOut;
import org.andengine.util.modifier.ease.EaseCircularIn;
import org.andengine.util.modifier.ease.EaseCircularInOut;
import org.andengine.util.modifier.ease.EaseCircularOut;
import org.andengine.util.modifier.ease.EaseElasticIn;

public class BusinessFloorView extends FloorView implements AnimatedSprite.IAnimationListener {
	/**
	 * Read once when the class loads. Pixel offsets are multiplied by it, and adjustLayout divides
	 * region sizes by it to bring them back to layout units.
	 */
	private final static float SCALE_FACTOR = ContentScale.instance().getScaleFactor();

	/**
	 * A reference on each of these three sheets is added in playInstantlyRestockAnimation and
	 * removed in onAnimationFinished when the matching sprite ends.
	 */
	private final static String DREAMJOB_LABEL_ANIMATION_SHEET = "dreamjob-label-animation-sprite-sheet.pvr.ccz"; 
	private final static String DREAMJOB_RING_SHEET = "dreamjob-ring.pvr.ccz";
	private final static String DREAMJOB_STOCK_SHEET = "dreamjob-stock.pvr.ccz";

	/**
	 * Each dream-job sprite is non-null only between its creation and onAnimationFinished, which
	 * nulls the field after releasing its sheet.
	 */
	private AnimatedSprite mDreamJobRingAnimatedSprite;
	private AnimatedSprite mDreamJobLabelAnimatedSprite;
	private AnimatedSprite mDreamJobStockAnimatedSprite;
	/**
	 * The big coin sprite and each small coin sprite hold one reference on BUSINESS_EFFECT_SHEET
	 * while they play.
	 */
	private AnimatedSprite mBigCoinsAnimatedSprite;
	/**
	 * Its length is the smallCoinsNum of the last collect call; finished coins become null
	 * entries, and the array itself becomes null once every entry has finished.
	 */
	private AnimatedSprite[]  mSmallCoinsAnimatedSprites;
	
	private AlignedText mCoinsLabel;
	private AlignedText mBonusLabel;
	
	/**
	 * Built on the first coin collection and reset on later ones, so their move targets keep the
	 * label Y computed at first build.
	 */
	private SequenceEntityModifier mCoinsSequenceModifier;
	private SequenceEntityModifier mBonusSequenceModifier;
	
	/**
	 * Sizes mGoodsIndicators, mGoodsRegions and showGoodsIndicator, and bounds the layout keys
	 * goods-0 to goods-2.
	 */
	public static final int MAX_GOODS_PER_FLOOR = 3;

	/*UI elements*/
	private final static String INDICATOR_ICON_REMINDER = "business-indicator-reminder.png";
	private final static String INDICATOR_ICON_GOODS    = "business-indicator-goods.png";
	private final static String INDICATOR_ICON_COINS    = "business-indicator-coins.png";
	private final static String INDICATOR_ICON_GOODS_COINS = "business-indicator-coins-goods.png";
	private final static String INDICATOR_ICON_BACKGROUND = "business-indicator-background.png";
	private final static String BUSINESS_EFFECT_SHEET = "business-effects-sprite-sheet.pvr.ccz";

	/**
	 * Frames are named with a 1-based, four-digit index: frame slot 0 loads "bigcoin0001.png" and
	 * slot 23 loads "bigcoin0024.png".
	 */
	private final static String BIG_COINS_ANIMATION_FRAME_FORMAT   = "bigcoin%04d.png";
	private final static String SMALL_COINS_ANIMATION_FRAME_FORMAT = "smallcoin%04d.png";

	private final static int BIG_COINS_ANIMATION_FRAME_COUNT   = 24;
	private final static int SMALL_COINS_ANIMATION_FRAME_COUNT = 22;
	
	/**
	 * Static, so shared by every business floor. Built lazily in playCollectCoinsAnimation when
	 * sBusinessEffectsTexture is null, and cleared in onAnimationFinished when releasing the sheet
	 * reports true.
	 */
	private static ITexture 	    sBusinessEffectsTexture;
	private static TextureRegion[]     sBigCoinsAnimationRegions;
	private static TiledTextureRegion  sBigCoinsTiledRegion;
	private static TextureRegion[]     sSmallCoinsAnimationRegions;
	private static TiledTextureRegion  sSmallCoinsTiledRegion;

	/**
	 * One generator for coin scatter, the shopper's movement track, the walk-left distance and the
	 * number of random walks.
	 */
	private static Random sRandom = new Random();
	private CharacterView mShoperView;
	private MoveModifier mShopperPositionModifier;

	private Sprite[] mGoodsIndicators;
	private Sprite mDesiredGoodsSprite;
	
	private TextureRegion[] mGoodsRegions;
	
	private StockProgressBar mStockProgressBar;

	private Sprite mPurseIndicator;
	private Sprite mStockTruckIndicator;
	
	/**
	 * Spawn and exit point of the shopper, in floor units relative to the floor position, mapped
	 * to screen space through ContentScale x and yh.
	 */
	private static final float sShopperStartingX = 253;
	private static final float sShopperStartingY = 15;	
	
	private CharacterMovement mShopperMovement;
	/*ui elements end*/

	/*needed text regions*/
	private TextureRegion mPurseIndicatorRegion;
	private TextureRegion mPurseRegion; 
	private TextureRegion mBarBackgroundRegion;
	private TextureRegion mBarIndicatorRegion;
	private TextureRegion mBarBackgroundLeftRegion;
	private TextureRegion mBarIndicatorLeftRegion;
	private TextureRegion mBarRightRegion;
	private TextureRegion mTruckRegion;
	
	private TextureRegion mGoodsShadowRegion;
	/*needed text regions ends*/

	/*indicators and icons*/
	public static enum IndicatorIconState
	{
		/**
		 * INDICATOR_ICON_NULL and INDICATOR_ICON_STATE_NUM both fall into the default branch of
		 * showIndicatorIcon, which hides the icon and calls decreaseTodo.
		 */
		INDICATOR_ICON_NULL,
		INDICATOR_ICON_REMINDER,
		INDICATOR_ICON_GOODS,
		INDICATOR_ICON_COINS,
		INDICATOR_ICON_GOODS_COINS,
		INDICATOR_ICON_STATE_NUM
	};
	
	/**
	 * Snapshot of what the floor should show. updateIndicators diffs the held snapshot against the
	 * one passed in and then keeps the new reference, so passing the same object back after
	 * mutating it finds no differences and plays no transitions.
	 */
	public static class BusinessIndicatorData
	{
		public BusinessIndicatorData() 
		{
			showGoodsIndicator = new boolean[MAX_GOODS_PER_FLOOR];
			indicatorIconState = IndicatorIconState.INDICATOR_ICON_NULL;
		}
		public boolean[] showGoodsIndicator;// show if there are goods on the floor
		public int 		 restockPercentage; // 0~100: percentage of the stock progress
		public boolean   showRestockProgress;
		public boolean   showPurseIndicator;
		public IndicatorIconState  indicatorIconState;
	}

	/**
	 * Replaced as a whole in updateIndicators. The truck listener reads restockPercentage from it
	 * when the truck lands, so it uses whatever snapshot is current at that moment.
	 */
	private BusinessIndicatorData mIndicatorData;

	/**
	 * Rebuilt as a new sprite on each showIndicatorIcon(String) call and detached by
	 * hideIndicatorIcon; null while no icon is shown.
	 */
	private Sprite mIndicatorIcon;
	private Sprite mIndicatorIconBackground;


	/*indicators and icons - end
	 */
	private DelayModifier mGoodsIndicatorDelayModifier;
	private ScaleModifier mGoodsIndicatorScaleUpModifier;
	private ScaleModifier mGoodsIndicatorScaleDownModifier;
	private SequenceEntityModifier mGoodsIndicatorScaleSequenceModifier;
	private LoopEntityModifier mGoodsIndicatorLoopModifier;
	private MoveYModifier mGoodsIndicatorMoveDownModifier;

	private DelayModifier mGoodsShadowDelayModifier;
	
	private IEntityModifier.IEntityModifierListener mGoodsShadowListener;
	
	/* truck modifiers*/
	private ScaleModifier mTruckScaleUpModifier;
	private ScaleModifier mTruckScaleDownModifier;
	private MoveModifier mTruckMoveModifier;
	private ScaleModifier mTruckScaleModifier;
	private ParallelEntityModifier mTruckParallelModifier;
	private SequenceEntityModifier mTruckSequenceModifier;

	/*progress bar modifiers*/
	private ScaleModifier mProgressBarScaleModifier;
	private MoveXModifier mProgressBarMoveModifier;

	/**
	 * The shopper passes through these in order; RandomWalking repeats zero to two times before
	 * Paying.
	 */
	public enum ShopperState
	{
		WalkingToOrigin, // walking to x max
		WalkingLeft, // random walking-left 
		RandomWalking, // k times random walking
		Paying, // waiting for paying
		WalkingRight, // walking-right 
		Leaving,
	};
	
	/* purse modifiers*/
	private ScaleModifier mPurseScaleUpModifier;
	private ScaleModifier mPurseScaleDownModifier;
	private RotationModifier mPurseRotationModifier;
	private SequenceEntityModifier mPurseScaleSequenceModifier;
	private LoopEntityModifier mPurseLoopModifier;
	private SequenceEntityModifier mPurseSequenceModifier;


	private IEntityModifier.IEntityModifierListener mPurseListener;

	
	/**
	 * Null while the floor has no shopper, which is what onLeavingDone restores.
	 */
	private ShopperState mShopperState;
	/**
	 * Created in onShopperWalkToOriginDone with the shopper listener and reused by reset for
	 * random walks and the walk right, so every finish comes back through onShopperStateChanged.
	 */
	private MoveXModifier mShopperPosXOnlyModifier;
	private ParallelEntityModifier mShopperCoinSpriteModifier;
	
	private Sprite mShopperCoinSprite;
	
	private IEntityModifier.IEntityModifierListener mShopperModifierListener;

	private VisitorView mVisitorView;

	private MoveModifier mPurseMoveModifier;

	private IEntityModifier.IEntityModifierListener mTruckModifierListener;

	/**
	 * While true, updateIndicators does not redraw the status icon. It is set by both sell
	 * animations and cleared by their finish listeners.
	 */
	private boolean mPlayingGoodsSellingAnimation;
	/**
	 * Guards playSellEndAnimation so that several goods slots emptying in one update start only
	 * one purse flight.
	 */
	private boolean mPlayingGoodsSellingDoneAnimation;
	
	private IEntityModifier.IEntityModifierListener mLabelAnimationListener;
	
	/**
	 * Set to 0, 1 or 2 when the shopper reaches its origin, and decremented for each extra walk in
	 * onWalkingLeftDone.
	 */
	private int mRandomWalkingTimes;
	
	/**
	 * Only stores the snapshot. The indicator sprites exist only after loadResources and then
	 * loadScene, and showIndicators and updateIndicators need them.
	 */
	public BusinessFloorView(int floorNum, String id, BusinessIndicatorData indicatorData) 
	{
		super(floorNum, id);
		mIndicatorData = indicatorData;
	}		

	/**
	 * Must run before loadScene, because loadBusinessScene and createStockProgressBar read the
	 * regions fetched here.
	 */
	public void loadResources() {
		super.loadResources();
		loadBusinessResources();
	}

	public void loadScene(Layer scene) {
		super.loadScene(scene);
		loadBusinessScene(scene);
	}
	

	public void show() {
		super.show();
	}

	/**
	 * Start, frame-change and loop callbacks need no work; only the end of an animation releases
	 * anything.
	 */
	public void onAnimationStarted(
			final AnimatedSprite pAnimatedSprite,
			final int pInitialLoopCount) {
		
	}

	public void onAnimationFrameChanged(
			final AnimatedSprite pAnimatedSprite,
			final int pOldFrameIndex,
			final int pNewFrameIndex) {
		
	}

	public void onAnimationLoopFinished(
			final AnimatedSprite pAnimatedSprite,
			final int pRemainingLoopCount,
			final int pInitialLoopCount) {

	}

	/**
	 * Runs when a sprite started with animate(..., this) ends, and from releaseDreamJobSprite for
	 * a dream-job sprite still playing. The sprite is matched by identity against the fields, so
	 * its sheet reference is released once and its field nulled.
	 */
	public void onAnimationFinished(
			final AnimatedSprite pAnimatedSprite) {

		SafeDetachEntityHelper.safelyDetachSelf(pAnimatedSprite);
		
		if (pAnimatedSprite == mDreamJobLabelAnimatedSprite) {
			DreamheightsActivity.getInstance().getSpriteSheetManager().removeSpriteSheetRefCount(DREAMJOB_LABEL_ANIMATION_SHEET);
			mDreamJobLabelAnimatedSprite = null;
		} else if (pAnimatedSprite == mDreamJobRingAnimatedSprite) {
			DreamheightsActivity.getInstance().getSpriteSheetManager().removeSpriteSheetRefCount(DREAMJOB_RING_SHEET);
			mDreamJobRingAnimatedSprite = null;
		} else if (pAnimatedSprite == mDreamJobStockAnimatedSprite) {
			DreamheightsActivity.getInstance().getSpriteSheetManager().removeSpriteSheetRefCount(DREAMJOB_STOCK_SHEET);
			mDreamJobStockAnimatedSprite = null;
		} else if (pAnimatedSprite == mBigCoinsAnimatedSprite) {
			// A true result is taken as the business sheet being unloaded, so the static regions
			// built from it are dropped and the next coin collection rebuilds them.
			boolean bUnloaded = DreamheightsActivity.getInstance().getSpriteSheetManager().removeSpriteSheetRefCount(BUSINESS_EFFECT_SHEET);
			mBigCoinsAnimatedSprite = null;
			if (bUnloaded)
			{
				sBusinessEffectsTexture = null;
				sBigCoinsAnimationRegions = null;
				sBigCoinsTiledRegion = null;
				sSmallCoinsAnimationRegions = null;
				sSmallCoinsTiledRegion = null;
			}
		} else {
			// Any sprite that matched none of the named fields is looked up among the small coins;
			// a sprite found in no slot releases nothing.
			int i = 0;
			boolean bUnloaded = false;
			for (i = 0; i < mSmallCoinsAnimatedSprites.length; i++)
			{
				if (mSmallCoinsAnimatedSprites[i] == pAnimatedSprite)
				{
					bUnloaded = DreamheightsActivity.getInstance().getSpriteSheetManager().removeSpriteSheetRefCount(BUSINESS_EFFECT_SHEET);
					mSmallCoinsAnimatedSprites[i] = null;	
				}
			}
			
			// Once every slot is null, the array is discarded so the next collection starts from a
			// fresh one.
			boolean bAllSmallCoinAnimationStopped = true;
			for (i = 0; i < mSmallCoinsAnimatedSprites.length; i++)
			{
				if (mSmallCoinsAnimatedSprites[i] != null)
				{
					bAllSmallCoinAnimationStopped = false;
					break;
				}
			}
			
			if (bAllSmallCoinAnimationStopped )
			{
				mSmallCoinsAnimatedSprites = null;
			}
			if (bUnloaded)
			{
				sBusinessEffectsTexture = null;
				sBigCoinsAnimationRegions = null;
				sBigCoinsTiledRegion = null;
				sSmallCoinsAnimationRegions = null;
				sSmallCoinsTiledRegion = null;
			}
		}
		
	}


	/**
	 * Applies mIndicatorData to the sprites with no animation; loadBusinessScene calls it last,
	 * once all indicator sprites exist.
	 */
	public void showIndicators()
	{
		for (int i = 0; i < MAX_GOODS_PER_FLOOR; i++)
		{
			if(mIndicatorData.showGoodsIndicator[i])
			{
				mGoodsIndicators[i].setVisible(true);
			}
			else
			{
				mGoodsIndicators[i].setVisible(false);
			}
		}
		
		
		if (mIndicatorData.showPurseIndicator)
		{
			mPurseIndicator.setVisible(true);
		}
		else
		{
			mPurseIndicator.setVisible(false);
		}
		
		if (mIndicatorData.showRestockProgress)
		{
			mStockProgressBar.setVisible(true);
			mStockProgressBar.setPercentage(mIndicatorData.restockPercentage);
			mStockTruckIndicator.setVisible(true);
		}
		else
		{
			mStockProgressBar.setVisible(false);
			mStockTruckIndicator.setVisible(false);
		}
		

		showIndicatorIcon (mIndicatorData.indicatorIconState);
		
	}
	
	/**
	 * Plays animations only for changes between the held snapshot and the new one. For example,
	 * old goods {true,false,false} and new {false,true,false}: slot 0 is hidden and the purse
	 * flight starts, and slot 1 plays the sell-start flight.
	 */
	public void updateIndicators(BusinessIndicatorData newIndicatorData)
	{
		// A restock that begins runs the truck animation, whose listener then shows the bar; a
		// restock that ends hides the bar and truck at once.
		if ((!mIndicatorData.showRestockProgress) && 
			 (newIndicatorData.showRestockProgress))
		{
			playRestockStartAnimation();
		}
		else if ((mIndicatorData.showRestockProgress) && 
				(!newIndicatorData.showRestockProgress))
		{
			mStockProgressBar.setVisible(false);
			mStockTruckIndicator.setVisible(false);
		}
		
		// This tests the old flag, so the percentage is updated only while the restock was already
		// showing; a restock just started gets its percentage from the truck listener.
		if (mIndicatorData.showRestockProgress)
		{
			mStockProgressBar.setPercentage(newIndicatorData.restockPercentage);
		}
			

		for (int i = 0; i < MAX_GOODS_PER_FLOOR; i++)
		{
			if ((!mIndicatorData.showGoodsIndicator[i]) &&  
			    (newIndicatorData.showGoodsIndicator[i]))
			{
				playSellStartAnimation (i);
			}
			else if ((mIndicatorData.showGoodsIndicator[i]) &&  
					(!newIndicatorData.showGoodsIndicator[i]))
			{
				mGoodsIndicators[i].setVisible(false);
				playSellEndAnimation();
			}
		}
		
		// Stored before the purse and icon are shown, so both follow the new snapshot, and the
		// truck and purse listeners read it when they fire.
		mIndicatorData = newIndicatorData;

		if (mIndicatorData.showPurseIndicator)
		{
			mPurseIndicator.setVisible(true);
		}
		else
		{
			mPurseIndicator.setVisible(false);
		}
		
		// Skipped while a goods or purse flight plays, since those hide the icon. The purse flight
		// listener draws the icon from the current snapshot when it ends.
		if (!mPlayingGoodsSellingAnimation)
		{
			showIndicatorIcon (mIndicatorData.indicatorIconState);
		}
		
	}
	
	public TextureRegion[] getGoodsRegions()
	{
		return mGoodsRegions;
	}
	
	/**
	 * Plays the big coin burst, smallCoinsNum scattered small coins, and rising "+coins" and bonus
	 * labels. The two labels are created once and re-armed on later calls.
	 */
	public void playCollectCoinsAnimation(int floorCoins, int smallCoinsNum, int bonusPercentage)
	{
		TexturePackTextureRegionLibrary textureRegionLibrary = 
			DreamheightsActivity.getInstance().getSpriteSheetManager().getLibByName(BUSINESS_EFFECT_SHEET);		
		
		final Point pos = getPosition();
		
		// The frame regions are built only when no static cache exists; a later call reuses them
		// as long as the sheet was not reported unloaded.
		if (sBusinessEffectsTexture == null)
		{
			sBusinessEffectsTexture = DreamheightsActivity.getInstance().getSpriteSheetManager().getTextureByName(BUSINESS_EFFECT_SHEET);
		
			sBigCoinsAnimationRegions = new TextureRegion[BIG_COINS_ANIMATION_FRAME_COUNT];
			int i = 0;
			for (i = 0; i < BIG_COINS_ANIMATION_FRAME_COUNT; i++)
			{
				sBigCoinsAnimationRegions[i] = 
					textureRegionLibrary.get(String.format(BIG_COINS_ANIMATION_FRAME_FORMAT, i + 1));
			}
			sBigCoinsTiledRegion = new TiledTextureRegion(sBusinessEffectsTexture, sBigCoinsAnimationRegions);
		
			sSmallCoinsAnimationRegions = new TextureRegion[SMALL_COINS_ANIMATION_FRAME_COUNT];
			for (i = 0; i < SMALL_COINS_ANIMATION_FRAME_COUNT; i++)
			{
				sSmallCoinsAnimationRegions[i] = 
					textureRegionLibrary.get(String.format(SMALL_COINS_ANIMATION_FRAME_FORMAT, i + 1));
			}
			sSmallCoinsTiledRegion = new TiledTextureRegion(sBusinessEffectsTexture, sSmallCoinsAnimationRegions);
		}

		
		// Offsets are in floor units from the floor position, minus a quarter of the first frame's
		// size, before ContentScale maps them to screen space.
		final float bigcoinsX = ContentScale.instance().x(pos.x + 140 - sBigCoinsAnimationRegions[0].getWidth() / 4);
		final float bigcoinsY = ContentScale.instance().yh(pos.y + 25 - sBigCoinsAnimationRegions[0].getHeight() / 4,
						                        sBigCoinsAnimationRegions[0].getHeight());
		
		// A big coin sprite from an earlier call that is still on screen is taken off before the
		// field points to the new one.
		if (mBigCoinsAnimatedSprite != null)
		{
			mBigCoinsAnimatedSprite.detachSelf();
		}
		
		mBigCoinsAnimatedSprite = new AnimatedSprite(bigcoinsX, bigcoinsY, 
				                             sBigCoinsTiledRegion, DreamheightsActivity.getInstance().getVertexBufferObjectManager());

        mContainers.get(IFloorView.TContainerType.FloorContainerAnimation.ordinal()).attachChild(mBigCoinsAnimatedSprite);		
        mBigCoinsAnimatedSprite.animate(80, false, this);
		// One reference per sprite started; each is given back in onAnimationFinished when that
		// sprite ends.
		DreamheightsActivity.getInstance().getSpriteSheetManager().addSpriteSheetRefCount(BUSINESS_EFFECT_SHEET);

		final float smallcoinsX = ContentScale.instance().x(pos.x + 140 + 20 - sSmallCoinsAnimationRegions[0].getWidth() / 4);
		final float smallcoinsY = ContentScale.instance().yh(pos.y + 25 - sSmallCoinsAnimationRegions[0].getHeight() / 4, 
				                                    sSmallCoinsAnimationRegions[0].getHeight());
		
		if (mSmallCoinsAnimatedSprites != null)
		{
			for (int i = 0; i < mSmallCoinsAnimatedSprites.length; i++)
			{
				if (mSmallCoinsAnimatedSprites[i] != null)
				{
					mSmallCoinsAnimatedSprites[i].detachSelf();					
				}
			}
		}
		
		// A count of 0 leaves an empty array and plays no small coins.
		mSmallCoinsAnimatedSprites = new AnimatedSprite[smallCoinsNum];
		for (int i = 0; i < smallCoinsNum; i++)
		{
			mSmallCoinsAnimatedSprites[i] = new AnimatedSprite(smallcoinsX, smallcoinsY, 
		                             sSmallCoinsTiledRegion, DreamheightsActivity.getInstance().getVertexBufferObjectManager());
		}

		for (int i = 0; i < smallCoinsNum; i++)
		{
			final AnimatedSprite tempCoin = mSmallCoinsAnimatedSprites[i];
			mContainers.get(IFloorView.TContainerType.FloorContainerAnimation.ordinal()).attachChild(tempCoin);
			// Adds 0 to 99 to the already scaled X, so the coins spread to the right of the big
			// burst.
			final float deltaCoinX = sRandom.nextInt(100);
			tempCoin.setPosition(deltaCoinX + smallcoinsX,  tempCoin.getY());
			tempCoin.animate(80, false, this);
			DreamheightsActivity.getInstance().getSpriteSheetManager().addSpriteSheetRefCount(BUSINESS_EFFECT_SHEET);
		}
		
		final IFont font = ResourceLocator.instance().getStrokeFont("Bryant-Bold");

		// One listener shared by both labels; it detaches whichever label's sequence ends.
		if (mLabelAnimationListener == null)
		{
			mLabelAnimationListener = 
				   new IEntityModifier.IEntityModifierListener() {
		            @Override
		            public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
		            }
		            @Override
		            public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
		        		SafeDetachEntityHelper.safelyDetachSelf(pItem);
		            }
			};
		}
		
		
		final float coinsLabelX = ContentScale.instance().x(pos.x + 140);
		final float coinsLabelY = ContentScale.instance().yh(pos.y + 40, 30.0f);
		
		String text;
		// Below 1000 the amount is written plainly, e.g. 950 gives "+950"; from 1000 up it is
		// grouped by the default locale, e.g. 12500 gives "+12,500".
		if (floorCoins < 1000)
		{
			text = String.format("+%d", floorCoins);
		}
		else
		{
			text = String.format("+%,d", floorCoins);
		}
			

		// Later calls reuse the label: they make it visible, let it update again, and unregister
		// the previous sequence before it is registered again below.
		if (mCoinsLabel == null)
		{
			mCoinsLabel = 
				new AlignedText(coinsLabelX, coinsLabelY, font,
						     text, 12, HorizontalAlign.CENTER);
 		    mCoinsLabel.setBlendFunction(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);		

		}
		else
		{
			mCoinsLabel.setText(text);
			mCoinsLabel.setVisible(true);
			mCoinsLabel.setIgnoreUpdate(false);
			if (mCoinsSequenceModifier != null)
			{
				mCoinsLabel.unregisterEntityModifier(mCoinsSequenceModifier);
				mCoinsLabel.detachSelf();
			}
		}
		
		mContainers.get(IFloorView.TContainerType.FloorContainerAnimation.ordinal()).attachChild(mCoinsLabel);

		if (mCoinsSequenceModifier == null)
		{
			// The timeline is a 0.8 s fade in, 0.4 s wait, then a 1.6 s rise of 10 scaled units
			// running alongside a 0.8 s wait and a 0.8 s fade out; after 2.8 s the listener
			// detaches the label.
			final AlphaModifier fadeInModifier = new AlphaModifier(0.8f, 0.0f, 1.0f);
			final DelayModifier delayBeforeMoveModifier = new DelayModifier(0.4f);

			final MoveYModifier moveModifier = new MoveYModifier(1.6f, 
					coinsLabelY, coinsLabelY - 10.0f * ContentScale.instance().getScaleFactor(), null, EaseCircularOut.getInstance());
			final DelayModifier beforeFadeoutModifier = new DelayModifier(0.8f);
			final AlphaModifier fadeOutModifier = new AlphaModifier(0.8f, 1.0f, 0.0f);
			final SequenceEntityModifier beforeFadeoutSequenceModifier = 
				new SequenceEntityModifier(beforeFadeoutModifier, fadeOutModifier);
			final ParallelEntityModifier movingsequence = new ParallelEntityModifier(moveModifier, beforeFadeoutSequenceModifier);
			mCoinsSequenceModifier = new SequenceEntityModifier(mLabelAnimationListener, fadeInModifier, 
					delayBeforeMoveModifier, movingsequence);		
		}
		else
		{
			mCoinsSequenceModifier.reset();
		}

		mCoinsLabel.registerEntityModifier(mCoinsSequenceModifier);
		
		
		// Sits 60 floor units right of the coins label, with yh given a height of 60 instead of
		// 30.
		final float bonusLabelX = ContentScale.instance().x(pos.x + 140 + 60);
		final float bonusLabelY = ContentScale.instance().yh(pos.y + 40, 60.0f);
			
		// The text is the translated heading above the percentage, e.g. a bonus of 15 gives a
		// second line of "+15%".
		final String skillBonus = LocalizationManager.getInstance().translate("Menu", "SkillBonus");

		if (mBonusLabel == null)
		{
			mBonusLabel = 
				new AlignedText(bonusLabelX, bonusLabelY, font,
						     String.format("%s\n+%d%%", skillBonus, bonusPercentage), HorizontalAlign.CENTER);		
 		    mBonusLabel.setBlendFunction(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);		
		}
		else
		{
			mBonusLabel.setText(String.format("%s\n+%d%%", skillBonus, bonusPercentage));
			mBonusLabel.setVisible(true);
			mBonusLabel.setIgnoreUpdate(false);
			if (mBonusSequenceModifier != null)
			{
				mBonusLabel.unregisterEntityModifier(mBonusSequenceModifier);
				mBonusLabel.detachSelf();
			}
		}
		
		mContainers.get(IFloorView.TContainerType.FloorContainerAnimation.ordinal()).attachChild(mBonusLabel);

		if (mBonusSequenceModifier == null)
		{
			final AlphaModifier fadeInModifier = new AlphaModifier(0.8f, 0.0f, 1.0f);
			final DelayModifier delayBeforeMoveModifier = new DelayModifier(0.4f);
	
			final MoveYModifier moveModifier = new MoveYModifier(1.6f, 
			bonusLabelY, bonusLabelY - 10.0f * ContentScale.instance().getScaleFactor(), null, EaseCircularOut.getInstance());
			final DelayModifier beforeFadeoutModifier = new DelayModifier(0.8f);
			final AlphaModifier fadeOutModifier = new AlphaModifier(0.8f, 1.0f, 0.0f);
			final SequenceEntityModifier beforeFadeoutSequenceModifier = 
				new SequenceEntityModifier(beforeFadeoutModifier, fadeOutModifier);
			final ParallelEntityModifier movingsequence = new ParallelEntityModifier(moveModifier, beforeFadeoutSequenceModifier);
			mBonusSequenceModifier = new SequenceEntityModifier(mLabelAnimationListener, fadeInModifier, 
				delayBeforeMoveModifier, movingsequence);
		}
		else
		{
			mBonusSequenceModifier.reset();
		}
		
		mBonusLabel.registerEntityModifier(mBonusSequenceModifier);
	}
	
	/**
	 * Plays the dream-job burst: ring, label and stock animations, plus the static character
	 * fading in over the ring. The ring, label and stock sheets take references here, which
	 * onAnimationFinished releases.
	 */
	public void playInstantlyRestockAnimation(TowerStaticCharacterView staticCharacterView)
	{
		final Point pos = getPosition();

		TexturePackTextureRegionLibrary textureRegionLibrary = 
				DreamheightsActivity.getInstance().getSpriteSheetManager().getLibByName(DREAMJOB_RING_SHEET);		
	    
		//////animation1
	    ITexture animationtex1 = DreamheightsActivity.getInstance().getSpriteSheetManager().getTextureByName(DREAMJOB_RING_SHEET);
	    DreamheightsActivity.getInstance().getSpriteSheetManager().addSpriteSheetRefCount(DREAMJOB_RING_SHEET);
	    
        
	    // Frames "dreamring0001.png" to "dreamring0018.png"; at 80 ms a frame the ring plays for
	    // 1.44 s.
	    final int animationTexRegionCount1 = 18;

		final TextureRegion[] animationtexreg1 = new TextureRegion[animationTexRegionCount1];		    
		for (int i = 0; i < animationTexRegionCount1; i++)
		{
			animationtexreg1[i] = 
				textureRegionLibrary.get(String.format("dreamring%04d.png", i + 1));
		}
	    
	    final TiledTextureRegion aniTiledTextReg1 = new TiledTextureRegion(animationtex1, animationtexreg1);
	    
		final float ringX = ContentScale.instance().x(pos.x + 97 - animationtexreg1[0].getWidth() / 4);
		final float ringY = ContentScale.instance().yh(pos.y + 40 - 
				animationtexreg1[0].getHeight() / 4, animationtexreg1[0].getHeight());
			
	    
		// A ring still playing from an earlier call gives back its sheet reference before it is
		// replaced, so each live sprite holds one reference.
		releaseDreamJobSprite(mDreamJobRingAnimatedSprite);
		mDreamJobRingAnimatedSprite = new AnimatedSprite(ringX, ringY, 
				aniTiledTextReg1, DreamheightsActivity.getInstance().getVertexBufferObjectManager());
		mContainers.get(IFloorView.TContainerType.FloorContainerAnimation.ordinal()).attachChild(mDreamJobRingAnimatedSprite);
		
		//////animation2
        
		textureRegionLibrary = 
				DreamheightsActivity.getInstance().getSpriteSheetManager().getLibByName(DREAMJOB_LABEL_ANIMATION_SHEET);		
	    
	    final ITexture animationtex2 = DreamheightsActivity.getInstance().getSpriteSheetManager().getTextureByName(DREAMJOB_LABEL_ANIMATION_SHEET);
	    DreamheightsActivity.getInstance().getSpriteSheetManager().addSpriteSheetRefCount(DREAMJOB_LABEL_ANIMATION_SHEET);
	    
	    // Only 7 label frames exist; the array is stretched to 30 by repeating the seventh. At 80
	    // ms a frame the label animates for 560 ms, then holds its last frame for 23 × 80 = 1840
	    // ms, 2.4 s in all.
	    int animationTexRegionCount2 = 7;
		final TextureRegion[] animationtexreg2 = new TextureRegion[animationTexRegionCount2];		    
		for (int i = 0; i < animationTexRegionCount2; i++)
		{
			animationtexreg2[i] = 
				textureRegionLibrary.get(String.format("dreamlabel%04d.png", i + 1));
		}
		animationTexRegionCount2 = 30;
		final TextureRegion[] stretchedLabelRegions = new TextureRegion[animationTexRegionCount2];		   
		for (int i = 0; i < 7; i++)
		{
			stretchedLabelRegions[i] = animationtexreg2[i];
		}
		for (int i = 7; i < animationTexRegionCount2; i++)
		{
			stretchedLabelRegions[i] = animationtexreg2[6];
		}
		final TiledTextureRegion aniTiledTextReg2 = new TiledTextureRegion(animationtex2, stretchedLabelRegions);
	    
		final float labelX = ContentScale.instance().x(pos.x + 140 - stretchedLabelRegions[0].getWidth() / 4);
		final float labelY = ContentScale.instance().yh(pos.y + 40 - 
				stretchedLabelRegions[0].getHeight() / 4, stretchedLabelRegions[0].getHeight());
			
	    
		releaseDreamJobSprite(mDreamJobLabelAnimatedSprite);
		mDreamJobLabelAnimatedSprite = new AnimatedSprite(labelX, labelY, 
				aniTiledTextReg2, DreamheightsActivity.getInstance().getVertexBufferObjectManager());
		mContainers.get(IFloorView.TContainerType.FloorContainerAnimation.ordinal()).attachChild(mDreamJobLabelAnimatedSprite);

		//////animation3
        
		textureRegionLibrary = 
				DreamheightsActivity.getInstance().getSpriteSheetManager().getLibByName(DREAMJOB_STOCK_SHEET);		
	    
        ITexture animationtex3 = DreamheightsActivity.getInstance().getSpriteSheetManager().getTextureByName(DREAMJOB_STOCK_SHEET);
	    DreamheightsActivity.getInstance().getSpriteSheetManager().addSpriteSheetRefCount(DREAMJOB_STOCK_SHEET);

	    // The stock animation releases DREAMJOB_STOCK_SHEET when it finishes, pairing with the
	    // reference added above.
	    final int animationTexRegionCount3 = 36;

		final TextureRegion[] animationtexreg3 = new TextureRegion[animationTexRegionCount3];		    
		for (int i = 0; i < animationTexRegionCount3; i++)
		{
			animationtexreg3[i] = 
				textureRegionLibrary.get(String.format("dreamstock%04d.png", i + 1));
		}
	    
	    final TiledTextureRegion aniTiledTextReg3 = new TiledTextureRegion(animationtex3, animationtexreg3);
	    
	    
		// 36 stock frames at 80 ms play for 2.88 s, placed 215 and 50 floor units from the floor
		// origin.
		final float stockX = ContentScale.instance().x(pos.x + 215 - animationtexreg3[0].getWidth() / 4);
		final float stockY = ContentScale.instance().yh(pos.y + 50 - 
				animationtexreg3[0].getHeight() / 4, animationtexreg3[0].getHeight());
			
	    
		releaseDreamJobSprite(mDreamJobStockAnimatedSprite);
		mDreamJobStockAnimatedSprite = new AnimatedSprite(stockX, stockY, 
				aniTiledTextReg3, DreamheightsActivity.getInstance().getVertexBufferObjectManager());
		mContainers.get(IFloorView.TContainerType.FloorContainerAnimation.ordinal()).attachChild(mDreamJobStockAnimatedSprite);

		// The character starts at the ring frame's center, shifted left by a quarter of its width
		// and up by half its height, invisible and at half scale.
		final float postionX =  animationtexreg1[0].getWidth() / 2 + ringX- staticCharacterView.getCharacterWidth() / 4.0f;
		final float postionY =  animationtexreg1[0].getHeight() / 2 + ringY - staticCharacterView.getCharacterHeight() / 2.0f;
		staticCharacterView.setPosition(postionX, postionY);
		staticCharacterView.setAlpha(0.0f);
		staticCharacterView.setScale(0.5f);
		mContainers.get(IFloorView.TContainerType.FloorContainerAnimation.ordinal()).attachChild(staticCharacterView);
		
        // The character waits 0.25 s, appears over 0.02 s, grows from 0.5 to 0.8 over 0.25 s,
        // holds for 2 s, and is then detached by the listener, about 2.52 s in all.
        final DelayModifier delayModifier = new DelayModifier(0.25f);
        AlphaModifier show = new AlphaModifier(0.02f, 0.0f, 1.0f);
        ScaleModifier scale = new ScaleModifier(0.25f, 0.5f, 0.8f);
        DelayModifier delayModifier2 = new DelayModifier(2.0f);
        IEntityModifier.IEntityModifierListener listener = 
         new IEntityModifier.IEntityModifierListener() {
        	@Override
            public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
            }
            @Override
            public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
        		SafeDetachEntityHelper.safelyDetachSelf(pItem);
            }
        };
        SequenceEntityModifier sequence = new SequenceEntityModifier(listener, delayModifier, show, scale,  delayModifier2);
        staticCharacterView.registerEntityModifier(sequence);		
		
		// Started only after all three sprites are attached, so they begin together.
		mDreamJobRingAnimatedSprite.animate(80, false, this); 
		mDreamJobLabelAnimatedSprite.animate(80, false, this);		
		mDreamJobStockAnimatedSprite.animate(80, false, this);		
		
	}
	
	// A dream-job sprite still playing is released as if it had finished. onAnimationFinished
	// hides it, stops its updates and detaches it safely, which needs its parent still set, so
	// it is not detached here first.
	private void releaseDreamJobSprite(AnimatedSprite sprite) {
		if (sprite != null) {
			onAnimationFinished(sprite);
		}
	}
	
	/**
	 * Regions come from the sprite sheet manager by file name, so one region may be shared by
	 * several floors.
	 */
	private final TextureRegion loadFromSharedSheet(String baseName) {
		return DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion(baseName);
	}
	
	/**
	 * Fetches every region that the scene set-up, progress bar, truck, purse and goods-shadow
	 * animations use later.
	 */
	private void loadBusinessResources() {
		mPurseIndicatorRegion = loadFromSharedSheet(
				"business-indicator-purse.png");
		mPurseIndicatorRegion = loadFromSharedSheet(
				"business-indicator-purse.png");
		mPurseRegion = loadFromSharedSheet(
				"big-purse.png");	
		mBarBackgroundRegion = loadFromSharedSheet(
				"progressbar_back_middle.png");	
		mBarIndicatorRegion = loadFromSharedSheet(
				"progressbar_front_middle.png");	
		mBarBackgroundLeftRegion = loadFromSharedSheet(
				"progressbar_back_left.png");	
		mBarIndicatorLeftRegion = loadFromSharedSheet(
				"progressbar_front_left.png");	
		// The truck image shown at the right end of the progress bar; its size also places the
		// truck's flight target and the indicator's slide.
		mBarRightRegion = loadFromSharedSheet(
				"trucke_enable.png");	
		mTruckRegion = loadFromSharedSheet(
				"big_trucke.png");	

		mGoodsShadowRegion = loadFromSharedSheet("business-goodshadow.png");
	}
	
	/**
	 * Every position here is a center from config or a fixed layout, turned into a top-left corner
	 * by adjustLayout before addSprite.
	 */
	private void loadBusinessScene(Layer scene) {

		FloorViewConfig.Layout layout =  FloorViewConfig.instance().getLayoutConfig("indicator-background");
		TextureRegion region = getFromSpriteSheet(INDICATOR_ICON_BACKGROUND);
		mIndicatorIconBackground = addSprite(adjustLayout(layout, region), region);
		
		// The purse indicator is fixed at floor point (170, 90) on the "status" layer and drawn at
		// 0.7 scale.
		layout =  new FloorViewConfig.Layout(170, 90, "status");
		mPurseIndicator = addSprite(adjustLayout(layout, mPurseIndicatorRegion), 
				mPurseIndicatorRegion);
		mPurseIndicator.setScale(0.7f);
		
		mGoodsIndicators = new Sprite[MAX_GOODS_PER_FLOOR];
		mGoodsRegions    = new TextureRegion[MAX_GOODS_PER_FLOOR];
		for (int i = 0; i < MAX_GOODS_PER_FLOOR; i++)
		{
			String goodsKayoutKey = "goods-" + String.valueOf(i);
			layout = FloorViewConfig.instance().getLayoutConfig(goodsKayoutKey);
			// Goods icons are named from the floor id and slot, e.g. id "a" and slot 2 give
			// "a-2-big.png"; each is shown at 0.3 scale at layout key "goods-2".
			String goodsIconName = mId + "-" + String.valueOf(i) + "-big.png";
			mGoodsRegions[i] = getFromSpriteSheet(goodsIconName);
			mGoodsIndicators[i] = addSprite(adjustLayout(layout, mGoodsRegions[i]),
					mGoodsRegions[i]);
			mGoodsIndicators[i].setScale(0.3f);
		}

		createStockProgressBar();
		showIndicators();
	}
	
	/**
	 * Turns a center point into a top-left corner by subtracting half the region size, divided by
	 * SCALE_FACTOR. For example, offset x 170, width 60 and SCALE_FACTOR 2 give 170 − 15 = 155,
	 * truncated to int.
	 */
	private FloorViewConfig.Layout adjustLayout(FloorViewConfig.Layout layout, TextureRegion region) { 
		int offsetx = layout.offsetx - (int) (region.getWidth() / 2 / SCALE_FACTOR);
		int offsety = layout.offsety - (int) (region.getHeight() / 2 / SCALE_FACTOR);
		return new FloorViewConfig.Layout(offsetx, offsety, layout.layer);
	}

	/**
	 * Builds the restock bar at floor point (248, 85), 7 scaled units high, on the "status"
	 * container. It also adds the bar to mSprites and sets the truck indicator at (282, 88) at
	 * half scale.
	 */
	private void createStockProgressBar() {
		final Point position = getPosition();
		
		final float barHeight = 7 * SCALE_FACTOR;
		final float barX = ContentScale.instance().x(position.x + 248);
		final float barY = ContentScale.instance().yh(position.y + 85, barHeight);
		mStockProgressBar = new StockProgressBar(barX, barY);
		this.getContainer("status").attachChild(mStockProgressBar);
		mSprites.add(mStockProgressBar);

		// The middle pieces start 4 scaled units from the left so the left caps fit before them;
		// the indicator pieces sit 1 unit lower than the background.
		mStockProgressBar.setBackground(new TowerSprite(
				SCALE_FACTOR * 4, SCALE_FACTOR * 0, mBarBackgroundRegion));
		
		mStockProgressBar.setIndicator(new TowerSprite(
				SCALE_FACTOR * 4, SCALE_FACTOR* 1, mBarIndicatorRegion));
				
		mStockProgressBar.setBackgroundLeft(new TowerSprite(
				SCALE_FACTOR * 0, SCALE_FACTOR * 0, mBarBackgroundLeftRegion));		

		mStockProgressBar.setIndicatorLeft(new TowerSprite(
				2 * SCALE_FACTOR, SCALE_FACTOR * 1, mBarIndicatorLeftRegion));						
		
		mStockProgressBar.setPercentage(mIndicatorData.restockPercentage);

		
        final FloorViewConfig.Layout layout = 
        	new FloorViewConfig.Layout(282, 88, "status");
		mStockTruckIndicator = addSprite(adjustLayout(layout, mBarRightRegion), 
				mBarRightRegion);
		mStockTruckIndicator.setScale(0.5f);
	}
	
	private void showIndicatorIcon(IndicatorIconState iconState)
	{
		boolean bAddTodo = true;
		boolean bHasCoins = false;
		
        switch(iconState){
        case INDICATOR_ICON_REMINDER:
        	mIndicatorIconBackground.setVisible(true);
        	// Outside the case label this name resolves to the String file constant, not the enum
        	// constant, so the String overload draws that image.
        	showIndicatorIcon (INDICATOR_ICON_REMINDER);
        	break;
        	
        case INDICATOR_ICON_GOODS:
        	mIndicatorIconBackground.setVisible(true);
        	showIndicatorIcon (INDICATOR_ICON_GOODS);
        	break;
        	
        case INDICATOR_ICON_COINS:         	
        	mIndicatorIconBackground.setVisible(true);
        	showIndicatorIcon (INDICATOR_ICON_COINS);
        	bHasCoins = true;
        	break;
        	
        case INDICATOR_ICON_GOODS_COINS:
        	mIndicatorIconBackground.setVisible(true);
        	showIndicatorIcon (INDICATOR_ICON_GOODS_COINS);
        	bHasCoins = true;
        	break;
        	
        default:
        	mIndicatorIconBackground.setVisible(false);
        	hideIndicatorIcon();
        	bAddTodo = false;
        	break;
        }
        
        if (bAddTodo)
        {
        	TodoController.getInstance().addTodo(getFloor());
        }
        else
        {
        	TodoController.getInstance().decreaseTodo(getFloor());
        }

        // The harvest hint shows only for coin states, when no menu is in the HUD and every FTUE
        // gate passes.
        if (bHasCoins == true
        		&& !DreamheightsApplication.getController().getHudController().hasMenuShownInHud() 
        		&& DreamheightsApplication.getController().ftue()
        		&& DreamheightsApplication.getController().showFtue("FtueShowStoreHarvest")
        		&& TowerView.instance().isTowerFTUEEnabled())
        {
        	FtueConfig.FtueMessageConfig ftueShowCoins = FtueConfig.instance().getMessageConfigByKey("FtueShowStoreHarvest");
    		ftueShowCoins.bubble.setText(LocalizationManager.getInstance().translate("Main", "FtueShowStoreHarvest"));
        	FtueController.instance().showFtueMessage(ftueShowCoins, this);
        }
	}

	/**
	 * Removes any current icon first, so at most one icon sprite exists; the new one is centered
	 * on the "indicator-icon" layout point.
	 */
	private void showIndicatorIcon(String iconURL) {
		hideIndicatorIcon();
		final FloorViewConfig.Layout layout =  FloorViewConfig.instance().getLayoutConfig("indicator-icon");
		final TextureRegion region = getFromSpriteSheet(iconURL);
		mIndicatorIcon = addSprite(adjustLayout(layout, region), region);
	}

	private void hideIndicatorIcon() {
		if (mIndicatorIcon != null) {
			mIndicatorIcon.detachSelf();
			mIndicatorIcon = null;
		}
	}
	
	/**
	 * The truck appears at floor point (160, 45) and swells 1.0 → 1.3 → 1.0 over 0.4 s. It then
	 * flies for 0.5 s to the bar's right end while shrinking to 0.35, and its listener reveals the
	 * bar.
	 */
	private void playRestockStartAnimation()
	{
		final Point position = getPosition();
		
		final float moveStartX = ContentScale.instance().x(position.x + 160 - mTruckRegion.getWidth() / 4);
		final float moveStartY = ContentScale.instance().yh(position.y + 45 - mTruckRegion.getHeight() / 4, mTruckRegion.getHeight());
		
        // A new truck sprite on each call, detached by the listener when its sequence ends.
        final Sprite truckSprite = new TowerSprite( moveStartX, moveStartY, mTruckRegion);
        mContainers.get(IFloorView.TContainerType.FloorContainerAnimation.ordinal()).attachChild(truckSprite);

        if (mTruckScaleUpModifier == null)
        {
        	mTruckScaleUpModifier = new ScaleModifier(0.2f,  1.0f, 1.3f);
        }
        if (mTruckScaleDownModifier == null)
        {
        	mTruckScaleDownModifier = new ScaleModifier(0.2f, 1.3f, 1.0f);
        }
        if (mTruckMoveModifier == null)
        {
    		final float moveEndX = ContentScale.instance().x(position.x + 250 - mBarRightRegion.getWidth() / 4);
    		final float moveEndY = ContentScale.instance().yh(position.y + 88 - mBarRightRegion.getHeight() / 4, mBarRightRegion.getHeight());
        	mTruckMoveModifier = new MoveModifier(0.5f, moveStartX, moveEndX, 
        			moveStartY, moveEndY, null, EaseCircularIn.getInstance());
        }
        if (mTruckScaleModifier == null)
        {
        	mTruckScaleModifier = new ScaleModifier(0.5f,  1.0f, 0.35f);
        }
        if (mTruckParallelModifier == null)
        {
        	mTruckParallelModifier = new ParallelEntityModifier(mTruckMoveModifier, mTruckScaleModifier);
        }

        if (mTruckModifierListener == null)
        {
        	mTruckModifierListener = 
        		new IEntityModifier.IEntityModifierListener() {
	            @Override
	            public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
	            }
	            @Override
	            public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
	        		SafeDetachEntityHelper.safelyDetachSelf(pItem);
	        		// With the scale center at 0, the bar grows from its left edge as its X scale
	        		// goes from 0 to 1 over 0.2 s.
	        		mStockProgressBar.setScaleCenterX(0.0f);
	        		mStockProgressBar.setScaleX(0.0f);
	        		mStockProgressBar.setVisible(true);
	        		mStockProgressBar.setPercentage(mIndicatorData.restockPercentage);
	                
        	        if (mProgressBarScaleModifier == null)
        	        {
        	            mProgressBarScaleModifier = new ScaleModifier(0.2f, 0.0f, 1.0f, 1.0f, 1.0f);
        	        }
        	        else
        	        {
        	        	mProgressBarScaleModifier.reset();
        	        }
        	        mStockProgressBar.registerEntityModifier(mProgressBarScaleModifier);

        	        // The truck indicator slides from floor x 250 to 282 in 0.2 s. The modifier
        	        // keeps the values from its first creation, because later calls only reset it.
        	        final float progressbaryX  = ContentScale.instance().x(getPosition().x + 250 - mBarRightRegion.getWidth() / 4);
        	        final float stocktruckDestX = ContentScale.instance().x(getPosition().x + 282 - mBarRightRegion.getWidth() / 4);
        	        mStockTruckIndicator.setPosition(progressbaryX, mStockTruckIndicator.getY());
					mStockTruckIndicator.setVisible(true);
					if (mProgressBarMoveModifier == null)
					{
						mProgressBarMoveModifier = new MoveXModifier(0.2f, progressbaryX, stocktruckDestX);
					}
					else
					{
						mProgressBarMoveModifier.reset();
					}
					mStockTruckIndicator.registerEntityModifier(mProgressBarMoveModifier);
				
	            }
			};
		}
		if (mTruckSequenceModifier == null)
		{
			mTruckSequenceModifier = new SequenceEntityModifier(mTruckModifierListener, mTruckScaleUpModifier, 
					mTruckScaleDownModifier, mTruckParallelModifier); 
		}
		else
		{
			mTruckSequenceModifier.reset();
		}

		truckSprite.registerEntityModifier(mTruckSequenceModifier);
	}

	
	/**
	 * The slot's own icon jumps to the status icon background, pulses 0.8↔1.0 twice (0.4 s), drops
	 * 25 scaled units (0.25 s), waits 0.1 s, then flies to its slot while shrinking (0.25 s),
	 * about 1 s in all.
	 */
	private void playSellStartAnimation(final int goodsType)
	{
		mPlayingGoodsSellingAnimation = true;
		hideIndicatorIcon();

		// Centers the full-size goods region on the status icon background.
		final float startX = mIndicatorIconBackground.getX() + mIndicatorIconBackground.getWidth() / 2 - mGoodsRegions[goodsType].getWidth() / 2;
		final float startY = mIndicatorIconBackground.getY() + mIndicatorIconBackground.getHeight() / 2 - mGoodsRegions[goodsType].getHeight() / 2;
		final float endX = mGoodsIndicators[goodsType].getX();
		final float endY = mGoodsIndicators[goodsType].getY();
		
		if (mGoodsIndicatorScaleDownModifier == null)
		{
			mGoodsIndicatorScaleDownModifier = new ScaleModifier(0.1f, 1.0f, 0.8f);
		}
		if (mGoodsIndicatorScaleUpModifier == null)
		{
			mGoodsIndicatorScaleUpModifier = new ScaleModifier(0.1f, 0.8f, 1.0f);
		}
		if (mGoodsIndicatorScaleSequenceModifier == null)
		{
			mGoodsIndicatorScaleSequenceModifier = new SequenceEntityModifier(mGoodsIndicatorScaleDownModifier, mGoodsIndicatorScaleUpModifier);
		}
		if (mGoodsIndicatorLoopModifier == null)
		{
			mGoodsIndicatorLoopModifier = new LoopEntityModifier(mGoodsIndicatorScaleSequenceModifier, 2);
		}
		else
		{
			mGoodsIndicatorLoopModifier.reset();
		}
		
		if  (mGoodsIndicatorMoveDownModifier == null)
		{
			mGoodsIndicatorMoveDownModifier = new MoveYModifier(0.25f, 
				    startY, 25.0f * ContentScale.instance().getScaleFactor() + startY, EaseCircularOut.getInstance());
		}
		else
		{
			mGoodsIndicatorMoveDownModifier.reset();
		}
		
		if (mGoodsIndicatorDelayModifier == null)
		{
			mGoodsIndicatorDelayModifier = new DelayModifier(0.1f);
		}
		else
		{
			mGoodsIndicatorDelayModifier.reset();
		}
        
		final MoveModifier moveModifier = new MoveModifier(0.25f, 
				startX, endX, 
				25.0f * ContentScale.instance().getScaleFactor() + startY, endY, EaseCircularOut.getInstance());
		final ScaleModifier scaleModifier = new ScaleModifier(0.25f, 1.0f, 0.01f);
		
		final ParallelEntityModifier parallelModifier = new ParallelEntityModifier(moveModifier, scaleModifier);
		
		final IEntityModifier.IEntityModifierListener goodsIndicatorListener = 
			new IEntityModifier.IEntityModifierListener() {
            @Override
            public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
            	// At the start the slot sprite is moved to the background center at full scale,
            	// leaving its resting 0.3 scale and slot position.
            	pItem.setScale(1.0f);
            	pItem.setPosition(startX, startY);
            	pItem.setVisible(true);
            }
            @Override
            public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
            	// Back to 0.3 scale; the parallel move has already returned it to its slot
            	// coordinates.
            	pItem.setScale(0.3f);
                mIndicatorIconBackground.setVisible(false);		
                mPlayingGoodsSellingAnimation = false;
            }
		};

		final SequenceEntityModifier sequenceModifier = 
			new SequenceEntityModifier(goodsIndicatorListener, 
			mGoodsIndicatorLoopModifier, mGoodsIndicatorMoveDownModifier, mGoodsIndicatorDelayModifier, parallelModifier);
		mGoodsIndicators[goodsType].registerEntityModifier(sequenceModifier);

		final float goodsShadowX1 = mIndicatorIconBackground.getX() + mIndicatorIconBackground.getWidth() / 2 - mGoodsShadowRegion.getWidth() / 2;
		// A shadow 55 scaled units below the icon waits 0.75 s, then slides under the slot and
		// shrinks over 0.25 s, ending with the icon's flight.
		final float goodsShadowY  = startY + 55 * ContentScale.instance().getScaleFactor();
		final float goodsShadowX2 = mGoodsRegions[goodsType].getWidth() / 2 + endX - mGoodsShadowRegion.getWidth() / 2;

		final Sprite goodsShadow = new TowerSprite (goodsShadowX1, goodsShadowY, mGoodsShadowRegion);

		goodsShadow.setVisible(false);
		mContainers.get(IFloorView.TContainerType.FloorContainerAnimation.ordinal()).attachChild(goodsShadow);

		if (mGoodsShadowDelayModifier == null)
		{
			mGoodsShadowDelayModifier = new DelayModifier(0.75f);
		}
		else
		{
			mGoodsShadowDelayModifier.reset();
		}
		
		final MoveXModifier moveShadowModifier = new MoveXModifier(0.25f, goodsShadowX1, goodsShadowX2, 
				EaseCircularOut.getInstance());
		
		final ScaleModifier scaleShadowModifier = new ScaleModifier(0.25f, 1.0f, 0.01f);
		
		final ParallelEntityModifier parallelShadowModifier = new ParallelEntityModifier(moveShadowModifier, scaleShadowModifier);
		
		if (mGoodsShadowListener == null)
		{
			mGoodsShadowListener = 
				new IEntityModifier.IEntityModifierListener() {
		            @Override
		            public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
		            	pItem.setVisible(true);
		            }
		            @Override
		            public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
		        		SafeDetachEntityHelper.safelyDetachSelf(pItem);
		            }
				};
		}
		
		final SequenceEntityModifier goodsShadowSequenceModifier = 
				new SequenceEntityModifier(mGoodsShadowListener, mGoodsShadowDelayModifier, parallelShadowModifier);
		goodsShadow.registerEntityModifier(goodsShadowSequenceModifier);
	}
	
	/**
	 * A large purse flies from the purse indicator to the status icon background (0.4 s), snaps
	 * from −45° to upright (0.05 s), then pulses 1.2→1.0→1.2 twice (0.4 s). Its listener then
	 * clears both flags and redraws the icon.
	 */
	private void playSellEndAnimation()
	{
		if (!mPlayingGoodsSellingDoneAnimation)
		{
			mPlayingGoodsSellingAnimation = true;
			mPlayingGoodsSellingDoneAnimation = true;
			mIndicatorIconBackground.setVisible(true);
			hideIndicatorIcon();

			final float startX = mPurseIndicator.getX();
			final float startY = mPurseIndicator.getY(); 
			final float endX   = mIndicatorIconBackground.getX() + mIndicatorIconBackground.getWidth() / 2 - mPurseRegion.getWidth() / 2;
			final float endY   = mIndicatorIconBackground.getY() + mIndicatorIconBackground.getHeight() / 2 - mPurseRegion.getHeight() / 2;
					
			
			// Created at the origin; the move modifier places it at the purse indicator as soon as
			// it runs.
			final Sprite purse = new TowerSprite(0.0f, 0.0f, mPurseRegion);
			purse.setScale(0.7f);
			mContainers.get(IFloorView.TContainerType.FloorContainerAnimation.ordinal()).attachChild(purse);
			
			if (mPurseMoveModifier == null)
			{
				mPurseMoveModifier = new MoveModifier(0.4f, startX, endX,
		                         startY, endY);
			}
			
			if (mPurseRotationModifier == null)
			{
				mPurseRotationModifier = new RotationModifier(0.05f, -45.0f, 0.0f);
			}
			
			if (mPurseScaleDownModifier == null)
			{
				mPurseScaleDownModifier = new ScaleModifier(0.1f, 1.2f, 1.0f);
			}
			if (mPurseScaleUpModifier == null)
			{
				mPurseScaleUpModifier = new ScaleModifier(0.1f, 1.0f, 1.2f);
			}
			if (mPurseScaleSequenceModifier == null)
			{
				mPurseScaleSequenceModifier = new SequenceEntityModifier(mPurseScaleDownModifier, mPurseScaleUpModifier);
			}
			if (mPurseLoopModifier == null)
			{
				mPurseLoopModifier = new LoopEntityModifier(mPurseScaleSequenceModifier, 2);
			}
			
			if (mPurseListener == null)
			{
				mPurseListener = 
				new IEntityModifier.IEntityModifierListener() {
		            @Override
		            public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
		            	// The first frame is set to the tilted, enlarged pose that the rotation
		            	// and pulse modifiers then start from.
		            	pItem.setScale(1.2f);
		            	pItem.setRotation(-45.0f);
		            }
		            @Override
		            public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
		        		mPlayingGoodsSellingAnimation = false;		                
		        		mPlayingGoodsSellingDoneAnimation = false;
		        		showIndicatorIcon (mIndicatorData.indicatorIconState);
		        		SafeDetachEntityHelper.safelyDetachSelf(pItem);
		            }
				};
			}
			
			if (mPurseSequenceModifier == null)
			{
				mPurseSequenceModifier = new SequenceEntityModifier(mPurseListener,
	           			mPurseMoveModifier, mPurseRotationModifier, mPurseLoopModifier);
			}
			else
			{
				mPurseSequenceModifier.reset();
			}

			purse.registerEntityModifier(mPurseSequenceModifier);
		}
	}
	
	
	/**
	 * Attaches the visitor to the avatar container, shows the goods it wants, and starts its walk.
	 * The container is then re-sorted so draw order follows the sorting rule for the new child.
	 */
	public void addVisitor(VisitorView visitor, int goodsIndex)
	{
		final Point avatarLayerPositionPoint = this.getPosition();
		
		visitor.setParentPosition(avatarLayerPositionPoint);

		final IEntity avatarLayer = mContainers.get(IFloorView.TContainerType.FloorContainerAvatar.ordinal());
		
		avatarLayer.attachChild(visitor);
		
		// show their desired goods
		// start their walking animation

		visitor.showVisitorInfo(mGoodsRegions[goodsIndex]);
		
		visitor.startWalking(CharacterMovement.VisitorMovement());
    
		avatarLayer.sortChildren(false);
	}
	
	/**
	 * Stops the visitor and flies a goods icon to its goods point. When goodsSelling is true, the
	 * slot icon itself (hidden at start) flies 0.5 s from its slot, scaling 0.3→1.0→0.6, with a 1
	 * s hold. Otherwise a copy flies 0.7 s from the status background, scaling 0.45→1.0→0.6, with
	 * a 1.4 s hold.
	 */
	public void serveVisitor(VisitorView visitor, int goodsIndex, boolean goodsSelling)
	{
		visitor.setAnimation(CharacterView.AnimationType.idle);
		visitor.stopWalking();
		visitor.showGoodsInfo();
		
		// The finish listeners call onGotGoods on whatever this field holds when they fire, not on
		// the parameter.
		mVisitorView = visitor;
		
		// The target is the visitor's position plus its goods point, in the same floor container
		// space.
		final float targetx = visitor.getX() + visitor.getGoodsPosition().x;
		final float targety = visitor.getY() + visitor.getGoodsPosition().y;

		//show the delivery
		if (goodsSelling)
		{
			final float sourcex = mGoodsIndicators[goodsIndex].getX();
			final float sourcey = mGoodsIndicators[goodsIndex].getY();

			final Sprite goodsAnimationIcon = new TowerSprite(sourcex, sourcey, mGoodsRegions[goodsIndex]);
					
			mContainers.get(IFloorView.TContainerType.FloorContainerAnimation.ordinal()).attachChild(goodsAnimationIcon);
		

			final float duration = 0.5f;
			
			final MoveModifier moveModifier = new MoveModifier(duration, 
					                     sourcex, targetx, sourcey, targety, EaseCircularOut.getInstance());
			final ScaleModifier scaleupModifier = new ScaleModifier(duration / 2, 0.3f, 1.0f, EaseBackInOut.getInstance());
			final ScaleModifier scaledownModifier = new ScaleModifier(duration / 2, 1.0f, 0.6f, EaseBackInOut.getInstance());
			final SequenceEntityModifier scaleModifier = new SequenceEntityModifier(scaleupModifier, scaledownModifier);
			final ParallelEntityModifier parallelModifier = new ParallelEntityModifier(moveModifier, scaleModifier);
			final DelayModifier delayModifier = new DelayModifier(2 * duration);
			
			IEntityModifier.IEntityModifierListener listener = new IEntityModifier.IEntityModifierListener() {
	            @Override
	            public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
	        		
	                mGoodsIndicators[goodsIndex].setVisible(false);	            	
	            	pItem.setScale(0.3f);
	            }
	            @Override
	            public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
	        		SafeDetachEntityHelper.safelyDetachSelf(pItem);
	        		mVisitorView.onGotGoods();
	            }
			};

			SequenceEntityModifier sequenceModifier = new SequenceEntityModifier(listener,
					parallelModifier, delayModifier);		
			goodsAnimationIcon.registerEntityModifier(sequenceModifier);
		}
		else
		{
			final float sourcex = mIndicatorIconBackground.getX() + mIndicatorIconBackground.getWidth() / 2 - mGoodsRegions[goodsIndex].getWidth() / 2;
			final float sourcey = mIndicatorIconBackground.getY() + mIndicatorIconBackground.getHeight() / 2 - mGoodsRegions[goodsIndex].getHeight() / 2;
					
			final Sprite goodsAnimationIcon = new TowerSprite(sourcex, sourcey, mGoodsRegions[goodsIndex]);
					
			mContainers.get(IFloorView.TContainerType.FloorContainerAnimation.ordinal()).attachChild(goodsAnimationIcon);

			final float duration = 0.7f;
					
			final MoveModifier moveModifier = new MoveModifier(duration, 
					                     sourcex, targetx, sourcey, targety, EaseCircularOut.getInstance());
			final ScaleModifier scaleupModifier = new ScaleModifier(duration / 2, 0.45f, 1.0f, EaseBackInOut.getInstance());
			final ScaleModifier scaledownModifier = new ScaleModifier(duration / 2, 1.0f, 0.6f, EaseBackInOut.getInstance());
			final SequenceEntityModifier scaleModifier = new SequenceEntityModifier(scaleupModifier, scaledownModifier);
			final ParallelEntityModifier parallelModifier = new ParallelEntityModifier(moveModifier, scaleModifier);
			final DelayModifier delayModifier = new DelayModifier(2 * duration);
			
			IEntityModifier.IEntityModifierListener listener = new IEntityModifier.IEntityModifierListener() {
	            @Override
	            public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
	            	pItem.setScale(0.45f);
	            }
	            @Override
	            public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
	         		SafeDetachEntityHelper.safelyDetachSelf(pItem);
	        		mVisitorView.onGotGoods();
	            }
			};

			SequenceEntityModifier sequenceModifier = new SequenceEntityModifier(listener,
					parallelModifier, delayModifier);		
			goodsAnimationIcon.registerEntityModifier(sequenceModifier);
		}
	}
	
	/**
	 * Notifies the visitor and clears the field the delivery listeners read.
	 */
	public void removeVisitor(VisitorView visitor)
	{
		visitor.onServed();
		mVisitorView = null;
	}
	
	/**
	 * Ignored while a shopper is already present, until onLeavingDone clears mShoperView. It picks
	 * one of three movement tracks at random, builds the wanted-goods bubble above the shopper's
	 * head, and starts the walk.
	 */
	public void serveShoper (CharacterView shoperView, int desiredGoodsIdx)
	{
		if (mShoperView == null)
		{
			mShoperView = shoperView;
			
			// nextInt(3) gives 0, 1 or 2, so each track is chosen with equal chance.
			int randNum = sRandom.nextInt(3);
			CharacterMovement movement;
			if (randNum == 0)
			{
				movement = CharacterMovement.BasicMovement();
			}
			else if (randNum == 1)
			{
				movement = CharacterMovement.TrackOneMovement();				
			}
			else
			{
				movement = CharacterMovement.TrackTwoMovement();				
			}
			movement.direction = false;
			
			mShoperView.setMovement(movement);
			
			mShopperMovement = movement;
			
			final TextureRegion textureRegion = mGoodsRegions[desiredGoodsIdx];
			
			final Sprite goodsSprite = new TowerSprite(0,0, textureRegion);
			goodsSprite.setScale(0.5f);

			// The bubble is created once per floor and reused; a new goods sprite is attached to
			// it for each shopper and removed again when paying starts.
			if (mDesiredGoodsSprite == null)
			{
				final TextureRegion goodsBackgroundTextureRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("dreamgood.png");
				mDesiredGoodsSprite = new TowerSprite(0, 0, goodsBackgroundTextureRegion);
				mDesiredGoodsSprite.setScale(0.7f);
			}
	        
	        goodsSprite.setPosition ((mDesiredGoodsSprite.getWidth() - goodsSprite.getWidth()) / 2,
	        		             (mDesiredGoodsSprite.getHeight() - goodsSprite.getHeight()) / 2 - 10);
	        mDesiredGoodsSprite.attachChild(goodsSprite);
	        final float goodsbgdeltaposx = -3.0f * ContentScale.instance().getScaleFactor();
			float goodsbgdeltaposy; 
	        
	        // A hatted shopper gets the bubble 5 scaled units up, a bareheaded one 20 units up.
	        if(shoperView.doesCharacterWearHat())
	        {
	        	goodsbgdeltaposy = -5.0f * ContentScale.instance().getScaleFactor();	        	
	        }
	        else
	        {
				goodsbgdeltaposy = -20.0f * ContentScale.instance().getScaleFactor();
	        }
	        mDesiredGoodsSprite.setPosition ((shoperView.getAvatatWidth() - mDesiredGoodsSprite.getWidth()) / 2 + goodsbgdeltaposx,
	        		goodsbgdeltaposy);
			
	        shoperView.attachChild(mDesiredGoodsSprite);
	        // Kept hidden until the shopper reaches its origin in onShopperWalkToOriginDone.
	        mDesiredGoodsSprite.setVisible(false);
	 
			startShopping();
			
		}
	}
	
    /**
     * Last state of the shopper cycle; clearing these fields lets serveShoper accept a new
     * shopper.
     */
    public void onLeavingDone()
    {
    	SafeDetachEntityHelper.safelyDetachSelf(mShoperView);
    	mShoperView = null;
    	mShopperMovement = null;
    	mShopperState = null;
    }
    
    public void onWalkingRightDone()
    {
    	mShopperState = ShopperState.Leaving;
    	
    	// Reuses the position modifier with its original listener, so the 1 s walk back to the
    	// spawn point ends in onLeavingDone through the Leaving state.
    	mShopperPositionModifier.reset(1.0f, mShoperView.getX(), 
    			ContentScale.instance().x(getPosition().x + sShopperStartingX),
    			mShoperView.getY(),
    			ContentScale.instance().yh(getPosition().y + sShopperStartingY, mShoperView.getAvatarHeight()));
    	mShoperView.registerEntityModifier(mShopperPositionModifier);
    }
 
    /**
     * Flies a coin to the purse indicator over 0.3 s, shrinking it to 0.4, then bounces the purse
     * 3 units up and back in 0.3 s. Nothing plays while the purse indicator is hidden.
     */
    public void playPayingAnimation(float coinXInFloor, float coinYInFloor) {
        if (!mPurseIndicator.isVisible()) {
            return;
        }

		TextureRegion coinTextureRegion = DreamheightsActivity.getInstance()
				.getSpriteSheetManager().getRegion("construction-coin.png");

		final Sprite coin = new TowerSprite(coinXInFloor, coinYInFloor,
				coinTextureRegion);

		mContainers.get(IFloorView.TContainerType.FloorContainerAnimation.ordinal())
				.attachChild(coin);

		final float targetX = mPurseIndicator.getX();
		final float targetY = mPurseIndicator.getY();

		IEntityModifier.IEntityModifierListener entityModifierListener = new IEntityModifier.IEntityModifierListener() {
			@Override
			public void onModifierStarted(IModifier<IEntity> iEntityIModifier,
					IEntity iEntity) {
				// nothing to do.
			}

			@Override
			public void onModifierFinished(IModifier<IEntity> iEntityIModifier,
					IEntity iEntity) {
				SafeDetachEntityHelper.safelyDetachSelf(iEntity);

				// bounce the purse once the coin arrives
				final float purseMoveUpMoveYOffset = 3;
				final float purseMoveDownMoveYOffset = purseMoveUpMoveYOffset;
				final float purseMoveUpDuration = 0.15f;
				final float purseMoveDownDuration = purseMoveUpDuration;
				MoveYModifier purseMoveYUpModifier = new MoveYModifier(
						purseMoveUpDuration, targetY, targetY
								- purseMoveUpMoveYOffset, EaseElasticIn
								.getInstance());
				MoveYModifier purseMoveYDownModifier = new MoveYModifier(
						purseMoveDownDuration, targetY - purseMoveDownMoveYOffset,
						targetY, EaseElasticIn.getInstance());
				SequenceEntityModifier sequenceEntityModifier = new SequenceEntityModifier(
						purseMoveYUpModifier, purseMoveYDownModifier);
				mPurseIndicator.registerEntityModifier(sequenceEntityModifier);
			}
		};
		final float duration = 0.3f;
		MoveXModifier moveXModifier = new MoveXModifier(duration, coinXInFloor,
				targetX, EaseCircularInOut.getInstance());
		MoveYModifier moveYModifier = new MoveYModifier(duration, coinYInFloor,
				targetY, EaseCircularInOut.getInstance());
		ScaleModifier scaleModifier = new ScaleModifier(duration, 1.0f, 0.4f);
		ParallelEntityModifier parallelEntityModifier = new ParallelEntityModifier(
				entityModifierListener, moveXModifier, moveYModifier,
				scaleModifier);
		coin.registerEntityModifier(parallelEntityModifier);
	}

    /**
     * The coin position is the shopper's position plus the coin's local offset, because the coin
     * is a child of the shopper view.
     */
    public void onPayingDone()
    {
    	final float coinXInFloor = mShoperView.getX() + mShopperCoinSprite.getX();
    	final float coinYInFloor = mShoperView.getY() + mShopperCoinSprite.getY();
    	playPayingAnimation(coinXInFloor, coinYInFloor);
    	SafeDetachEntityHelper.safelyDetachSelf(mShopperCoinSprite);
    	
    	mShoperView.setAnimation(CharacterView.AnimationType.walk);
    	mShopperState = ShopperState.WalkingRight;
    	mShoperView.setDirection(true);

    	// The duration is the distance over twice the movement speed, e.g. target x 500, shopper x
    	// 300, speed 50 give 200 / 100 = 2 s.
    	final float moveDuration = (ContentScale.instance().x(getPosition().x +
    			mShopperMovement.xMax) - mShoperView.getX()) / (mShopperMovement.speed * 2);

    	
    	// The shared X modifier already exists from the walk to origin, and its listener sends
    	// this walk's end to onWalkingRightDone.
    	mShopperPosXOnlyModifier.reset(moveDuration, mShoperView.getX(), 
    			ContentScale.instance().x(getPosition().x + mShopperMovement.xMax));
    	mShoperView.registerEntityModifier(mShopperPosXOnlyModifier);    	
    }
    
    /**
     * Reached after the walk left and after each random walk. While walks remain it starts
     * another; otherwise it takes down the goods bubble and shows a paying coin above the shopper.
     */
    public void onWalkingLeftDone() 
    {
    	if (mRandomWalkingTimes > 0)
    	{
    		mShopperState = ShopperState.RandomWalking;
    		--mRandomWalkingTimes;
    		// The shared X modifier is handed to the shopper view; with the state set to
    		// RandomWalking, its next finish comes back here.
    		mShoperView.generateRandomWalkingXModifier(mShopperPosXOnlyModifier);
    		
    	}
    	else
    	{
    		mShopperState = ShopperState.Paying;
    		
    		mDesiredGoodsSprite.setVisible(false);
    		// Removes the goods sprite added in serveShoper, so the reused bubble holds only the
    		// next shopper's goods.
    		mDesiredGoodsSprite.detachChildren();
    		mDesiredGoodsSprite.detachSelf();
    		mShoperView.setAnimation(CharacterView.AnimationType.idle);
    		
    		// The coin sprite is created once and reused; onPayingDone detaches it, and here it is
    		// shown and allowed to update again.
    		if (mShopperCoinSprite == null)
    		{
	    		TextureRegion coinTextureRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("construction-coin.png");
	    		mShopperCoinSprite = new TowerSprite(0, 0, coinTextureRegion); 
    		}
    		else
    		{
    			mShopperCoinSprite.setVisible(true);
    			mShopperCoinSprite.setIgnoreUpdate(false);
    		}
			final float coindeltaposx = -3.0f * ContentScale.instance().getScaleFactor();
    		float coindeltaposy; 
    	        
    	    if(mShoperView.doesCharacterWearHat())
    	    {
    	    	// A hatted shopper gets the coin 8 scaled units lower, a bareheaded one 8 units
    	    	// higher.
    	    	coindeltaposy = 8.0f * ContentScale.instance().getScaleFactor();	        	
    	    }
    	    else
    	    {
    	    	coindeltaposy = -8.0f * ContentScale.instance().getScaleFactor();
    	    }		

    		mShopperCoinSprite.setPosition ((mShoperView.getAvatatWidth() - mShopperCoinSprite.getWidth()) / 2 + coindeltaposx,
   		             coindeltaposy);
    		mShoperView.attachChild(mShopperCoinSprite);	    
    		
    		if (mShopperCoinSpriteModifier == null)
    		{
    		    // The coin rises 8 scaled units over 0.4 s while its X scale goes 1→0.2→1, which
    		    // flips it. The shopper listener makes its end call onPayingDone.
    		    final MoveByModifier moveBysModifier = new MoveByModifier(0.4f, 0.0f, 
    	    		-8.0f * ContentScale.instance().getScaleFactor());
    	        final ScaleModifier scaleDownCoinModifier = new ScaleModifier(0.2f, 1.0f, 0.2f, 1.0f, 1.0f);
    	        final ScaleModifier scaleUpCoinModifier = new ScaleModifier(0.2f, 0.2f, 1.0f, 1.0f, 1.0f);
    	        final SequenceEntityModifier scaleCoinModifier = new SequenceEntityModifier(scaleDownCoinModifier, scaleUpCoinModifier);
    	        mShopperCoinSpriteModifier = new ParallelEntityModifier(mShopperModifierListener, moveBysModifier, scaleCoinModifier);
    		}
    		else
    		{
    			mShopperCoinSpriteModifier.reset();
    		}
	        mShopperCoinSprite.registerEntityModifier(mShopperCoinSpriteModifier); 
	        

    	}
    }
    
    /**
     * Shows the goods bubble and walks the shopper left for 5 s. The distance is 2/3 to nearly all
     * of the track, e.g. xMax 250 and xMin 50 give a distance of 133.3 to 200, a target between 50
     * and 116.7.
     */
    public void onShopperWalkToOriginDone()
    {
    	mDesiredGoodsSprite.setVisible(true);

    	mShopperState = ShopperState.WalkingLeft;
    	
    	final float totalDistance = mShopperMovement.xMax - mShopperMovement.xMin;
    	final float percentage = 2.0f + sRandom.nextFloat(); 
    	float distance = (percentage * totalDistance/ 3);
    	final float destPosX = mShopperMovement.xMax - distance;
    	// Created here with the shopper listener, so onPayingDone and the random walks can rely on
    	// it existing after this first step.
    	if (mShopperPosXOnlyModifier == null)
    	{
	        mShopperPosXOnlyModifier = new MoveXModifier(5.0f, mShoperView.getX(), 
                ContentScale.instance().x(getPosition().x + destPosX), mShopperModifierListener);
    	}
    	else
    	{
    		mShopperPosXOnlyModifier.reset(5.0f, mShoperView.getX(), 
                    ContentScale.instance().x(getPosition().x + destPosX));
    	}
    	mShoperView.registerEntityModifier(mShopperPosXOnlyModifier);
    	// k random times
    	mRandomWalkingTimes = sRandom.nextInt(3);
    }
    
    /**
     * Attaches the shopper at the spawn point facing left and walks it for 1 s to the track's
     * start. The modifier's listener drives every later step through onShopperStateChanged.
     */
    public void startShopping()
    {
		final Point avatarLayerPositionPoint = this.getPosition();
		
		mShoperView.setParentPosition(avatarLayerPositionPoint);
		
		final IEntity avatarLayer = mContainers.get(IFloorView.TContainerType.FloorContainerAvatar.ordinal());
		
		avatarLayer.attachChild(mShoperView);
		avatarLayer.sortChildren(false);
    	mShoperView.setPosition(ContentScale.instance().x(avatarLayerPositionPoint.x + sShopperStartingX),
		ContentScale.instance().yh(avatarLayerPositionPoint.y + sShopperStartingY, mShoperView.getAvatarHeight()));

		mShoperView.setDirection(false);
		mShoperView.setAnimation(CharacterView.AnimationType.walk);

		// One listener per floor, used by the position, X-only and coin modifiers; it only
		// forwards to onShopperStateChanged.
		if (mShopperModifierListener == null)
		{
			mShopperModifierListener = 
				new IEntityModifier.IEntityModifierListener() {
		            @Override
		            public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
		            }
		            @Override
		            public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
		        		onShopperStateChanged();
		            }
			};
		}
		mShopperState = ShopperState.WalkingToOrigin;
		// The position modifier keeps the listener given at creation; later shoppers only reset
		// its path, and onWalkingRightDone reuses it for leaving.
		if (mShopperPositionModifier == null)
		{
			mShopperPositionModifier = new MoveModifier(1.0f, mShoperView.getX(), 
					ContentScale.instance().x(mShopperMovement.xMax), mShoperView.getY(), 
		    		ContentScale.instance().yh(avatarLayerPositionPoint.y + mShopperMovement.y, 
		    				mShoperView.getAvatarHeight()), mShopperModifierListener);
		    
		}
		else
		{
			mShopperPositionModifier.reset(1.0f, mShoperView.getX(), 
					ContentScale.instance().x(mShopperMovement.xMax), mShoperView.getY(), 
		    		ContentScale.instance().yh(
		    				avatarLayerPositionPoint.y + mShopperMovement.y, 
		    				mShoperView.getAvatarHeight()));
		}
		mShoperView.registerEntityModifier(mShopperPositionModifier);
			
    }
    
    /**
     * Each finished shopper modifier lands here. The current state picks the handler, which sets
     * the next state before starting the next modifier: WalkingToOrigin → WalkingLeft →
     * RandomWalking (0–2 times) → Paying → WalkingRight → Leaving.
     */
    public void onShopperStateChanged()
    {
		switch(mShopperState) {
		case WalkingToOrigin:
			onShopperWalkToOriginDone();
			break;
		case WalkingLeft:
		case RandomWalking:
			onWalkingLeftDone();
			break;
		case Paying:
			onPayingDone();
			break;
		case WalkingRight:
			onWalkingRightDone(); 
			break;
		case Leaving:
			
			onLeavingDone();
			break;
		default:
			break;
		}
    }
}
