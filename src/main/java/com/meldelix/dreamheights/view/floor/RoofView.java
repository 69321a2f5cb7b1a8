/*
 * Draws the roof-level build panel inside the wall container and reacts to taps on it. The panel
 * holds a coin icon with the next floor's cost, a build prompt, a hidden red shortage message and
 * a tilted height label. loadResources must run before loadScene, which reads the coin region's
 * size; loadScene ends with setLevelCost, which fills mBuildCost for onClick to compare against
 * the player's coins. A tap with too few coins swaps the prompt for the shortage message for three
 * seconds, using a TimerHandler whose callback swaps them back. playShakeAnimation registers an
 * update handler that rocks the wall container until the duration passes, then notifies the
 * optional delegate.
 */
package com.meldelix.dreamheights.view.floor;

import android.graphics.Point;
import android.view.MotionEvent;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.controller.FloorViewManager;
import com.meldelix.dreamheights.controller.LocalizationManager;
import com.meldelix.dreamheights.model.ConstructionConfig;
import com.meldelix.dreamheights.model.DreamheightsStatsManager;
import com.meldelix.dreamheights.view.AlignedText;
import com.meldelix.dreamheights.view.ContentScale;
import com.meldelix.dreamheights.view.Layer;
import com.meldelix.dreamheights.view.ResourceLocator;
import com.meldelix.dreamheights.view.TowerSprite;
import com.meldelix.dreamheights.view.TowerView;

import java.util.ArrayList;
import java.util.Iterator;

import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.text.Text;
import org.andengine.opengl.font.FontUtils;
import org.andengine.opengl.font.IFont;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.color.Color;

public class RoofView extends FloorView {
    private static final float TOWER_HEIGHT_LABEL_ROTATION = -15.0f;

    private TextureRegion mCoinRegion;
    private AlignedText mCostLabel;
    private AlignedText mTowerHeightLable;
    private AlignedText mNotEnoughCoin;
    private AlignedText mBuildingRoof;
    private IFont mFont;
    /**
     * Cost of the next floor, set by setLevelCost; onClick lets construction start only when coins
     * are at least this value.
     */
    private int mBuildCost;
    private RoofShakeAnimationDelegate mDelegate;
    // Not enough coin
    private boolean mRegisterTimer;
    /**
     * Created lazily on the first short-of-coins tap and reused afterwards; mRegisterTimer records
     * whether it is currently registered with the engine.
     */
    private TimerHandler mTimerHandler;

    /**
     * Runs once the three seconds pass: it restores the build prompt, unregisters the timer and
     * clears the flag, so the next short tap registers it again.
     */
    private ITimerCallback mCallback = new ITimerCallback() {
        @Override
        public void onTimePassed(TimerHandler pTimerHandler) {
            mNotEnoughCoin.setVisible(false);
            mBuildingRoof.setVisible(true);
            TowerView.instance().getEngine().unregisterUpdateHandler(mTimerHandler);
            mRegisterTimer = false;
        }
    };

    // Shake animation
    private static final float ROTATION_LIMIT = 3;
    /**
     * Length in milliseconds of one half-swing; the tilt direction flips after each interval.
     */
    private static final int SHAKE_ROTATION_INTERVAL = 50;
    private ShakeUpdateHandler mShakeHandler = new ShakeUpdateHandler();
    /**
     * Wall-clock start and length of the current shake, in milliseconds, read by
     * ShakeUpdateHandler on every frame.
     */
    private long mStartTime;
    private long mShakeDuration;

    public RoofView(int floor, String key) {
        super(floor, key);
    }

