/*
 * Builds a menu page that compares the current elevator with the next-level one and offers a
 * cash-paid upgrade button. The constructor lays out the fixed part: a title, a separator line, a
 * background picture and a second line under it. It stores the view height and that second line's
 * Y, loads the button and cash regions, then calls createElevatorRelatedView to build the button
 * and both elevator containers. refreshView rebuilds only that variable part from new
 * ElevatorInfo, reusing the stored height and line offset. Button clicks go through
 * onPayCashButtonClicked to the delegate, touches go only to the upgrade button, and lack-of-cash
 * reports go to the stats manager.
 */
package com.meldelix.dreamheights.view.menu;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.controller.LocalizationManager;
import com.meldelix.dreamheights.mesh.TextureLoadHelper;
import com.meldelix.dreamheights.model.DreamheightsStatsManager;
import com.meldelix.dreamheights.view.AlignedText;
import com.meldelix.dreamheights.view.ContentScale;
import com.meldelix.dreamheights.view.ResourceLocator;
import com.meldelix.dreamheights.view.TowerSprite;
import com.meldelix.dreamheights.view.widget.PayCashButton;

import org.andengine.entity.Entity;
import org.andengine.entity.sprite.Sprite;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.font.IFont;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.util.HorizontalAlign;

public class ElevatorUpgradeContentView extends MenuContentView implements PayCashButton.IPayCashButtonDelegate
{
    /**
     * Data the caller fills for one refresh. When bNextLevelElevatorAvailable is false,
     * nextLevelElevatorImagePath and nextLevelElevatorDescription are still read and drawn, while
     * nextLevelElevatorName is not shown.
     */
    static public class ElevatorInfo
    {
        public String currentElevatorImagePath;
        public String currentElevatorName;
        public String currentElevatorDescription;
        public String nextLevelElevatorImagePath;
        public String nextLevelElevatorName;
        public String nextLevelElevatorDescription;
        public boolean bNextLevelElevatorAvailable;
        public int upgradeCost;
    }

    public interface IElevatorUpdateContentViewDelegate
    {
        public abstract void onUpgradeClicked();
    }

    /**
     * May be null; upgrade clicks are then dropped.
     */
    IElevatorUpdateContentViewDelegate mDelegate;

    PayCashButton mUpgradeButton;
    Entity mCurrentLevelElevatorSpriteContainer;
    Entity mNextLevelEleSpriteContainer;

    boolean mTouchOnUpgradeButton;

    TextureRegion mUpgradeButtonbackgroundRegion;

    //Shop cash icon
    TextureRegion mCashIconRegion;

    /**
     * Static, so every instance hands the same ID to its button and checks it in
     * onPayCashButtonClicked.
     */
    static public int sUpgradeButtonControlID = 0;

    /**
     * Set once in the constructor; refreshView passes it again so rebuilt content lands in the
     * same band.
     */
    float mHeight;
    /**
     * Y of the line under the background, the border between the picture area above and the button
     * band below.
     */
    float mLastLineOffsetY;

    public void setDelegate(IElevatorUpdateContentViewDelegate delegate)
    {
        mDelegate = delegate;
    }

