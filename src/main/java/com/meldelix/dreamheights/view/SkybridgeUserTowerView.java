/*
 * Builds a tower's shapes from its user data. A tap is passed to the delegate as a click by slot
 * index. Carter's arrival after that click starts the shopping rise, which ends in onGoodShopped.
 * That method stamps the visit time and enters cooldown. A once-a-second timer then refreshes the
 * countdown label until the cooldown ends, recolours the tower and reports the expiry.
 * initUserTowerRegion must fill the static width and plate region before any tower is built, and
 * unload stops the timer and animation and drops the delegate.
 */
package com.meldelix.dreamheights.view;

import android.text.format.DateUtils;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.controller.LocalizationManager;

import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.MoveYModifier;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.font.IFont;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.color.Color;
import org.andengine.util.modifier.IModifier;

/**
 * One player's tower in the skybridge market: the tower, its owner's name and the good it sells.
 * The origin is the tower's foot on the market baseline; the tower grows upwards. A tap reports a
 * click; once Carter stands at a clicked tower he buys its good and the tower rests in cooldown.
 * The slot built without user data is the last one, the add-friend tower.
 */
public class SkybridgeUserTowerView extends Entity {

    /**
     * Every callback carries the tower's slot index, not the tower itself.
     */
    public interface IUserTowerDelegate {
        void onUserTowerClick(int index);
        void onCooldownExpired(int index);
        void onShopGoodAndEnterCoolDown(int index);
        void onAddFriendRequest(int index);
    }

    /**
     * Gap kept free between two neighbouring towers, half on each side of a slot.
     */
    public static final float WIDTH_OFFSET = 20 * ContentScale.instance().getScaleFactor();

    /**
     * A visited tower has nothing to sell for 23 hours, the same interval after which the
     * controller hands a cooldown user a new good.
     */
    private static final long COOLDOWN_MILLIS = DateUtils.DAY_IN_MILLIS - DateUtils.HOUR_IN_MILLIS;
    /**
     * Length of the rise animation, in seconds, as AndEngine modifiers count time.
     */
    private static final float SHOPPING_DURATION = 1.0f;

    /**
     * Cooldown grey wins over the selected highlight; see updateTowerColor.
     */
    private static final Color TOWER_COLOR = new Color(0.55f, 0.7f, 0.85f);
    private static final Color SELECTED_TOWER_COLOR = new Color(0.75f, 0.88f, 1.0f);
    private static final Color COOLDOWN_TOWER_COLOR = new Color(0.6f, 0.6f, 0.6f);

    /**
     * Stays 0 until initUserTowerRegion runs, and every tower built before that has no width.
     */
    private static float sWidth;
    /**
     * Null after releaseRegions; towers built then show the good without its plate.
     */
    private static TextureRegion sGoodsPlateRegion;

    /**
     * Null for the add-friend slot; every method that reads it checks that case first.
     */
    private SkybridgeMarketView.UserData mData;
    private int mIndex;
    private IUserTowerDelegate mDelegate;

    private Rectangle mTower;
    private Entity mGoods;
    private AlignedText mCooldownLabel;
    /**
     * Built on the first cooldown and reused; it is registered again each time a cooldown starts.
     */
    private TimerHandler mCooldownTimer;
    private boolean mSelected;
    /**
     * Set on press and cleared on release or cancel, so a release that did not start here is no
     * click.
     */
    private boolean mPressed;
    /**
     * True while the good rises; a second arrival cannot buy it twice meanwhile.
     */
    private boolean mShopping;

    /**
     * Must run before any tower is built; the market reads the slot width right after.
     */
    public static void initUserTowerRegion() {
        // Slot width in scaled units; the gap WIDTH_OFFSET is taken out of it when the rectangle
        // is drawn.
        sWidth = 100 * ContentScale.instance().getScaleFactor();
        sGoodsPlateRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("shoppingitem_bg.png");
    }

    public static void releaseRegions() {
        sGoodsPlateRegion = null;
    }