    @Override
    public void loadResources() {
        super.loadResources();
        
        // If the lookup throws, the stack trace is printed and mCoinRegion is left unset, while
        // loadScene reads its size unconditionally.
        try {
            mCoinRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("construction-coin.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void loadScene(Layer layer) {
        super.loadScene(layer);
        IEntity container = getContainer("wall");
        Point pos = getPosition();
        float x = ContentScale.instance().x(pos.x + 100);
        // yh is given the region height, so the coin's vertical placement takes its size into
        // account rather than only the layout point.
        float y = ContentScale.instance().yh(pos.y + 70, mCoinRegion.getHeight());
        Sprite coin = new TowerSprite(x, y, mCoinRegion);
        mSprites.add(coin);
        container.attachChild(coin);
        
        float textXOffset = 40 * ContentScale.instance().getScaleFactor();
        float textYOffset = 8 * ContentScale.instance().getScaleFactor();
        // The cost label starts just right of the coin (its width plus 2 scaled units) and 8
        // scaled units lower; its text stays empty until setLevelCost fills it.
        mCostLabel = new AlignedText(x + mCoinRegion.getWidth() + 2 * ContentScale.instance().getScaleFactor(), y + textYOffset,
            ResourceLocator.instance().getFont("Bryant-Bold"), "", 12, HorizontalAlign.LEFT);
        mCostLabel.setColor(ResourceLocator.BrownText);
        container.attachChild(mCostLabel);
        mSprites.add(mCostLabel);

        mFont = ResourceLocator.instance().getFont("DreamHeights");

        mBuildingRoof =
            new AlignedText(x + textXOffset, y - 12 * ContentScale.instance().getScaleFactor(), mFont,
                LocalizationManager.getInstance().translate("Floors", "tvBoardBuildFoor"), HorizontalAlign.CENTER);
        container.attachChild(mBuildingRoof);
        mBuildingRoof.setColor(ResourceLocator.BrownText);
        mSprites.add(mBuildingRoof);
        
        float notEnoughCoinXOffset = 95 * ContentScale.instance().getScaleFactor();
        String notEnoughCoinText = LocalizationManager.getInstance().translate("Floors", "construction-no-enough-money");
        float maxWidth = 95 * ContentScale.instance().getScaleFactor();
        ArrayList<CharSequence> tmpList = new ArrayList<CharSequence>();
        Text.TextOptions.AutoWrap option;
        // CJK text has no spaces to break on, so it is wrapped per letter; other locales wrap per
        // word.
        if (ResourceLocator.instance().isCJKLocale()) {
            option = Text.TextOptions.AutoWrap.LETTERS;
        } else {
            option = Text.TextOptions.AutoWrap.WORDS;
        }
        IFont font = ResourceLocator.instance().getFont("Bryant-Bold");
        // The message is measured against a 95-unit width only to count lines; the label itself is
        // built below.
        ArrayList<CharSequence> tmpList1 = FontUtils.splitLines(font, notEnoughCoinText, tmpList,
            option, maxWidth);

        // A wrapped message gets the width-limited constructor and is raised 30 scaled units
        // instead of 20, leaving room for the extra line.
        if (tmpList1.size() > 1) {
            mNotEnoughCoin = new AlignedText(
                notEnoughCoinXOffset,
                y - 30 * ContentScale.instance().getScaleFactor(),
                font, notEnoughCoinText, HorizontalAlign.LEFT, maxWidth);
        } else {
            mNotEnoughCoin = new AlignedText(
                notEnoughCoinXOffset,
                y - 20 * ContentScale.instance().getScaleFactor(),
                font, notEnoughCoinText, HorizontalAlign.LEFT);
        }
        container.attachChild(mNotEnoughCoin);
        mSprites.add(mNotEnoughCoin);
        mNotEnoughCoin.setColor(Color.RED);
        mNotEnoughCoin.setVisible(false);

        float towerHeightLabelXOffset = 106 * ContentScale.instance().getScaleFactor();
        float towerHeightLabelYOffset = 26 * ContentScale.instance().getScaleFactor();
        // The initial text is replaced by setLevelCost at the end of loadScene; it is rotated by
        // -15 degrees to sit tilted on the roof.
        mTowerHeightLable = new AlignedText(x + towerHeightLabelXOffset, y + towerHeightLabelYOffset,
            mFont, new String(new byte[12], 0, 12), HorizontalAlign.LEFT);
        mTowerHeightLable.setRotation(TOWER_HEIGHT_LABEL_ROTATION);
        getContainer("wall").attachChild(mTowerHeightLable);
        mSprites.add(mTowerHeightLable);

        // adjust roof rotate center
        float rotateCenterYOffset = 40 * ContentScale.instance().getScaleFactor();
        // The container moves to this point and every entity in mSprites is shifted back by the
        // same amount, so nothing moves on screen but the container's origin, which the shake
        // rotation turns around, ends up here.
        float detlaX = 240 + ContentScale.instance().x(pos.x);
        float detlaY = 75 - rotateCenterYOffset + ContentScale.instance().y(pos.y);
        container.setPosition(detlaX, detlaY);
        Iterator<Entity> iterator = mSprites.iterator();
        while (iterator.hasNext()) {
            IEntity sprite = iterator.next();
            sprite.setPosition(sprite.getX() - detlaX, sprite.getY() - detlaY);
        }

        setLevelCost();
    }

    public void setLevelCost() {
        // The cost and height are for the floor that would be built next, one above the current
        // total; e.g. with 9 floors, level 10 gives a height of 40.
        int level = TowerView.instance().getTotalFloorNum() + 1;
        mBuildCost = ConstructionConfig.getInstance().getCostByLevel(level);
        mCostLabel.setTextWithFormatedNumber(mBuildCost);
        
        // each floor adds 4 to the displayed tower height
        String height =
            LocalizationManager.getInstance().translate("Floors", "tvBoardBuildHeight", "height",
                level * 4);
        mTowerHeightLable.setText(height);
        // Labels wider than 42 scaled units are shrunk to fit; e.g. a width of 84 gives scale 0.5,
        // and the scale center at 0,0 keeps the left edge in place.
        float maxHeightLabelWidth = 42 * ContentScale.instance().getScaleFactor();
        if (mTowerHeightLable.getWidth() > maxHeightLabelWidth) {
            mTowerHeightLable.setScale(maxHeightLabelWidth / mTowerHeightLable.getWidth());
            mTowerHeightLable.setScaleCenter(0, 0);
        }
    }

    @Override
    public void onClick(MotionEvent e) {
        // With enough coins the shortage message is hidden and FloorViewManager takes over to load
        // the construction floor.
        if (DreamheightsApplication.getController().getCoins() >= mBuildCost) {
            mNotEnoughCoin.setVisible(false);
            FloorViewManager.getInstance().loadConstructionFloor();
        } else { // Not enough coin
            if (mTimerHandler == null) {
                mTimerHandler = new TimerHandler(3.0f, mCallback);
            }
            
            // On the first short tap the prompt is swapped for the message and the timer starts; a
            // repeated tap while it shows only resets the timer, extending the message by a fresh
            // three seconds.
            if (!mRegisterTimer) {
                mBuildingRoof.setVisible(false);
                mNotEnoughCoin.setVisible(true);
                mTimerHandler.reset();
                TowerView.instance().getEngine().registerUpdateHandler(mTimerHandler);
                mRegisterTimer = true;
            } else {
                mTimerHandler.reset();
            }
            
            // Each short tap is counted in stats along with the cost that could not be paid.
            DreamheightsStatsManager.getInstance().t_count("game_actions", "construction", "click",
                "lack_of_coins", "", "", String.valueOf(mBuildCost));
        }
    }

    @Override
    public void moveXYOffset(int offsetX, int offsetY) {
        // The wall container is moved here as well as by the superclass call.
        IEntity container = getContainer("wall");
        float x = container.getX();
        float y = container.getY();
        container.setPosition(x + offsetX, y + offsetY);
        super.moveXYOffset(offsetX, offsetY);
    }

    public int getBuildCost() {
        return mBuildCost;
    }

    /**
     * Calling this again restarts the timing from now with the new duration.
     */
    public void playShakeAnimation(long duration) {
        mShakeDuration = duration;
        mStartTime = System.currentTimeMillis();
        TowerView.instance().getEngine().registerUpdateHandler(mShakeHandler);
    }

    private class ShakeUpdateHandler implements IUpdateHandler {

        @Override
        public void reset() {
        }

        @Override
        public void onUpdate(float pSecondsElapsed) {
            // Elapsed time comes from the wall clock rather than pSecondsElapsed, so the shake
            // lasts mShakeDuration milliseconds however frames are paced.
            long now = System.currentTimeMillis();
            // Shake over
            if (now - mStartTime > mShakeDuration) {
                TowerView.instance().getEngine().unregisterUpdateHandler(mShakeHandler);
                // Rotation is reset to 0 so the roof does not stay tilted at whatever angle the
                // last frame reached.
                getContainer("wall").setRotation(0);
                if (mDelegate != null)
                    mDelegate.onShakeFinished();
            } else {
                long elpased = now - mStartTime;

                // Even 50 ms intervals tilt one way and odd ones the other; e.g. 75 ms elapsed is
                // interval 1, giving sign -1.
                int sign = (elpased / SHAKE_ROTATION_INTERVAL) % 2 == 0 ? 1 : -1;

                // Within each interval the angle ramps from 0 toward 3 degrees; e.g. 75 ms elapsed
                // is 25 ms in, so 25/50 × 3 = 1.5, and with sign -1 the rotation is -1.5.
                float rotation =
                    ((elpased % SHAKE_ROTATION_INTERVAL) / (float) SHAKE_ROTATION_INTERVAL)
                        * ROTATION_LIMIT;
                getContainer("wall").setRotation(sign * rotation);
            }
        }

    }

    /**
     * The delegate is optional; the shake handler checks it for null before calling
     * onShakeFinished.
     */
    public void setRoofShakeAnimationDelegate(RoofShakeAnimationDelegate delegate) {
        mDelegate = delegate;
    }

    public interface RoofShakeAnimationDelegate {
        public void onShakeFinished();
    }
}