    /**
     * Replaces the button and both elevator containers, detaching the previous ones first so
     * repeated calls do not stack copies. It reads mUpgradeButtonbackgroundRegion and
     * mCashIconRegion, so those must be loaded before the first call, as the constructor does.
     */
    private void createElevatorRelatedView(float pHeight, float lineUnderElevatorBackgroundOffsetY, ElevatorInfo elevatorInfo)
    {
        IFont labelFont = ResourceLocator.instance().getFont("Bryant-Bold");

        if(mUpgradeButton != null) {
            mUpgradeButton.detachChildren();
            mUpgradeButton.detachSelf();
        }

        // Build upgrade button
        String upgradeString = LocalizationManager.getInstance().translate("Menu", "upgrade");
        // With upgradeCost 250 and a translation of "Upgrade", the label becomes " x 250 Upgrade".
        String cashNumber = String.format(" x %d %s", elevatorInfo.upgradeCost, upgradeString);

        // The cost is passed to the button as well as shown in its label; this view is the
        // button's delegate for click and lack-of-cash callbacks.
        mUpgradeButton = new PayCashButton(cashNumber, mUpgradeButtonbackgroundRegion, mCashIconRegion, labelFont, sUpgradeButtonControlID, this, elevatorInfo.upgradeCost, true);

        float buttonOffsetX = 115 * ContentScale.instance().getScaleFactor();
        // Centres the button vertically in the band from the line to the bottom. With pHeight 300,
        // line at 200 and button height 40: 200 + (100 - 40) / 2 = 230.
        float buttonOffsetY = (lineUnderElevatorBackgroundOffsetY +
                ((pHeight - lineUnderElevatorBackgroundOffsetY) - mUpgradeButton.getHeight())/2);

        mUpgradeButton.setPosition(buttonOffsetX, buttonOffsetY);
        attachChild(mUpgradeButton);

        // Create current elevator sprite
        if(mCurrentLevelElevatorSpriteContainer != null)
        {
            mCurrentLevelElevatorSpriteContainer.detachSelf();
            mCurrentLevelElevatorSpriteContainer.detachChildren();
        }

        mCurrentLevelElevatorSpriteContainer = new Entity();
        TextureRegion currentElevatorRegion = TextureLoadHelper.loadTextureRegionFromAssets(elevatorInfo.currentElevatorImagePath,
                DreamheightsActivity.getInstance().getTextureManager());

        float currentElevatorOffsetX = 35 * ContentScale.instance().getScaleFactor();
        float currentElevatorOffsetY =  (lineUnderElevatorBackgroundOffsetY -
                    38 * ContentScale.instance().getScaleFactor() - currentElevatorRegion.getHeight());

        mCurrentLevelElevatorSpriteContainer.setPosition(currentElevatorOffsetX, currentElevatorOffsetY);
        org.andengine.entity.sprite.Sprite currentElevatorSprite = new TowerSprite(0.f, 0.f, currentElevatorRegion);
        mCurrentLevelElevatorSpriteContainer.attachChild(currentElevatorSprite);

        // Text offsets are relative to the container, so the name sits 3 units below the sprite's
        // bottom and 25 units to its left.
        float currentElevatorNameOffsetX = -25 * ContentScale.instance().getScaleFactor();
        float currentElevatorNameOffsetY = currentElevatorSprite.getHeight() +
                                            3 * ContentScale.instance().getScaleFactor();
        AlignedText currentElevatorNameAlignedText = new AlignedText(currentElevatorNameOffsetX, currentElevatorNameOffsetY,
                labelFont, elevatorInfo.currentElevatorName, HorizontalAlign.LEFT);
        currentElevatorNameAlignedText.setColor(ResourceLocator.BrownText);

        mCurrentLevelElevatorSpriteContainer.attachChild(currentElevatorNameAlignedText);

        // The description goes 20 units below the sprite, under the name.
        float currentElevatorDescriptionOffsetX = -25 * ContentScale.instance().getScaleFactor();
        float currentElevatorDescriptionOffsetY = currentElevatorSprite.getHeight() +
                                                20 * ContentScale.instance().getScaleFactor();
        AlignedText currentElevatorDescriptionAlignedText = new AlignedText(currentElevatorDescriptionOffsetX,
                currentElevatorDescriptionOffsetY,
                labelFont, elevatorInfo.currentElevatorDescription, HorizontalAlign.LEFT);
        currentElevatorDescriptionAlignedText.setColor(ResourceLocator.BrownText);

        mCurrentLevelElevatorSpriteContainer.attachChild(currentElevatorDescriptionAlignedText);

        attachChild(mCurrentLevelElevatorSpriteContainer);

        // Create upgrade elevator sprite
        if(mNextLevelEleSpriteContainer != null)
        {
            mNextLevelEleSpriteContainer.detachSelf();
            mNextLevelEleSpriteContainer.detachChildren();
        }

        mNextLevelEleSpriteContainer = new Entity();



        // Upgrade available: show the next elevator with its name and description in brown beside
        // the button.
        if(elevatorInfo.bNextLevelElevatorAvailable) // There is the next level elevator available
        {
            TextureRegion nextLevelElevatorRegion = TextureLoadHelper.loadTextureRegionFromAssets(elevatorInfo.nextLevelElevatorImagePath,
                    DreamheightsActivity.getInstance().getTextureManager());

            float nextLevelElevatorOffsetX = 175 * ContentScale.instance().getScaleFactor();
            // The next elevator's unscaled bottom sits 100 scaled units above the line, higher
            // than the current one's 38.
            float nextLevelElevatorOffsetY =  (lineUnderElevatorBackgroundOffsetY -
                    100 * ContentScale.instance().getScaleFactor() - nextLevelElevatorRegion.getHeight());

            mNextLevelEleSpriteContainer.setPosition(nextLevelElevatorOffsetX, nextLevelElevatorOffsetY);
            org.andengine.entity.sprite.Sprite nextLevelElevatorSprite = new TowerSprite(0.f, 0.f, nextLevelElevatorRegion);
            mNextLevelEleSpriteContainer.attachChild(nextLevelElevatorSprite);
            // Scaling about the bottom-left corner keeps the bottom edge in place, so a 100-high
            // region drawn at 1.3 grows 30 upward. getHeight still returns the unscaled 100, which
            // matches that fixed bottom, so the text below stays aligned.
            nextLevelElevatorSprite.setScaleCenter(0,nextLevelElevatorSprite.getHeight());
            nextLevelElevatorSprite.setScale(1.3f);

            float nextLevelElevatorNameOffsetX = -25 * ContentScale.instance().getScaleFactor();
            float nextLevelElevatorNameOffsetY = nextLevelElevatorSprite.getHeight() +
                    3 * ContentScale.instance().getScaleFactor();
            AlignedText nextLevelElevatorNameAlignedText =
                    new AlignedText(nextLevelElevatorNameOffsetX, nextLevelElevatorNameOffsetY,
                            labelFont, elevatorInfo.nextLevelElevatorName, HorizontalAlign.LEFT);
            nextLevelElevatorNameAlignedText.setColor(ResourceLocator.BrownText);

            mNextLevelEleSpriteContainer.attachChild(nextLevelElevatorNameAlignedText);

            float nextLevelElevatorDescriptionOffsetX = -25 * ContentScale.instance().getScaleFactor();
            float nextLevelElevatorDescriptionOffsetY = nextLevelElevatorSprite.getHeight() +
                    20 * ContentScale.instance().getScaleFactor();
            AlignedText nextLevelElevatorDescriptionAlignedText =
                    new AlignedText(nextLevelElevatorDescriptionOffsetX, nextLevelElevatorDescriptionOffsetY,
                    labelFont, elevatorInfo.nextLevelElevatorDescription, HorizontalAlign.LEFT);
            nextLevelElevatorDescriptionAlignedText.setColor(ResourceLocator.BrownText);

            mNextLevelEleSpriteContainer.attachChild(nextLevelElevatorDescriptionAlignedText);

            attachChild(mNextLevelEleSpriteContainer);
        }
        else //No next level elevator available
        {
            // The button built above is detached again, so no upgrade button is shown in this
            // state.
            if(mUpgradeButton != null)
            {
                mUpgradeButton.detachSelf();
                mUpgradeButton.detachChildren();
            }

            // The image path must still be supplied, because this branch loads it too.
            TextureRegion nextLevelElevatorRegion = TextureLoadHelper.loadTextureRegionFromAssets(elevatorInfo.nextLevelElevatorImagePath,
                    DreamheightsActivity.getInstance().getTextureManager());

            float nextLevelElevatorOffsetX = 175 * ContentScale.instance().getScaleFactor();
            float nextLevelElevatorOffsetY =  (lineUnderElevatorBackgroundOffsetY -
                    100 * ContentScale.instance().getScaleFactor() - nextLevelElevatorRegion.getHeight());

            mNextLevelEleSpriteContainer.setPosition(nextLevelElevatorOffsetX, nextLevelElevatorOffsetY);
            org.andengine.entity.sprite.Sprite nextLevelElevatorSprite = new TowerSprite(0.f, 0.f, nextLevelElevatorRegion);
            mNextLevelEleSpriteContainer.attachChild(nextLevelElevatorSprite);
            nextLevelElevatorSprite.setScaleCenter(0,nextLevelElevatorSprite.getHeight());
            nextLevelElevatorSprite.setScale(1.3f);

            // The name is omitted here, and the description moves up and right to -10, 11 in place
            // of the usual -25, 20.
            float nextLevelElevatorDescriptionOffsetX = -10 * ContentScale.instance().getScaleFactor();
            float nextLevelElevatorDescriptionOffsetY = nextLevelElevatorSprite.getHeight() +
                    11 * ContentScale.instance().getScaleFactor();
            AlignedText nextLevelElevatorDescriptionAlignedText =
                    new AlignedText(nextLevelElevatorDescriptionOffsetX, nextLevelElevatorDescriptionOffsetY,
                            labelFont, elevatorInfo.nextLevelElevatorDescription, HorizontalAlign.LEFT);
            nextLevelElevatorDescriptionAlignedText.setColor(ResourceLocator.GreenText);

            mNextLevelEleSpriteContainer.attachChild(nextLevelElevatorDescriptionAlignedText);

            attachChild(mNextLevelEleSpriteContainer);
        }
    }

