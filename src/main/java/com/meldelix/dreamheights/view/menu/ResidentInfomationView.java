/*
 * Builds the panel that shows one resident's details from a ResidentInfo: name and happiness
 * heart, home, work and favourite-store lines, five skill rows with a number and a row of dots, an
 * Evict/Fire button and a divider line. The constructor calls loadResources first to fill the
 * texture regions, then lays out every child in base units multiplied by SCALE_FACTOR. While the
 * workplace is upgrading a skill, that row shows 5, a container with a countdown label is
 * attached, and a repeating one-second TimerHandler registered on the engine drives
 * onSkillUpgradingTimePassed. When the countdown ends, that method restores the stored skill
 * value, rebuilds the row's dots and unregisters the timer. Button clicks forward the resident id
 * to the observer, and stopUpdate lets an owner unregister the timer early.
 */
package com.meldelix.dreamheights.view.menu;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.controller.GetTimeStringHelper;
import com.meldelix.dreamheights.controller.LocalizationManager;
import com.meldelix.dreamheights.model.ResidentModel;
import com.meldelix.dreamheights.view.AlignedText;
import com.meldelix.dreamheights.view.ContentScale;
import com.meldelix.dreamheights.view.ResourceLocator;
import com.meldelix.dreamheights.view.TowerSprite;
import com.meldelix.dreamheights.view.TowerView;
import com.meldelix.dreamheights.view.widget.ImageButton;

import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.sprite.batch.SpriteBatch;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.font.IFont;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.color.Color;

public class ResidentInfomationView extends MenuContentView implements ImageButton.IImageButtonDelegate
{
	/**
	 * Plain data carrier filled by the caller; skills must hold at least five entries, because the
	 * constructor reads indices 0 to 4 as food, service, entertainment, retail and craft in that
	 * order.
	 */
	public static class ResidentInfo
	{
		public String zid;
		public String name;
		public String home;
		public String workPlace;
		public Color workPlaceColor;
		public String favoriteStore;
		public Color favoriateStoreColor;
		public boolean isHappy;
		public boolean isApartment;
		public boolean showBtn;
		public int[] skills;
		public boolean workPlaceSkillUpgrading;
		public int workPlaceSubType;
		/**
		 * Treated as seconds since the epoch: the constructor subtracts the current time in whole
		 * seconds from it.
		 */
		public double workPlaceSkillUpgradingEndTime;
	}
	
	/**
	 * Implemented by whoever owns the panel; it receives the resident id when the action button is
	 * clicked.
	 */
	public interface IResidentInfoViewObserver
	{
		public void onZitiInfoViewButtonClick(String zid);
	}
	
	/**
	 * Read once when the class loads and applied to every layout constant below; for example, with
	 * a factor of 2 the name label sits at (76, 14).
	 */
	private static final float SCALE_FACTOR = ContentScale.instance().getScaleFactor();
	private static final int CONTENT_WIDTH = 296;
	private static final int CONTENT_HEIGHT = 258;
	/**
	 * Passed to the ImageButton as its control id; onButtonClicked does not compare the id it
	 * receives against it.
	 */
	private static final int BUTTON_ID = 1;
	private static final int FONT_HEIGHT = 15;

	private static final String contentBackgroundImage = "majorinfobg.png";
	private static final String redHeartImage = "master.png";
	private static final String grayHeartImage = "mastergray.png";
	private static final String foodDotImage = "dot0.png";
	private static final String retailDotImage = "dot1.png";
	private static final String craftDotImage = "dot2.png";
	private static final String serviceDotImage = "dot3.png";
	private static final String entertainmentDotImage = "dot4.png";
	private static final String splitLineImage = "settingline.png";
	
	private TextureRegion mContentBackgroundRegion;
	private TextureRegion mRedHeartRegion;
	private TextureRegion mGrayHeartRegion;
	private TextureRegion mFoodDotRegion;
	private TextureRegion mRetailDotRegion;
	private TextureRegion mCraftDotRegion;
	private TextureRegion mServiceDotRegion;
	private TextureRegion mEntertainmentDotRegion;
	private TextureRegion mSplitLineRegion;
	
	private SpriteBatch mFoodSpriteBatch;
	private SpriteBatch mRetailSpriteBatch;
	private SpriteBatch mCraftSpriteBatch;
	private SpriteBatch mServiceSpriteBatch;
	private SpriteBatch mEntertainmentSpriteBatch;
	