    /**
     * Width of one tower slot, gaps included.
     */
    public static float getWidth() {
        return sWidth;
    }

    public SkybridgeUserTowerView(SkybridgeMarketView.UserData data, int index, IUserTowerDelegate delegate) {
        mData = data;
        mIndex = index;
        mDelegate = delegate;

        float scale = ContentScale.instance().getScaleFactor();
        // taller towers for more floors, kept inside the market's 200 unit touch band
        float height = scale * (data == null ? 60 : Math.min(40 + 2 * data.floorCount, 130));
        float centerX = sWidth / 2;
        // Spans y from -height to 0 so the foot sits on the origin, inset by half the gap on each
        // side. With scale 1 and 10 floors, height is 40+20 = 60 and the rectangle is 80 by 60 at
        // (10, -60). At 45 floors or more it stays 130 high.
        mTower = new Rectangle(WIDTH_OFFSET / 2, -height, sWidth - WIDTH_OFFSET, height, DreamheightsActivity.getInstance().getVertexBufferObjectManager());
        attachChild(mTower);

        IFont font = ResourceLocator.instance().getStrokeFont(ResourceLocator.BryantFontPrimary);
        String title;
        if (data == null) {
            title = LocalizationManager.getInstance().translate("Main", "AddFriends");
        } else {
            // The game name is preferred; if both names are null, the empty string is used below.
            title = data.name != null ? data.name : data.facebookName;
        }
        // The title sits 20 scaled units above the tower's top.
        attachChild(new AlignedText(centerX, -height - 20 * scale, font, title != null ? title : "", HorizontalAlign.CENTER));

        // The add-friend slot gets no label, good or timer, so only the colour is set.
        if (data == null) {
            updateTowerColor();
            return;
        }

        // Centred halfway up the tower, where the good is placed, and hidden until a cooldown
        // starts.
        mCooldownLabel = new AlignedText(centerX, -height / 2, font, "", 8, HorizontalAlign.CENTER);
        mCooldownLabel.setVisible(false);
        attachChild(mCooldownLabel);

        // Rebuilt towers continue a cooldown that is still running from lastVisit.
        if (isInCooldown()) {
            enterCooldown();
        } else {
            // A lastVisit of 0 means never visited, so a new user reports no expiry.
            if (data.lastVisit != 0) {
                // visited long enough ago: the owner is out of cooldown
                mDelegate.onCooldownExpired(mIndex);
            }
            // With no good, mGoods stays null and a click-arrival buys nothing.
            if (data.goods != null) {
                // the good for sale, on its plate, centred on the tower
                mGoods = new Entity(centerX, -height / 2);
                if (sGoodsPlateRegion != null) {
                    // Each sprite is shifted by half its size so both centre on mGoods; the good
                    // is attached second and drawn over the plate.
                    mGoods.attachChild(new TowerSprite(-sGoodsPlateRegion.getWidth() / 2, -sGoodsPlateRegion.getHeight() / 2, sGoodsPlateRegion));
                }
                // A good with no "-big" region shows just the plate.
                TextureRegion goodsRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion(data.goods + "-big.png");
                if (goodsRegion != null) {
                    mGoods.attachChild(new TowerSprite(-goodsRegion.getWidth() / 2, -goodsRegion.getHeight() / 2, goodsRegion));
                }
                attachChild(mGoods);
            }
        }
        // Runs after the cooldown decision so the colour matches it.
        updateTowerColor();
    }

    /**
     * Receives the press, its release and the market's cancel when a press turns into a scroll; a
     * release after a press on this tower is a click.
     */
    public boolean onTouch(TouchEvent touchEvent) {
        // Always returns true, consuming every touch it receives.
        if (touchEvent.isActionDown()) {
            mPressed = true;
        } else if (touchEvent.isActionUp()) {
            if (mPressed) {
                mPressed = false;
                mDelegate.onUserTowerClick(mIndex);
            }
        } else if (touchEvent.isActionCancel()) {
            mPressed = false;
        }
        return true;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
        updateTowerColor();
    }