    /**
     * Builds the fixed header and background, then delegates to createElevatorRelatedView for the
     * parts that depend on elevatorInfo.
     */
    public ElevatorUpgradeContentView(float pX, float pY, float pWidth, float pHeight, ElevatorInfo elevatorInfo)
    {
        super(pX, pY, pWidth, pHeight);

        mHeight = pHeight;

        IFont labelFont = ResourceLocator.instance().getFont("Bryant-Bold");

        String description = LocalizationManager.getInstance().translate("Main", "ElevatorUpgradeTitle");

        AlignedText descriptionText = new AlignedText(13 * ContentScale.instance().getScaleFactor(),
                                                        0,
                                                        labelFont,
                                                        description,
                                                        HorizontalAlign.LEFT);
        descriptionText.setColor(ResourceLocator.BlueText);
        attachChild(descriptionText);

        float lineOffsetY = 5 * ContentScale.instance().getScaleFactor();

        TextureRegion lineRegion = DreamheightsActivity.getInstance().getSpriteSheetManager()
                        .getRegion("settingline.png");
        // The line sits lineOffsetY below the title's bottom edge.
        Sprite line = new TowerSprite(0, descriptionText.getY()+ descriptionText.getHeight() + lineOffsetY, lineRegion);
        attachChild(line);

        // The background starts 10 scaled units below the first line.
        float backgroundOffsetY = line.getY() + line.getHeight() + 10 * ContentScale.instance().getScaleFactor();

        float backgroundOffsetX = 0;

        TextureRegion elevatorUpgradeBackgroundTextureRegion = DreamheightsActivity.getInstance().getSpriteSheetManager()
                        .getRegion("elevator-upgrade-background-hd.png");
        Sprite elevatorUpgradeBackgroundSprite = new TowerSprite(backgroundOffsetX, backgroundOffsetY, elevatorUpgradeBackgroundTextureRegion);

        attachChild(elevatorUpgradeBackgroundSprite);

        // The second line goes at the background's bottom edge, and its Y becomes
        // mLastLineOffsetY.
        float lineUnderElevatorBackgroundOffsetY = (elevatorUpgradeBackgroundSprite.getY() + elevatorUpgradeBackgroundSprite.getHeight());
        org.andengine.entity.sprite.Sprite lineUnderElevatorBackground = new TowerSprite(0, lineUnderElevatorBackgroundOffsetY, lineRegion);
        attachChild(lineUnderElevatorBackground);

        mLastLineOffsetY = lineUnderElevatorBackgroundOffsetY;

        // Loaded before the call below because the upgrade button is built from these regions.
        mUpgradeButtonbackgroundRegion = DreamheightsActivity.getInstance().getSpriteSheetManager()
                .getRegion("button_green_large.png");

        mCashIconRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("cash.png");

        createElevatorRelatedView(mHeight, mLastLineOffsetY, elevatorInfo);
    }

    /**
     * Discards the current button and elevator containers and rebuilds them from
     * latestElevatorInfo, keeping the header.
     */
    public void refreshView(ElevatorInfo latestElevatorInfo)
    {
        createElevatorRelatedView(mHeight, mLastLineOffsetY, latestElevatorInfo);
    }

    @Override
    public void onPayCashButtonClicked(int controlID)
    {
        if(controlID == sUpgradeButtonControlID)
        {
            if(mDelegate != null)
            {
                mDelegate.onUpgradeClicked();
            }
        }
    }

    @Override
    public boolean onTouch(TouchEvent event)
    {
        boolean bHandled = false;

        if(mUpgradeButton != null)
        {
            bHandled = mUpgradeButton.onTouch(event);
        }

        return bHandled;
    }


    @Override
    public void ztrackLackOfCash(int controlID, int cashCost)
    {
        DreamheightsStatsManager.getInstance().t_count("game_actions", "lack_of_cash", "elevator_upgrade", String.valueOf(cashCost), "", "", "1");
    }
}