	private ImageButton mImageButton;
	private Sprite mHappiness;
	
	private String mZid;
	private AlignedText mTimerTextLabel;
	/**
	 * Remaining upgrade time in seconds, decremented by one on each timer tick.
	 */
	private double mSkillUpgradingEndInterval;
	/**
	 * Ordinal into ResidentModel.SkillType that picks which row is upgrading, both at construction
	 * and when the countdown ends.
	 */
	private int mSkillUpgradingSubType;
	TimerHandler mTimerHandlerForSkillUpgrading;
	private AlignedText mOriginalSkillNumberText;
	/**
	 * The skill value that the upgrading row returns to when the countdown reaches zero.
	 */
	private int mOriginalSkillNumber;
	/**
	 * Sprite holding the countdown label, attached beside the upgrading row and detached when the
	 * countdown ends.
	 */
	private Sprite mUpgradingSpriteContainer;
	
	IResidentInfoViewObserver mObserver;
	
	/**
	 * info must be non-null with a skills array; the strings it carries go straight into labels.
	 */
	public ResidentInfomationView(float pX, float pY, float pWidth, float pHeight, ResidentInfo info)
	{
		super(pX, pY, pWidth, pHeight);
		
		// Must run before any layout below, because every sprite and the dot rows read the regions
		// it assigns.
		loadResources();
		
		IFont fontPrimary = ResourceLocator.instance().getFont("DreamHeights");
		IFont fontBryant = ResourceLocator.instance().getFont("Bryant-Bold");
		
		mZid = info.zid;
		
		AlignedText nameLabel = new AlignedText(38 * SCALE_FACTOR, 7 * SCALE_FACTOR, fontPrimary, info.name, HorizontalAlign.LEFT);
		nameLabel.setColor(ResourceLocator.BrownText);
		attachChild(nameLabel);
		
		TextureRegion region;
		if (info.isHappy)
		{
			region = mRedHeartRegion;
		}
		else
		{
			region = mGrayHeartRegion;
		}
		
		// Centres the heart on the point (28, 14) by subtracting half the region size from the
		// scaled position.
		mHappiness = new TowerSprite(28 * SCALE_FACTOR - region.getWidth() / 2, 14 * SCALE_FACTOR - region.getHeight() / 2, region);
		attachChild(mHappiness);

		// Positioned so the background's bottom edge sits at y = 95 units, whatever the region's
		// height.
		Sprite headerContainer = new TowerSprite(18 * SCALE_FACTOR, 95 * SCALE_FACTOR - mContentBackgroundRegion.getHeight(), mContentBackgroundRegion);
		attachChild(headerContainer);

		String translateText = LocalizationManager.getInstance().translate("Menu", "DetailHome");
		// Prefix labels are right-aligned ending at x = 120 and values are left-aligned from x =
		// 126, giving a 6-unit gap; the three header rows are 20 units apart (33, 53, 73).
		AlignedText homePrefixLabel = new AlignedText(120 * SCALE_FACTOR, 33 * SCALE_FACTOR, fontBryant, translateText, HorizontalAlign.RIGHT);
		homePrefixLabel.setColor(ResourceLocator.GrayText);
		attachChild(homePrefixLabel);
		
		AlignedText homeLabel = new AlignedText(126 * SCALE_FACTOR, 33 * SCALE_FACTOR, fontBryant, info.home, HorizontalAlign.LEFT);
		homeLabel.setColor(ResourceLocator.BrownText);
		attachChild(homeLabel);

		translateText = LocalizationManager.getInstance().translate("Menu", "DetailWorks");
		AlignedText workPrefixLabel = new AlignedText(120 * SCALE_FACTOR, 53 * SCALE_FACTOR, fontBryant, translateText, HorizontalAlign.RIGHT);
		workPrefixLabel.setColor(ResourceLocator.GrayText);
		attachChild(workPrefixLabel);
		
		AlignedText workLabel = new AlignedText(126 * SCALE_FACTOR, 53 * SCALE_FACTOR, fontBryant, info.workPlace, HorizontalAlign.LEFT);
		// A null work colour falls back to gray, whereas the dream-job label below keeps
		// AlignedText's default colour when its colour is null.
		if (info.workPlaceColor != null)
		{
			workLabel.setColor(info.workPlaceColor);
		}
		else
		{
			workLabel.setColor(ResourceLocator.GrayText);
		}
		attachChild(workLabel);
		
		translateText = LocalizationManager.getInstance().translate("Menu", "DetailDreamJob") + ":";
		AlignedText dreamjobPrefixLabel = new AlignedText(120 * SCALE_FACTOR, 73 * SCALE_FACTOR, fontBryant, translateText, HorizontalAlign.RIGHT);
		dreamjobPrefixLabel.setColor(ResourceLocator.GrayText);
		attachChild(dreamjobPrefixLabel);
		
		AlignedText dreamjobLabel = new AlignedText(126 * SCALE_FACTOR, 73 * SCALE_FACTOR, fontBryant, info.favoriteStore, HorizontalAlign.LEFT);
		if (info.favoriateStoreColor != null)
		{
			dreamjobLabel.setColor(info.favoriateStoreColor);
		}
		attachChild(dreamjobLabel);
		
		// The widest prefix sets one horizontal scale for all three, capped at 90 units; for
		// example, a widest prefix of 120 at factor 1 gives 0.75. The scale centre is each label's
		// own width, so the right edge stays at x = 120.
		float perfixLineWidth = Math.max(Math.max(homePrefixLabel.getWidth(), workPrefixLabel.getWidth()), dreamjobPrefixLabel.getWidth());
		float perfixFontScale = Math.min(1, 90 * SCALE_FACTOR / perfixLineWidth);
    	if (perfixFontScale < 1)
    	{
    		homePrefixLabel.setScaleCenterX(homePrefixLabel.getWidth());
    		homePrefixLabel.setScaleX(perfixFontScale);
    		workPrefixLabel.setScaleCenterX(workPrefixLabel.getWidth());
    		workPrefixLabel.setScaleX(perfixFontScale);
    		dreamjobPrefixLabel.setScaleCenterX(dreamjobPrefixLabel.getWidth());
    		dreamjobPrefixLabel.setScaleX(perfixFontScale);
    	}
		
    	float lineWidth = Math.max(Math.max(homeLabel.getWidth(), workLabel.getWidth()), dreamjobLabel.getWidth());
    	// Values shrink on both axes, anchored at their left edge, so the widest fits in the
    	// background width minus 130 units; for example, a 280 background and a 200-wide value
    	// give (280 - 130) / 200 = 0.75.
    	float fontScale = Math.min(1, (headerContainer.getWidth() - 130 * SCALE_FACTOR) / lineWidth);
    	if (fontScale < 1)
    	{
    		homeLabel.setScaleCenterX(0);
    		homeLabel.setScale(fontScale);
    		workLabel.setScaleCenterX(0);
    		workLabel.setScale(fontScale);
    		dreamjobLabel.setScaleCenterX(0);
    		dreamjobLabel.setScale(fontScale);
    	}
    	
    	// The skills array order (food, service, entertainment, retail, craft) differs from the
    	// display order below (craft, retail, food, service, entertainment).
    	int foodSkill = info.skills[0];
    	int serviceSkill = info.skills[1];
    	int entertainmentSkill = info.skills[2];
    	int retailSkill = info.skills[3];
    	int craftSkill = info.skills[4];
    	
    	// Running maximum across the five skill prefixes, used after all of them exist to give
    	// them one common scale.
    	float maxLabelWidth = 0;
    	translateText = LocalizationManager.getInstance().translate("Menu", "DetailCraft");
		AlignedText craftSkillPrefixLabel = new AlignedText(100 * SCALE_FACTOR, 103 * SCALE_FACTOR, fontBryant, translateText, HorizontalAlign.RIGHT);
		maxLabelWidth = Math.max(maxLabelWidth, craftSkillPrefixLabel.getWidth());
		craftSkillPrefixLabel.setColor(ResourceLocator.CraftColor);
		attachChild(craftSkillPrefixLabel);
		
		translateText = LocalizationManager.getInstance().translate("Menu", "DetailRetail");
		AlignedText retailSkillPrefixLabel = new AlignedText(100 * SCALE_FACTOR, 123 * SCALE_FACTOR, fontBryant, translateText, HorizontalAlign.RIGHT);
		maxLabelWidth = Math.max(maxLabelWidth, retailSkillPrefixLabel.getWidth());
		retailSkillPrefixLabel.setColor(ResourceLocator.RetailColor);
		attachChild(retailSkillPrefixLabel);

		translateText = LocalizationManager.getInstance().translate("Menu", "DetailFood");
		AlignedText foodSkillPrefixLabel = new AlignedText(100 * SCALE_FACTOR, 143 * SCALE_FACTOR, fontBryant, translateText, HorizontalAlign.RIGHT);
		maxLabelWidth = Math.max(maxLabelWidth, foodSkillPrefixLabel.getWidth());
		foodSkillPrefixLabel.setColor(ResourceLocator.FoodColor);
		attachChild(foodSkillPrefixLabel);

		translateText = LocalizationManager.getInstance().translate("Menu", "DetailService");
		AlignedText serviceSkillPrefixLabel = new AlignedText(100 * SCALE_FACTOR, 163 * SCALE_FACTOR, fontBryant, translateText, HorizontalAlign.RIGHT);
		maxLabelWidth = Math.max(maxLabelWidth, serviceSkillPrefixLabel.getWidth());
		serviceSkillPrefixLabel.setColor(ResourceLocator.ServiceColor);
		attachChild(serviceSkillPrefixLabel);

		translateText = LocalizationManager.getInstance().translate("Menu", "DetailEntertainment");
		AlignedText entertainmentSkillPrefixLabel = new AlignedText(100 * SCALE_FACTOR, 183 * SCALE_FACTOR, fontBryant, translateText, HorizontalAlign.RIGHT);
		maxLabelWidth = Math.max(maxLabelWidth, entertainmentSkillPrefixLabel.getWidth());
		entertainmentSkillPrefixLabel.setColor(ResourceLocator.EntertainmentColor);
		attachChild(entertainmentSkillPrefixLabel);
		
		// Same 90-unit cap as the header prefixes, but applied only when exceeded, only
		// horizontally, and anchored at each label's right edge.
		if (maxLabelWidth > 90 * SCALE_FACTOR)
		{
			float labelScaleX = 90 * SCALE_FACTOR / maxLabelWidth;
			craftSkillPrefixLabel.setScaleCenterX(craftSkillPrefixLabel.getWidth());
			craftSkillPrefixLabel.setScaleX(labelScaleX);
			retailSkillPrefixLabel.setScaleCenterX(retailSkillPrefixLabel.getWidth());
			retailSkillPrefixLabel.setScaleX(labelScaleX);
			foodSkillPrefixLabel.setScaleCenterX(foodSkillPrefixLabel.getWidth());
			foodSkillPrefixLabel.setScaleX(labelScaleX);
			serviceSkillPrefixLabel.setScaleCenterX(serviceSkillPrefixLabel.getWidth());
			serviceSkillPrefixLabel.setScaleX(labelScaleX);
			entertainmentSkillPrefixLabel.setScaleCenterX(entertainmentSkillPrefixLabel.getWidth());
			entertainmentSkillPrefixLabel.setScaleX(labelScaleX);
		}
		
		// Value labels start at x = 108 on rows 103 to 183, 20 units apart, matching the prefix
		// rows and the dot rows built later.
		AlignedText craftSkillLabel = new AlignedText(108 * SCALE_FACTOR, 103 * SCALE_FACTOR, fontBryant, String.valueOf(craftSkill), HorizontalAlign.LEFT);
		craftSkillLabel.setColor(ResourceLocator.CraftColor);
		attachChild(craftSkillLabel);

		AlignedText retailSkillLabel = new AlignedText(108 * SCALE_FACTOR, 123 * SCALE_FACTOR, fontBryant, String.valueOf(retailSkill), HorizontalAlign.LEFT);
		retailSkillLabel.setColor(ResourceLocator.RetailColor);
		attachChild(retailSkillLabel);

		AlignedText foodSkillLabel = new AlignedText(108 * SCALE_FACTOR, 143 * SCALE_FACTOR, fontBryant, String.valueOf(foodSkill), HorizontalAlign.LEFT);
		foodSkillLabel.setColor(ResourceLocator.FoodColor);
		attachChild(foodSkillLabel);

		AlignedText serviceSkillLabel = new AlignedText(108 * SCALE_FACTOR, 163 * SCALE_FACTOR, fontBryant, String.valueOf(serviceSkill), HorizontalAlign.LEFT);
		serviceSkillLabel.setColor(ResourceLocator.ServiceColor);
		attachChild(serviceSkillLabel);

		AlignedText entertainmentSkillLabel = new AlignedText(108 * SCALE_FACTOR, 183 * SCALE_FACTOR, fontBryant, String.valueOf(entertainmentSkill), HorizontalAlign.LEFT);
		entertainmentSkillLabel.setColor(ResourceLocator.EntertainmentColor);
		attachChild(entertainmentSkillLabel);
		
		// For skill upgrading
		if (info.workPlaceSkillUpgrading)
		{
			mSkillUpgradingSubType = info.workPlaceSubType;
			// Remaining seconds equal the end time minus now, with milliseconds dropped by the
			// integer division; for example, an end of 1000 and now of 940 gives 60.
			mSkillUpgradingEndInterval = info.workPlaceSkillUpgradingEndTime - System.currentTimeMillis() / 1000L;
			
			// The container sits at x = 205 units, and its y starts 5 units above the row picked
			// by the switch.
			final float upgradingSpriteContainerOffsetX = 205 * ContentScale.instance().getScaleFactor();
			float upgradingSpriteContainerOffsetY = -5 * ContentScale.instance().getScaleFactor();
			// Hard code the skill number as 5
			ResidentModel.SkillType skillType = ResidentModel.SkillType.values()[mSkillUpgradingSubType];
			switch (skillType)
			{
			case CRAFT_SKILL:
				craftSkillLabel.setText(String.valueOf(5));
				mOriginalSkillNumberText = craftSkillLabel;
				craftSkill = 5;
				// The cast truncates the row offset; at factor 1.5, 103 * 1.5 = 154.5 becomes 154,
				// so y = -7.5 + 154 = 146.5.
				upgradingSpriteContainerOffsetY += (int)(103 * SCALE_FACTOR);
				break;
			case RETAIL_SKILL:
				retailSkillLabel.setText(String.valueOf(5));
				mOriginalSkillNumberText = retailSkillLabel;
				retailSkill = 5;
				upgradingSpriteContainerOffsetY += (int)(123 * SCALE_FACTOR);
				break;
			case FOOD_SKILL:
				foodSkillLabel.setText(String.valueOf(5));
				mOriginalSkillNumberText = foodSkillLabel;
				foodSkill = 5;
				upgradingSpriteContainerOffsetY += (int)(143 * SCALE_FACTOR);
				break;
			case SERVICE_SKILL:
				serviceSkillLabel.setText(String.valueOf(5));
				mOriginalSkillNumberText = serviceSkillLabel;
				serviceSkill = 5;
				upgradingSpriteContainerOffsetY += (int)(163 * SCALE_FACTOR);
				break;
			case ENTERTAINMENT_SKILL:
				entertainmentSkillLabel.setText(String.valueOf(5));
				mOriginalSkillNumberText = entertainmentSkillLabel;
				entertainmentSkill = 5;
				upgradingSpriteContainerOffsetY += (int)(183 * SCALE_FACTOR);
				break;
			default:
				break;
			}
			
			
			// The container and timer are set up only when the subtype is a valid index into
			// skills; otherwise the row still shows 5 from the switch but never reverts.
			if (info.workPlaceSubType >= 0 && info.workPlaceSubType < info.skills.length)
			{
				// The value is read by the subtype index into the skills array, and
				// onSkillUpgradingTimePassed writes it back when the countdown ends.
				mOriginalSkillNumber = info.skills[info.workPlaceSubType];
								
				TextureRegion upgradingSpriTextureRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("huangguan.png");
				Sprite upgradingSpriteContainerSprite = new TowerSprite(upgradingSpriteContainerOffsetX, upgradingSpriteContainerOffsetY, upgradingSpriTextureRegion);
				if (mUpgradingSpriteContainer == null)
				{
					String initialTimeString = GetTimeStringHelper.getTimeString(86400L);
					// The label first shows the string for 86400 seconds; the first timer tick
					// replaces it with the real remaining time.
					mTimerTextLabel = new AlignedText(20*ContentScale.instance().getScaleFactor(), 0, fontBryant, initialTimeString, HorizontalAlign.LEFT);
					// Center the timer text vertically in the container, with a hard-coded extra offset
					float mTimerOffsetY = (upgradingSpriteContainerSprite.getHeight()-mTimerTextLabel.getHeight())/2 + 2 * ContentScale.instance().getScaleFactor();
					mTimerTextLabel.setPosition(20*ContentScale.instance().getScaleFactor(), mTimerOffsetY);
					mTimerTextLabel.setColor(ResourceLocator.EntertainmentColor);
					upgradingSpriteContainerSprite.attachChild(mTimerTextLabel);
					
					mUpgradingSpriteContainer = upgradingSpriteContainerSprite;
				}
				// The container is a child of this view, so detaching it in
				// onSkillUpgradingTimePassed removes the label along with it.
				this.attachChild(mUpgradingSpriteContainer);
				
				// Restart a timer on a new skill upgrading
				if (mTimerHandlerForSkillUpgrading == null)
				{
					// Forwards each tick to the instance method, which holds all the countdown
					// logic.
					ITimerCallback timerCallback = new ITimerCallback()
					{
						@Override
						public void onTimePassed(TimerHandler timerHandler)
						{
							onSkillUpgradingTimePassed(timerHandler);
						}
					};
					
					// One second with auto-reset, so the handler fires once per second for as long
					// as it stays registered with the engine.
					mTimerHandlerForSkillUpgrading = new TimerHandler(1.0f, true, timerCallback);
				}
				else
				{
					// Rearms an existing handler to the same one-second repeating state that a new
					// one would have.
					mTimerHandlerForSkillUpgrading.reset();
					mTimerHandlerForSkillUpgrading.setAutoReset(true);
					mTimerHandlerForSkillUpgrading.setTimerSeconds(1.0f);
				}
				// Registration is what makes the ticks run; the handler stays registered until the
				// countdown ends or stopUpdate is called.
				TowerView.instance().getEngine().registerUpdateHandler(mTimerHandlerForSkillUpgrading);
			}
		}
		
		// Dots are built after the upgrading switch, so the upgrading row shows 5 dots to match
		// its label.
		mCraftSpriteBatch = showSkillPoints(craftSkill, 103 * SCALE_FACTOR, mCraftDotRegion);
		mRetailSpriteBatch = showSkillPoints(retailSkill, 123 * SCALE_FACTOR, mRetailDotRegion);
		mFoodSpriteBatch = showSkillPoints(foodSkill, 143 * SCALE_FACTOR, mFoodDotRegion);
		mServiceSpriteBatch = showSkillPoints(serviceSkill, 163 * SCALE_FACTOR, mServiceDotRegion);
		mEntertainmentSpriteBatch = showSkillPoints(entertainmentSkill, 183 * SCALE_FACTOR, mEntertainmentDotRegion);

		// The button caption comes from the Menu table: Evict for an apartment resident, Fire
		// otherwise.
		String buttonString = LocalizationManager.getInstance().translate("Menu", info.isApartment ? "Evict" : "Fire");
		TextureRegion buttonRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("button_yellow_small.png");
		
		mImageButton = new ImageButton(buttonString, buttonRegion, null, fontBryant, BUTTON_ID, this, true);
		// Centres the button on the point (241, 233), below the divider line at y = 208.
		mImageButton.setPosition(241 * SCALE_FACTOR - buttonRegion.getWidth() / 2, 233 * SCALE_FACTOR - buttonRegion.getHeight() / 2);
		attachChild(mImageButton);
		
		Sprite splitLine = new TowerSprite(0, 208 * SCALE_FACTOR, mSplitLineRegion);
		attachChild(splitLine);
	}
	