    /**
     * Carter only passing by does nothing; he shops when he was sent here by a click.
     */
    public void onCarterArrivated() {
    }

    /**
     * The add-friend slot turns the arrival into a friend request. Other towers sell only when
     * idle, stocked and out of cooldown.
     */
    public void onCarterArrivatedWithClick() {
        if (mData == null) {
            mDelegate.onAddFriendRequest(mIndex);
            return;
        }
        if (mShopping || mGoods == null || isInCooldown()) {
            return;
        }

        // the good rises off the tower, then it is Carter's
        mShopping = true;
        // Negative y is up, so the good rises 60 scaled units above where it rests.
        float y = mGoods.getY();
        mGoods.registerEntityModifier(new MoveYModifier(SHOPPING_DURATION, y, y - 60 * ContentScale.instance().getScaleFactor(), new IEntityModifier.IEntityModifierListener() {
            @Override
            public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
            }

            @Override
            public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
                // The purchase completes only when the rise finishes; a modifier cleared by unload
                // never gets here.
                onGoodShopped();
            }
        }));
    }

    public boolean isShopping() {
        return mShopping;
    }

    /**
     * Stops the timer and the rise first, then detaches. With the delegate null, a timer tick
     * cannot report expiry.
     */
    public void unload() {
        if (mCooldownTimer != null) {
            unregisterUpdateHandler(mCooldownTimer);
        }
        if (mGoods != null) {
            mGoods.clearEntityModifiers();
        }
        detachChildren();
        mDelegate = null;
    }

    private void onGoodShopped() {
        mShopping = false;
        // Hidden, not detached: mGoods stays non-null, and the cooldown is what blocks a second
        // buy.
        mGoods.setVisible(false);
        // stamped before the delegate copies the user into the cooldown list
        mData.lastVisit = System.currentTimeMillis();
        enterCooldown();
        updateTowerColor();
        mDelegate.onShopGoodAndEnterCoolDown(mIndex);
    }

    /**
     * Requires mData. With lastVisit T, the cooldown lasts until T plus 23 hours, exclusive.
     */
    private boolean isInCooldown() {
        return mData.lastVisit != 0 && System.currentTimeMillis() < mData.lastVisit + COOLDOWN_MILLIS;
    }

    private void enterCooldown() {
        updateCooldownLabel();
        mCooldownLabel.setVisible(true);
        // Repeats every second, created once per tower.
        if (mCooldownTimer == null) {
            mCooldownTimer = new TimerHandler(1.0f, true, new ITimerCallback() {
                @Override
                public void onTimePassed(TimerHandler pTimerHandler) {
                    if (isInCooldown()) {
                        updateCooldownLabel();
                    } else {
                        // Unregistered but kept, so a later cooldown reuses the same handler.
                        unregisterUpdateHandler(mCooldownTimer);
                        mCooldownLabel.setVisible(false);
                        updateTowerColor();
                        if (mDelegate != null) {
                            mDelegate.onCooldownExpired(mIndex);
                        }
                    }
                }
            });
        }
        registerUpdateHandler(mCooldownTimer);
    }

    /**
     * Time left as hours:minutes, e.g. 22:59 right after shopping.
     */
    private void updateCooldownLabel() {
        // Integer division truncates. A few milliseconds after shopping, about 82,799,990 ms
        // remain, which is 1379 minutes, shown as 22:59.
        long minutesLeft = (mData.lastVisit + COOLDOWN_MILLIS - System.currentTimeMillis()) / DateUtils.MINUTE_IN_MILLIS;
        mCooldownLabel.setText(String.format("%d:%02d", minutesLeft / 60, minutesLeft % 60));
    }

    private void updateTowerColor() {
        // mData is checked first because isInCooldown reads it; the add-friend slot uses only the
        // plain and selected colours.
        if (mData != null && isInCooldown()) {
            mTower.setColor(COOLDOWN_TOWER_COLOR);
        } else {
            mTower.setColor(mSelected ? SELECTED_TOWER_COLOR : TOWER_COLOR);
        }
    }
}
