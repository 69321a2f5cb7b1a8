/*
 * Builds a menu panel that shows one row per goods slot on a floor, and each row's icon, labels,
 * timer, progress bar and action button depend on the slot's current state. The constructor loads
 * shared textures, builds MAX_GOODS_PER_FLOOR rows, and registers a one-second repeating timer
 * that asks every row to refresh from its model. Button clicks come back through the ImageButton
 * and PayCashButton delegate interfaces with controlID set to the row index. They are then mapped
 * through that row's cached state to a call on IBusinessGoodsViewDelegate. The timer is
 * unregistered by stopUpdate or onDetached and registered again by refreshView, so those calls
 * bracket the periods when the panel is live.
 */
package com.meldelix.dreamheights.view.menu;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.audio.TowerAudioLibrary;
import com.meldelix.dreamheights.controller.FtueController;
import com.meldelix.dreamheights.controller.LocalizationManager;
import com.meldelix.dreamheights.model.DreamheightsStatsManager;
import com.meldelix.dreamheights.model.GoodsModel;
import com.meldelix.dreamheights.view.AlignedText;
import com.meldelix.dreamheights.view.ContentScale;
import com.meldelix.dreamheights.view.ResourceLocator;
import com.meldelix.dreamheights.view.TouchEventDispatcher;
import com.meldelix.dreamheights.view.TowerSprite;
import com.meldelix.dreamheights.view.TowerView;
import com.meldelix.dreamheights.view.widget.ImageButton;
import com.meldelix.dreamheights.view.widget.PayCashButton;
import com.meldelix.dreamheights.view.widget.ProgressBar;

import java.util.List;

import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;
import org.andengine.entity.sprite.Sprite;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.font.IFont;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.color.Color;

/**
 * Acts as the click delegate for every row button, so one callback method serves all rows and
 * tells them apart by controlID.
 */