	/**
	 * Does nothing when no upgrade timer was created; otherwise it removes the handler from the
	 * engine so ticks stop.
	 */
	public void stopUpdate()
	{
		if (mTimerHandlerForSkillUpgrading != null)
		{
			TowerView.instance().getEngine().unregisterUpdateHandler(mTimerHandlerForSkillUpgrading);
		}
	}
	
	/**
	 * Called once per timer tick; updates the label while time remains and tears down the upgrade
	 * display when it runs out.
	 */
	public void onSkillUpgradingTimePassed(TimerHandler timerHandler)
	{
		// The value is decremented before the test, so an interval of 3 shows 2, then 1, and ends
		// on the third tick; an interval already at 0 or below ends on the first tick.
		mSkillUpgradingEndInterval--;
		if (mSkillUpgradingEndInterval > 0)
		{
			String timeString = GetTimeStringHelper.getTimeString((long)mSkillUpgradingEndInterval);
			mTimerTextLabel.setText(timeString);
		}
		else
		{
			// Removing the container also removes the countdown label attached to it.
			this.detachChild(mUpgradingSpriteContainer);
			// Refresh the skill on upgrading end
			mOriginalSkillNumberText.setText(String.valueOf(mOriginalSkillNumber));
			ResidentModel.SkillType skillType = ResidentModel.SkillType.values()[mSkillUpgradingSubType];
			switch (skillType)
			{
			case CRAFT_SKILL:
				// The old dot batch is detached and replaced with one rebuilt from the restored
				// value, on the same row y as in the constructor.
				detachChild(mCraftSpriteBatch);
				mCraftSpriteBatch = showSkillPoints(mOriginalSkillNumber, 103 * SCALE_FACTOR, mCraftDotRegion);
				break;
			case RETAIL_SKILL:
				detachChild(mRetailSpriteBatch);
				mRetailSpriteBatch = showSkillPoints(mOriginalSkillNumber, 123 * SCALE_FACTOR, mRetailDotRegion);
				break;
			case FOOD_SKILL:
				detachChild(mFoodSpriteBatch);
				mFoodSpriteBatch = showSkillPoints(mOriginalSkillNumber, 143 * SCALE_FACTOR, mFoodDotRegion);
				break;
			case SERVICE_SKILL:
				detachChild(mServiceSpriteBatch);
				mServiceSpriteBatch = showSkillPoints(mOriginalSkillNumber, 163 * SCALE_FACTOR, mServiceDotRegion);
				break;
			case ENTERTAINMENT_SKILL:
				detachChild(mEntertainmentSpriteBatch);
				mEntertainmentSpriteBatch = showSkillPoints(mOriginalSkillNumber, 183 * SCALE_FACTOR, mEntertainmentDotRegion);
				break;
			default:
				break;
			}
			
			// Unregistering stops further ticks, so this branch runs only once.
			TowerView.instance().getEngine().unregisterUpdateHandler(mTimerHandlerForSkillUpgrading);
		}
	}
	