public class BusinessGoodsView extends MenuContentView implements
		PayCashButton.IPayCashButtonDelegate,
		ImageButton.IImageButtonDelegate {

	/**
	 * Subtracted from label y positions, in unscaled units, so that text placed at a row offset
	 * rises by one line height.
	 */
	private static final int FONT_HEIGHT = 15;

	private static final String priceTagImage = "big-price-tag.png";
	private static final String hurryEnableButtonImage = "button_green_middle.png";
	private static final String restockEnableButtonImage = "button_yellow_middle.png";
	private static final String restockDisableButtonImage = "button_gray_middle.png";
	private static final String restockEnableIconImage = "trucke_enable.png";
	private static final String restockDisableIconImage = "trucke_disable.png";
	private static final String progressBarIndicatorImage = "progressbar.png";
	private static final String progressBarBackgroundImage = "progressbar-bg.png";
	private static final String footerLineImage = "bottom-line.png";
	private static final String cashImage = "cash-hd.png";
	private static final String lockedGoodsImage = "ghost-good.png";
	private static final String heartImage = "small-heart.png";
	/**
	 * Read once when the class loads; all layout below is written in unscaled units and multiplied
	 * by this factor.
	 */
	private static final float SCALE_FACTOR = ContentScale.instance().getScaleFactor();
	
	/**
	 * Receives row actions, with controlID always equal to the row index. onGoodsUnlock returns
	 * the row's new model, or null when nothing was unlocked. onGoodsUnlockCost supplies the price
	 * shown on locked rows.
	 */
	public static interface IBusinessGoodsViewDelegate {
		public void onGoodsRestock(int controlID);
		public void onGoodsRestockDone(int controlID, int cashCost);
		public void onGoodsSelling(int controlID);
		public void onGoodsSellingDone(int controlID, int cashCost);
		public GoodsModel onGoodsUnlock(int controlID);
		public int onGoodsUnlockCost();
	};
	
	private IFont mFont;
	
	private TextureRegion mPriceTagRegion;
	private TextureRegion mHurryEnableButtonRegion;
	private TextureRegion mRestockEnableButtonRegion;
	private TextureRegion mRestockDisableButtonRegion;
	private TextureRegion mRestockEnableIconRegion;
	private TextureRegion mRestockDisableIconRegion;
	private TextureRegion mProgressBarIndicatorRegion;
	private TextureRegion mProgressBarBackgroundRegion;
	private TextureRegion mFooterLineImageRegion;
	private TextureRegion mCashRegion;
	private TextureRegion mLockedGoodsRegion;
	private TextureRegion mHeartRegion;

	//	resources 
	private TextureRegion[] mGoodsRegions;
	
	// data model
	private List<GoodsModel> mGoods;
	
	//	views
	private GoodsStatusView[] mItemStatusViews;

	// other
	private TimerHandler mUpdateHandler;
	
	/**
	 * Replaced by refreshView, so callbacks always go to the most recently supplied delegate.
	 */
	private IBusinessGoodsViewDelegate mDelegate;
	
	/**
	 * Both goodsRegions and goodsModels are indexed by row number up to MAX_GOODS_PER_FLOOR, so
	 * each must hold at least that many entries or construction throws.
	 */
	public BusinessGoodsView(float pX, float pY, float pWidth, float pHeight, TextureRegion[] goodsRegions,
							 List<GoodsModel> goodsModels, IBusinessGoodsViewDelegate delegate) {
		super(pX, pY, pWidth, pHeight);
		
		mGoodsRegions = goodsRegions;
		mGoods = goodsModels;
		
		mDelegate = delegate;
		
		// Runs before any row is built, because rows read the font and texture regions loaded
		// here.
		loadResources();

		// Allocated before the loop because showGoodsItem stores each new row into this array by
		// index.
		mItemStatusViews = new GoodsStatusView[GoodsModel.MAX_GOODS_PER_FLOOR];

		for (int i = 0; i < GoodsModel.MAX_GOODS_PER_FLOOR; ++i) {
			// Rows are spaced 86 unscaled units apart: row 0 has y 86, row 1 has 172, row 2 has
			// 258, and y marks the bottom edge that widgets are placed above.
			showGoodsItem(i, (i + 1) * 86, mGoodsRegions[i], mGoods.get(i));
		}
		
		// refreshes the goods status once per second
		ITimerCallback callback = new ITimerCallback() {
			
			// Lets each row either rebuild its widgets, when the model's state changed, or just
			// advance its timer and progress bar.
			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				for (int i = 0; i < GoodsModel.MAX_GOODS_PER_FLOOR; ++i) {
					mItemStatusViews[i].updateGoodsStatus(mGoods.get(i));
				}
			}
		};
		// The second argument makes the handler repeat every 1.0 seconds instead of firing once.
		mUpdateHandler = new TimerHandler(1.0f, true, callback);
		
		TowerView.instance().getEngine().registerUpdateHandler(mUpdateHandler);
	}

	/**
	 * Stops the per-second refresh. refreshView registers the same handler again to resume it.
	 */
	public void stopUpdate() {
		if (mUpdateHandler != null) {
			TowerView.instance().getEngine().unregisterUpdateHandler(mUpdateHandler);
		}
	}
	
	//	Touch
	@Override
	public boolean onTouch(TouchEvent pTouchEvent) {
		// Offers the event to each row's current button in row order and stops at the first one
		// that consumes it.
		boolean bHandled = false;
		
		for (int i = 0; i < GoodsModel.MAX_GOODS_PER_FLOOR; ++i) {
			// Rows with no button container, such as the no-employee state, fail this instanceof
			// test because the field is null, so they are skipped.
			if (mItemStatusViews[i].buttonContainer instanceof TouchEventDispatcher.ITouchEventListener) {
				TouchEventDispatcher.ITouchEventListener buttonContainer = (TouchEventDispatcher.ITouchEventListener)mItemStatusViews[i].buttonContainer;
				bHandled = buttonContainer.onTouch(pTouchEvent);
				if (bHandled) {
					return bHandled;
				}
			}
		}
		
		return bHandled;
	}

	// **********  View Life Cycle  **********

	@Override
	public void onDetached() {
		// Unregistered before the superclass detach so the timer stops refreshing rows once the
		// panel leaves the scene.
		TowerView.instance().getEngine().unregisterUpdateHandler(mUpdateHandler);
		
		super.onDetached();
	}
	
	// **********  PayCashButton.IPayCashButtonDelegate  **********
	@Override
	public void onPayCashButtonClicked(int controlID) {
		// goodsState holds a GoodsState ordinal, so values()[stateTemp] turns it back into the
		// enum constant for the switch.
		int stateTemp = mItemStatusViews[controlID].goodsState;
		
		switch (GoodsModel.GoodsState.values()[stateTemp])
		{
		case GoodStateIsStocking:
			// Passes the hurry cost that the timer keeps up to date for this row, so the delegate
			// gets the latest price rather than the one shown when the button was built.
			mDelegate.onGoodsRestockDone(controlID, mItemStatusViews[controlID].hurryCashNum);
		
			break;
			
		case GoodStateIsSelling:
			mDelegate.onGoodsSellingDone(controlID, mItemStatusViews[controlID].hurryCashNum);
			
			break;
			
		// Pay buttons only exist in the stocking and selling states, and other states ignore the
		// click.
		default:
			break;
		}
	}

	
	// **********  ImageButton.IImageButtonDelegate  **********
	
	@Override
	public void onButtonClicked(int controlID) {
    	// The click sound plays before the state check, so it is heard even when the row's state
    	// ignores the click.
    	TowerAudioLibrary.instance().playSound(TowerAudioLibrary.SOUND_MENU_CLICK);
    	
		int stateTemp = mItemStatusViews[controlID].goodsState;
		
		switch (GoodsModel.GoodsState.values()[stateTemp])
		{
		case GoodStateToStock:
			mDelegate.onGoodsRestock(controlID);
			
			break;
			
		case GoodStateLock:
			// A non-null result means the slot was unlocked. The row then rebuilds its status
			// widgets, and afterwards its icon, because showGoodsIcon needs the new model's state
			// to choose the unlocked artwork.
			GoodsModel goodsModel = mDelegate.onGoodsUnlock(controlID);
			if (goodsModel != null) {
				mItemStatusViews[controlID].updateGoodsStatus(goodsModel);
				
				mItemStatusViews[controlID].showGoodsIcon(goodsModel);
			}
			
			break;
		
		default:
			break;
		}
	}

	// **********  New Methods  **********
	
	public void refreshView(IBusinessGoodsViewDelegate delegate) {
		// Refreshes every row at once instead of waiting up to a second for the timer, then
		// restarts the timer that stopUpdate or onDetached removed.
		mDelegate = delegate;
		
		for (int i = 0; i < GoodsModel.MAX_GOODS_PER_FLOOR; ++i) {			
			mItemStatusViews[i].updateGoodsStatus(mGoods.get(i));
		}
		
		TowerView.instance().getEngine().registerUpdateHandler(mUpdateHandler);
	}
	
	// **********  Internal Methods  **********
	
	private void loadResources() {
		// Fonts
		mFont = ResourceLocator.instance().getFont("Bryant-Bold");

		// Every region comes from the activity's sprite sheet manager by image file name, so
		// renaming an image constant changes which sprite the rows draw.
		mPriceTagRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion(priceTagImage);
		mHurryEnableButtonRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion(hurryEnableButtonImage);
		mRestockEnableButtonRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion(restockEnableButtonImage);
		mRestockDisableButtonRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion(restockDisableButtonImage);
		mRestockEnableIconRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion(restockEnableIconImage);
		mRestockDisableIconRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion(restockDisableIconImage);
		mProgressBarIndicatorRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion(progressBarIndicatorImage);
		mProgressBarBackgroundRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion(progressBarBackgroundImage);
		mFooterLineImageRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion(footerLineImage);
		mCashRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion(cashImage);
		mLockedGoodsRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion(lockedGoodsImage);
		mHeartRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion(heartImage);
	}

	private void showGoodsItem(int index, float y, TextureRegion goodsRegion, GoodsModel goodsModel) {
		// The icon is drawn before the status because showGoodsIcon records the row's state, which
		// the status widgets are built from.
		mItemStatusViews[index] = new GoodsStatusView(index, y, goodsRegion);
		mItemStatusViews[index].showGoodsIcon(goodsModel);
		mItemStatusViews[index].showGoodsStatus(goodsModel);
		
		// Placed so its bottom sits on the row's scaled y, and it separates this row from the next
		// one.
		final Sprite footerLine = new TowerSprite(0, y * SCALE_FACTOR - mFooterLineImageRegion.getHeight(),
										mFooterLineImageRegion);
		this.attachChild(footerLine);
	}

	/**
	 * stockTime is in minutes, so a value of 5 shows "00:05:00" as the full duration before
	 * stocking starts.
	 */
	private void showStateToStock(int index, float y, GoodsModel goodsModel) {
		int timeToSpend = goodsModel.getGoodsData().stockTime;
		
		String timeneed = LocalizationManager.getInstance().translate("Menu", "timeneed");
		// Color components are hex bytes divided by 255 to give the 0 to 1 range the Color
		// constructor takes.
		createStateLabel(index, y, timeneed, new Color(0xF4 / 255.0f, 0x9C/ 255.0f, 0x43 / 255.0f));
		
		String formattedTime = formatTime(timeToSpend*60);
		createTimeLabel(index, y, formattedTime, new Color(0xF4 / 255.0f, 0x9C/ 255.0f, 0x43 / 255.0f));
		
		// The enabled restock button is an ImageButton, so clicks reach onButtonClicked, which
		// calls onGoodsRestock for this state.
		createStockButtion(index, y, mRestockEnableButtonRegion, mRestockEnableIconRegion, true);
	}

	/**
	 * A stocked slot shows its state label plus the greyed restock button, and cannot be restocked
	 * again from here.
	 */
	private void showStateStocked(int index, float y, GoodsModel goodsModel) {
		String stocked = LocalizationManager.getInstance().translate("Menu", "stocked");
		createStateLabel(index, y, stocked, new Color(0x30 / 255.0f, 0x91 / 255.0f, 0x61 / 255.0f));
		
		showStateToStockBlocked(index, y, goodsModel);
	}

	private void showStateIsStocking(int index, float y, GoodsModel goodsModel) {
		String stocking = LocalizationManager.getInstance().translate("Menu", "stocking");
		createStateLabel(index, y, stocking,new Color(0x30 / 255.0f, 0x91 / 255.0f, 0x61 / 255.0f));
		
		// Remaining time is the full duration in seconds minus elapsed seconds, and formatTime
		// clamps a negative result to "00:00:00".
		int timeToSpend = goodsModel.getGoodsData().stockTime*60;
		int timeSpent = (int)goodsModel.getElapsedTimeInSeconds();
		String formattedRemainingTime = formatTime(timeToSpend - timeSpent);
		createTimeLabel(index, y, formattedRemainingTime, new Color(0x30 / 255.0f, 0x91 / 255.0f, 0x10 / 255.0f));

		
		// The cast binds to the elapsed seconds before the integer math. For example, 90.7 s
		// elapsed with stockTime 3 gives 90*100/60/3, which is 50 percent. This relies on
		// stockTime being positive, because integer division by zero throws ArithmeticException.
		createProgressBar(index, y, (int)goodsModel.getElapsedTimeInSeconds()*100/60/goodsModel.getGoodsData().stockTime);
		
		// Stored on the row so onPayCashButtonClicked and ztrackLackOfCash can report the cost
		// without recomputing it.
		mItemStatusViews[index].hurryCashNum = goodsModel.getRestockCashNum();
		String stockNow = LocalizationManager.getInstance().translate("Menu", "StockNow");
		
		createHurryUpButton(index, y, mItemStatusViews[index].hurryCashNum,
				stockNow, mHurryEnableButtonRegion, mCashRegion);
	}
	
	private void showStateIsSelling(int index, float y, GoodsModel goodsModel) {
		String selling = LocalizationManager.getInstance().translate("Menu", "selling");
		createStateLabel(index, y, selling, new Color(0x30 / 255.0f, 0x91 / 255.0f, 0x61 / 255.0f));
		
		int timeToSpend = goodsModel.getGoodsData().sellTime*60;
		int timeSpent = (int)goodsModel.getElapsedTimeInSeconds();
		String formattedRemainingTime = formatTime(timeToSpend - timeSpent);
		createTimeLabel(index, y, formattedRemainingTime, new Color(0x30 / 255.0f, 0x91 / 255.0f, 0x10 / 255.0f));

		// Same percentage formula as stocking, but divided by sellTime, which must also be
		// positive.
		createProgressBar(index, y, (int)goodsModel.getElapsedTimeInSeconds()*100/60/goodsModel.getGoodsData().sellTime);
		
		// For selling, the hurry cost comes from getSellCashNum instead of the restock cost.
		mItemStatusViews[index].hurryCashNum = goodsModel.getSellCashNum();
		String sellNow = LocalizationManager.getInstance().translate("Menu", "SellNow");

		createHurryUpButton(index, y, mItemStatusViews[index].hurryCashNum,
				sellNow, mHurryEnableButtonRegion, mCashRegion);
	}
	
	/**
	 * Builds a disabled restock button with the grey button and disabled truck icon, and no state
	 * label.
	 */
	private void showStateToStockBlocked(int index, float y, GoodsModel model) {
		createStockButtion(index, y, mRestockDisableButtonRegion, mRestockDisableIconRegion, false);
	}

	private void showStateNoEmployee(int index, float y, GoodsModel model) {
		// The translation receives the 1-based row number as "num", so row index 0 is shown as 1.
		String needMoreWorkers = LocalizationManager.getInstance().translate("Menu", "NeedMoreWorkers", "num", index + 1);

		// Centered inside a 100-unit-wide box, and kept in hintLabel so resetStatus can detach it
		// when the state changes.
		mItemStatusViews[index].hintLabel = new AlignedText(220 * SCALE_FACTOR, (y - 35 - FONT_HEIGHT) * SCALE_FACTOR,
									mFont, needMoreWorkers, HorizontalAlign.CENTER, 100 * SCALE_FACTOR);
		mItemStatusViews[index].hintLabel.setColor(new Color(0.6f, 0.6f, 0.6f));
		this.attachChild(mItemStatusViews[index].hintLabel);
	}

	private void showStateLocked(int index, float y, GoodsModel model) {
		// The unlock price is fetched from the delegate each time a locked row is drawn. For
		// example, a price of 5 renders as " x 5 " followed by the translated unlock text.
		mItemStatusViews[index].hurryCashNum = mDelegate.onGoodsUnlockCost();
		String spaceCash = String.format(" x %d %s", mItemStatusViews[index].hurryCashNum, LocalizationManager.getInstance().translate("Menu", "unlock"));

		final TextureRegion btnRegion = mRestockEnableButtonRegion;
		final TextureRegion iconRegion = mHeartRegion;

		// Uses ImageButton rather than PayCashButton, so the unlock click goes through
		// onButtonClicked, where the GoodStateLock case calls onGoodsUnlock.
		final ImageButton payCashButton = new ImageButton(spaceCash, btnRegion, iconRegion, mFont, index, this, true);
		// Every row button is centered on the same spot: x 219 and y 32 units above the row
		// bottom, both scaled, with half the button's size subtracted.
		final float btnOffsetX = 219 * SCALE_FACTOR - btnRegion.getWidth() / 2f;
		final float btnOffsetY = (y - 32) * SCALE_FACTOR - btnRegion.getHeight() / 2f;
		payCashButton.setPosition(btnOffsetX, btnOffsetY);
		this.attachChild(payCashButton);
		
		mItemStatusViews[index].buttonContainer = payCashButton;
	}
	
	private void createStateLabel(int index, float y, String text, Color color){
		mItemStatusViews[index].stateLabel = new AlignedText(130 * SCALE_FACTOR, (y - 62 - FONT_HEIGHT)* SCALE_FACTOR, 
				mFont, text, HorizontalAlign.LEFT);
		// Labels wider than 90 scaled units are shrunk to fit, with the scale pinned to the left
		// edge. For example, a width of 120 at scale factor 1 gives a scale of 0.75.
		if( mItemStatusViews[index].stateLabel.getWidth() > 90.0f*SCALE_FACTOR) {
			mItemStatusViews[index].stateLabel.setScaleCenterX(0.0f);
			mItemStatusViews[index].stateLabel.setScale(90.0f*SCALE_FACTOR/mItemStatusViews[index].stateLabel.getWidth());
		}
		mItemStatusViews[index].stateLabel.setColor(color);
		this.attachChild(mItemStatusViews[index].stateLabel);
	}
	
	private void createTimeLabel(int index, float y, String text, Color color) { 
		// Right-aligned at x 290, so the time string ends at the row's right side whatever its
		// length.
		mItemStatusViews[index].timeLabel = new AlignedText(290 * SCALE_FACTOR, (y - 62 - FONT_HEIGHT) * SCALE_FACTOR,
										  mFont, text, HorizontalAlign.RIGHT); 
		mItemStatusViews[index].timeLabel.setColor(color); 
		this.attachChild(mItemStatusViews[index].timeLabel);
	}
	
	private void createProgressBar(int index, float y, float percentage) {
		// The bar's top is set so its background ends 56 units above the row bottom.
		mItemStatusViews[index].progressBar = new ProgressBar(160 * SCALE_FACTOR, (y - 56) * SCALE_FACTOR - mProgressBarBackgroundRegion.getHeight());
		mItemStatusViews[index].progressBar.setBackground(new TowerSprite(0, 0, mProgressBarBackgroundRegion));
		mItemStatusViews[index].progressBar.setIndicator(new TowerSprite(0, 0, mProgressBarIndicatorRegion));
		// The timer later updates this same bar in place through progressBar.setPercentage while
		// the row stays in the same state.
		mItemStatusViews[index].progressBar.setPercentage(percentage);
		this.attachChild(mItemStatusViews[index].progressBar);
	}
	
	private void createStockButtion(int index, float y, TextureRegion btnRegion,
			TextureRegion iconRegion, boolean isEnabled) {
		String buttonString = LocalizationManager.getInstance().translate("Menu", "restock");

		// isEnabled decides whether the button reacts. The disabled form is used for the stocked
		// and blocked states.
		final ImageButton button = new ImageButton(buttonString, btnRegion, iconRegion, mFont, index, this, isEnabled);

		final float btnOffsetX = 219 * SCALE_FACTOR - btnRegion.getWidth() / 2f;
		final float btnOffsetY = (y - 32) * SCALE_FACTOR - btnRegion.getHeight() / 2f;
		button.setPosition(btnOffsetX, btnOffsetY);
		this.attachChild(button);

		// Keeping the button here makes it the row's touch target in onTouch and lets resetStatus
		// detach it.
		mItemStatusViews[index].buttonContainer = button;
	}
	
	private void createHurryUpButton(int index, float y, int num, String buttonString, TextureRegion btnRegion, TextureRegion iconRegion) {
		mItemStatusViews[index].hurryCashNum = num;
		String spaceCash = String.format(" x %d %s", num, buttonString);

		// PayCashButton receives the cost as well as the label, and its clicks reach
		// onPayCashButtonClicked and ztrackLackOfCash with this row's index.
		final PayCashButton payCashButton = new PayCashButton(spaceCash, btnRegion, iconRegion, mFont, index, this, num, false);
		final float btnOffsetX = 219 * SCALE_FACTOR - btnRegion.getWidth() / 2f;
		final float btnOffsetY = (y - 32) * SCALE_FACTOR - btnRegion.getHeight() / 2f;
		payCashButton.setPosition(btnOffsetX, btnOffsetY);

		this.attachChild(payCashButton);

		mItemStatusViews[index].buttonContainer = payCashButton;
	}	
	
	// formats seconds as hh:mm:ss, negative values shown as zero
	private String formatTime(int timeInSeconds) {
		// Clamping first keeps overdue timers from printing negative parts. For example, 3725
		// gives 1 hour, (3725-3600)/60 = 2 minutes and 5 seconds, which is "01:02:05".
		timeInSeconds = Math.max(0, timeInSeconds);
		int hours = timeInSeconds / 3600;
		int minutes = (timeInSeconds - hours * 3600) / 60;
		int seconds = timeInSeconds - hours * 3600 - minutes * 60;
		return String.format("%02d:%02d:%02d", hours, minutes, seconds);
	}

	/**
	 * Holds one row's widgets and cached state. It is not an entity itself: every widget is
	 * attached to the outer view, so detaching must go through the references stored here.
	 */
	private class GoodsStatusView {
		//	resources
		TextureRegion goodsRegion;

		Sprite sprite;

		/**
		 * Whichever button was last built for the row. onTouch routes events to it and resetStatus
		 * removes it.
		 */
		Entity buttonContainer;

		AlignedText nameLabel;
		AlignedText stateLabel;
		AlignedText timeLabel;

		ProgressBar progressBar;
		/**
		 * Set to 0 by resetStatus and refreshed each tick while stocking or selling.
		 */
		int hurryCashNum;
		AlignedText hintLabel;

		//	user data
		int goodsState;
		/**
		 * Matches the row's position in mItemStatusViews and is sent back as controlID by the
		 * row's buttons.
		 */
		int index;
		/**
		 * The row's bottom edge in unscaled units, reused for every widget this row builds.
		 */
		float y;

		// ************  Constructors  ************

		public GoodsStatusView(int i, float pos, TextureRegion goods) {
			index = i;
			y = pos;
			goodsRegion = goods;
		}

		// ************  Helper Methods  ************

		public void resetStatus() {
			// Removes only the state-dependent widgets. The name label, icon sprite and price
			// widgets stay attached across state changes.
			hurryCashNum = 0;
			safeDetach(stateLabel);
			safeDetach(timeLabel);
			safeDetach(hintLabel);
			safeDetach(progressBar);
			safeDetach(buttonContainer);
		}

		public void showGoodsIcon(GoodsModel goodsModel) {
			// Records the state as an ordinal so the outer view's click handlers can switch on it
			// later.
			goodsState = goodsModel.s;

			if (goodsState == GoodsModel.GoodsState.GoodStateLock.ordinal()) {
				showLockedGoodsIcon(goodsModel);
			}
			else {
				showUnlockedGoodsIcon(goodsModel);
			}
		}

		public void showGoodsStatus(GoodsModel goodsModel) {
			// Overwrites the cached state, which is what updateGoodsStatus compares against on the
			// next tick.
			goodsState = goodsModel.s;

			switch (GoodsModel.GoodsState.values()[goodsState])
			{
			case GoodStateToStock:
				showStateToStock(index, y, goodsModel);
				break;

			case GoodStateIsStocking:
				showStateIsStocking(index, y, goodsModel);
				break;

			case GoodStateStocked:
				showStateStocked(index, y, goodsModel);
				break;

			case GoodStateIsSelling:
				showStateIsSelling(index, y, goodsModel);
				break;

			case GoodStateToStockBlocked:
				showStateToStockBlocked(index, y, goodsModel);
				break;

			case GoodStateNoEmployee:
				showStateNoEmployee(index, y, goodsModel);
				break;

			case GoodStateLock:
				showStateLocked(index, y, goodsModel);
				break;

			default:
				break;
			}
		}

		public void updateGoodsStatus(GoodsModel goodsModel) {
			// A state change rebuilds the row's widgets, while an unchanged state only updates
			// text and progress. This way the per-second refresh does not create new entities
			// every tick.
			if (goodsState != goodsModel.s) {
				resetStatus();
				showGoodsStatus(goodsModel);
				
				// When a slot has just become stocked while either named tutorial step is pending,
				// restock completion is reported to the delegate with a cost of 0.
				if (goodsModel.s == GoodsModel.GoodsState.GoodStateStocked.ordinal()) {
					if (FtueController.instance().hasPendingFtue("FtueShowStockInstant")
							|| FtueController.instance().hasPendingFtue("FtueShowConfirmStockInstant")) {
						mDelegate.onGoodsRestockDone(index, 0);
					}
				}
			} else {
				// Only stocking and selling have moving timers. In these states timeLabel and
				// progressBar exist, because showStateIsStocking and showStateIsSelling built them
				// for the same state.
				switch (GoodsModel.GoodsState.values()[goodsState])
				{
				case GoodStateIsStocking:
					int timeToSpend = goodsModel.getGoodsData().stockTime*60;
					int timeSpent = (int)goodsModel.getElapsedTimeInSeconds();
					String formattedRemainingTime = formatTime(timeToSpend - timeSpent);
					timeLabel.setText(formattedRemainingTime);

					progressBar.setPercentage((int)goodsModel.getElapsedTimeInSeconds()*100/60/goodsModel.getGoodsData().stockTime);

					// Keeps the stored cost current, so a later pay click charges the amount
					// computed this tick.
					hurryCashNum = goodsModel.getRestockCashNum();

					break;

				case GoodStateIsSelling:
					timeToSpend = goodsModel.getGoodsData().sellTime*60;
					timeSpent = (int)goodsModel.getElapsedTimeInSeconds();
					formattedRemainingTime = formatTime(timeToSpend - timeSpent);
					timeLabel.setText(formattedRemainingTime);
					progressBar.setPercentage((int)goodsModel.getElapsedTimeInSeconds()*100/60/goodsModel.getGoodsData().sellTime);

					hurryCashNum = goodsModel.getSellCashNum();

					break;

				default:
					break;
				}
			}
		}

		private void showLockedGoodsIcon(GoodsModel goodsModel) {
			// Locked rows show the localized plural name of the "ghost-good" entry instead of a
			// real goods name, shrunk to 120 scaled units when too wide.
			nameLabel = new AlignedText(5 * SCALE_FACTOR, (y - 65 - FONT_HEIGHT) * SCALE_FACTOR,
					mFont, LocalizationManager.getInstance().getGoodsPluralNameById("ghost-good"), HorizontalAlign.LEFT);
			if( nameLabel.getWidth() > 120.0f*SCALE_FACTOR) {
				nameLabel.setScaleCenterX(0.0f);
				nameLabel.setScale(120.0f*SCALE_FACTOR/nameLabel.getWidth());
			}
			nameLabel.setColor(new Color(0x4F / 255.0f, 0x3A/ 255.0f, 0x10 / 255.0f));
			BusinessGoodsView.this.attachChild(nameLabel);

			// Removes the previous icon sprite before the locked artwork replaces it.
			safeDetach(sprite);

			sprite = new TowerSprite(5 * SCALE_FACTOR, (y - 12) * SCALE_FACTOR - mLockedGoodsRegion.getHeight(),
					mLockedGoodsRegion);
			BusinessGoodsView.this.attachChild(sprite);
		}

		/**
		 * Skips null references, so reset and redraw code can run before a widget has ever been
		 * created.
		 */
		private final void safeDetach(IEntity entity) {
			if (null != entity) {
				entity.detachSelf();
			}
		}

		private void showUnlockedGoodsIcon(GoodsModel goodsModel) {
			//	good name
			safeDetach(nameLabel);

			nameLabel = new AlignedText(5 * SCALE_FACTOR, (y - 65 - FONT_HEIGHT) * SCALE_FACTOR,
					mFont, goodsModel.getGoodsName(), HorizontalAlign.LEFT);
			if( nameLabel.getWidth() > 120.0f*SCALE_FACTOR) {
				nameLabel.setScaleCenterX(0.0f);
				nameLabel.setScale(120.0f*SCALE_FACTOR/nameLabel.getWidth());
			}
			nameLabel.setColor(new Color(0x4F / 255.0f, 0x3A/ 255.0f, 0x10 / 255.0f));
			BusinessGoodsView.this.attachChild(nameLabel);

			//	goods image
			safeDetach(sprite);

			// Uses the row's own goods texture passed in at construction, aligned to the same
			// bottom line as the locked artwork.
			sprite = new TowerSprite(5 * SCALE_FACTOR, (y - 12) * SCALE_FACTOR - goodsRegion.getHeight(),
					goodsRegion);
			BusinessGoodsView.this.attachChild(sprite);

			//	goods price tag
			Sprite priceSprite = new TowerSprite(55 * SCALE_FACTOR, (y - 12) * SCALE_FACTOR - mPriceTagRegion.getHeight(),
					mPriceTagRegion);
			BusinessGoodsView.this.attachChild(priceSprite);

			//	price label
			String priceLabel = LocalizationManager.getInstance().translate("Menu", "SellLabel");

			// The caption is limited to 46 scaled units so it fits on the price tag sprite placed
			// at x 55.
			AlignedText priceLabelText = new AlignedText(77 * SCALE_FACTOR, (y - 33 - FONT_HEIGHT) * SCALE_FACTOR,
					mFont, priceLabel, HorizontalAlign.LEFT);
			if( priceLabelText.getWidth() > 46.0f*SCALE_FACTOR) {
				priceLabelText.setScaleCenterX(0.0f);
				priceLabelText.setScale(46.0f*SCALE_FACTOR/priceLabelText.getWidth());
			}
			priceLabelText.setColor(new Color(0x30 / 255.0f, 0x91 / 255.0f, 0x61 / 255.0f));
			BusinessGoodsView.this.attachChild(priceLabelText);

			//	price
			AlignedText priceText = new AlignedText(85 * SCALE_FACTOR, (y - 18 - FONT_HEIGHT) * SCALE_FACTOR,
					mFont, String.valueOf(goodsModel.getGoodsData().coins), HorizontalAlign.LEFT);
			priceText.setColor(new Color(0x2E / 255.0f, 0x4E / 255.0f, 0x61 / 255.0f));
			BusinessGoodsView.this.attachChild(priceText);
		}
	}
	
	@Override
	public void ztrackLackOfCash(int controlID, int cashCost)
	{
		// Chooses the stats event by the row's cached state, so the recorded hurry action matches
		// the button the player pressed.
		int stateTemp = mItemStatusViews[controlID].goodsState;
		
		switch (GoodsModel.GoodsState.values()[stateTemp])
		{
		case GoodStateIsStocking:
			// Records one lack-of-cash event for hurrying a restock, with the cost as text and the
			// remaining fields empty apart from the count "1".
			DreamheightsStatsManager.getInstance().t_count("game_actions", "lack_of_cash", "hurry_stock", String.valueOf(cashCost), "", "", "1");
			break;
			
		case GoodStateIsSelling:
			DreamheightsStatsManager.getInstance().t_count("game_actions", "lack_of_cash", "hurry_sell", String.valueOf(cashCost), "", "", "1");
			break;
			
		// Other states have no cash button, so nothing is recorded.
		default:
			break;
		}
	}
}