	@Override
	public boolean onTouch(TouchEvent location)
	{
		// Touches are routed only to the button; the rest of the panel does not react to them.
		return mImageButton.onTouch(location);
	}
	
	public void setObserver(IResidentInfoViewObserver obs)
	{
		mObserver = obs;
	}
	
	public String getResidentId()
	{
		return mZid;
	}

	/**
	 * Same effect as disableButton and enableButton, chosen by a flag.
	 */
	public void showButton(boolean enable)
	{
		mImageButton.setVisible(enable);
	}
	
	private void loadResources()
	{
		mSplitLineRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion(splitLineImage);
		mContentBackgroundRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion(contentBackgroundImage);
		mRedHeartRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion(redHeartImage);
		mGrayHeartRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion(grayHeartImage);
		mFoodDotRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion(foodDotImage);
		mRetailDotRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion(retailDotImage);
		mCraftDotRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion(craftDotImage);
		mServiceDotRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion(serviceDotImage);
		mEntertainmentDotRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion(entertainmentDotImage);
	}
	
	/**
	 * Returns null and attaches nothing when skillNumber is 0 or less. Otherwise it draws one dot
	 * per point centred at x = 128 + 16 * i units; for example, skill 3 at factor 1 with a 10-wide
	 * region gives x = 123, 139 and 155.
	 */
	private SpriteBatch showSkillPoints(int skillNumber, float y, TextureRegion region)
	{
		SpriteBatch sb = null;
		
		if (skillNumber <= 0)
		{
			return sb;
		}
		
		// The batch capacity equals skillNumber, which matches the number of draw calls in the
		// loop.
		sb = new SpriteBatch(region.getTexture(), skillNumber, DreamheightsActivity.getInstance().getVertexBufferObjectManager());
		for (int i = 0; i < skillNumber; i++)
		{
			int paddingx = 128;
			int dotSpacing = 16;
			sb.draw(region, (paddingx + dotSpacing * i) * SCALE_FACTOR - region.getWidth() / 2, y + region.getHeight() / 2, 
					region.getWidth(), region.getHeight(), 1, 1, 1, 1, 1);
		}
		// Submits the drawn dots to the batch before it is attached and rendered.
		sb.submit();
		attachChild(sb);
		
		return sb;
	}
	
	public void disableButton()
	{
		mImageButton.setVisible(false);
	}
	
	public void enableButton()
	{
		mImageButton.setVisible(true);
	}

	@Override
	public void onButtonClicked(int controlID)
	{
		if (mObserver != null)
		{
			mObserver.onZitiInfoViewButtonClick(mZid);
		}
	}
}
