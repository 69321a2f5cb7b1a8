/*
 * Plays a "landmark reached" celebration and then offers a not-now button and a Facebook share
 * button. The constructor loads the sprite sheets and builds the whole scene at once: background,
 * shine animation, labels, buttons, cleared mark and a shake sequence. setLandmarkThumbnail fills
 * in the per-landmark picture and text. onAttached restarts a timed chain with touch and hard keys
 * disabled. The chain runs: delay, then the mark shrinks into place while the shine freezes on its
 * last frame, then the background shakes. The first finished shake step re-enables input. Both
 * buttons and the back key report to the delegate, whose flag tells whether Facebook was chosen.
 */
package com.meldelix.dreamheights.view.dialog;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.controller.LocalizationManager;
import com.meldelix.dreamheights.mesh.TextureLoadHelper;
import com.meldelix.dreamheights.view.AlignedText;
import com.meldelix.dreamheights.view.ContentScale;
import com.meldelix.dreamheights.view.HardKeyManager;
import com.meldelix.dreamheights.view.ResourceLocator;
import com.meldelix.dreamheights.view.TouchEventDispatcher;
import com.meldelix.dreamheights.view.TowerSprite;
import com.meldelix.dreamheights.view.widget.ImageButton;

import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.DelayModifier;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.MoveModifier;
import org.andengine.entity.modifier.ScaleAtModifier;
import org.andengine.entity.modifier.SequenceEntityModifier;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.extension.texturepacker.opengl.texture.util.texturepacker.TexturePackTextureRegionLibrary;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.font.IFont;
import org.andengine.opengl.texture.ITexture;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.color.Color;
import org.andengine.util.modifier.IModifier;

public class LandmarkAchievedDialog extends PopupDialog implements
        IEntityModifier.IEntityModifierListener, ImageButton.IImageButtonDelegate,
        SequenceEntityModifier.ISubSequenceShapeModifierListener {
    /**
     * The flag is true only for the Facebook button; the not-now button and the back key pass
     * false.
     */
    public interface ILandmarkRewardDialogDelegate {
        void dialogFinishUICallBack(boolean isFb);
    }

    public LandmarkAchievedDialog(float pWidth, float pHeight) {
        super(pWidth, pHeight);
        final String shineNamePattern = "shine%04d.png";

        DreamheightsActivity.getInstance().getSpriteSheetManager()
                .addSpriteSheetRefCount(LANDMARK_DIALOG_SHEET);
        DreamheightsActivity.getInstance().getSpriteSheetManager()
                .addSpriteSheetRefCount(DREAM_JOB_SHINE_SHEET);
        // The references taken here count as held, so the first onAttached does not add a second
        // pair; each later attach after a detach takes them again.
        mSheetRefsHeld = true;
        TexturePackTextureRegionLibrary lib = DreamheightsActivity
                .getInstance().getSpriteSheetManager()
                .getLibByName(DREAM_JOB_SHINE_SHEET);

        mContainer = new Rectangle(0, 0, pWidth, pHeight, DreamheightsActivity
                .getInstance().getVertexBufferObjectManager());
        mContainer.setColor(ResourceLocator.TransparentColor);
        attachChild(mContainer);

        // background
        TextureRegion bg = DreamheightsActivity.getInstance()
                .getSpriteSheetManager().getRegion("landmarkrewardbg.png");
        // Centers the background inside the full-size container.
        mBackground = new TowerSprite((pWidth - bg.getWidth()) / 2,
                (pHeight - bg.getHeight()) / 2, bg);
        mContainer.attachChild(mBackground);

        TextureRegion[] shineRegion = new TextureRegion[SHINE_FRAME_COUNT];
        for (int i = 0; i < SHINE_FRAME_COUNT; i++) {
            // Frame i+1 is formatted with four digits, so the eight frames are shine0001.png
            // through shine0008.png.
            shineRegion[i] = lib.get(String.format(shineNamePattern, i + 1));
        }
        float shineWidth = 0;
        if (shineRegion[SHINE_FRAME_COUNT - 1] != null) {
            shineWidth = shineRegion[0].getWidth();
        }
        float shineYOffset = 10 * ContentScale.instance().getScaleFactor();

        ITexture texture = DreamheightsActivity.getInstance()
                .getSpriteSheetManager().getTextureByName(DREAM_JOB_SHINE_SHEET);
        mShineRegion = new TiledTextureRegion(texture, shineRegion);
        // The animated shine and a static copy of the last frame sit at the same spot; onAttached
        // shows the animation and onModifierFinished swaps to the static frame once the mark
        // appears.
        mShineSprite = new AnimatedSprite(
                (mBackground.getWidth() - shineWidth) / 2, shineYOffset,
                mShineRegion, DreamheightsActivity.getInstance()
                        .getVertexBufferObjectManager());
        mShineStatic = new TowerSprite(
                (mBackground.getWidth() - shineWidth) / 2, shineYOffset,
                shineRegion[SHINE_FRAME_COUNT - 1]);
        mBackground.attachChild(mShineSprite);
        mBackground.attachChild(mShineStatic);

        // labels
        IFont towerFont = ResourceLocator.instance().getFont("DreamHeights");

        // Height and description labels are centered at half the background width, 138 and 153
        // scaled pixels down.
        float heightYOffset = (138) * ContentScale.instance().getScaleFactor();
        float descrtionYOffset = (153) * ContentScale.instance()
                .getScaleFactor();
        // Placeholder text, replaced by setLandmarkThumbnail.
        mHeightLabel = new AlignedText(bg.getWidth() / 2f, heightYOffset,
                towerFont, new String(new byte[5], 0, 5), HorizontalAlign.CENTER);
        mHeightLabel.setColor(ResourceLocator.BrownText);
        mDescriptionLabel = new AlignedText(bg.getWidth() / 2f,
                descrtionYOffset, towerFont, new String(new byte[50], 0, 50),
                HorizontalAlign.CENTER);
        mDescriptionLabel.setColor(ResourceLocator.BrownText);

        mBackground.attachChild(mDescriptionLabel);
        mBackground.attachChild(mHeightLabel);

        // not now button
        TextureRegion notNowBtnTexture = DreamheightsActivity.getInstance()
                .getSpriteSheetManager().getRegion("button_gray_small.png");
        String notNow = LocalizationManager.getInstance().translate("Menu",
                "NocashNotnow");
        mBtnNotNow = new ImageButton(notNow, notNowBtnTexture, null, null,
                towerFont, BTN_ID_NOTNOW, this, true);
        // Places the button bottom half a button height minus 10 scaled pixels below the
        // background bottom, so the button hangs over the lower edge; the Facebook button uses the
        // same rule.
        float pY = mBackground.getHeight() - mBtnNotNow.getHeight() / 2
                - 10 * ContentScale.instance().getScaleFactor();
        float pX = 10 * ContentScale.instance().getScaleFactor();
        mBtnNotNow.setPosition(pX, pY);
        mBtnNotNow.setColor(Color.WHITE);
        mBackground.attachChild(mBtnNotNow);

        // share on facebook
        TextureRegion facebookTexture = DreamheightsActivity.getInstance()
                .getSpriteSheetManager().getRegion("share_facebook.png");
        mBtnFacebook = new ImageButton(null, facebookTexture, null, null, null, BTN_ID_FACEBOOK, this,
                true);
        pY = mBackground.getHeight() - mBtnFacebook.getHeight() / 2
                - 10 * ContentScale.instance().getScaleFactor();
        // Right-aligns the Facebook button 13 scaled pixels in from the background's right edge.
        pX = mBackground.getWidth() - 13 * ContentScale.instance().getScaleFactor()
                - mBtnFacebook.getWidth();
        mBtnFacebook.setPosition(pX, pY);
        mBackground.attachChild(mBtnFacebook);

        String facebook = LocalizationManager.getInstance().translate("Menu",
                "LandMarkShare");
        AlignedText shareLabel = new AlignedText(0, 0, towerFont, facebook,
                HorizontalAlign.CENTER);
        pX = 60 * ContentScale.instance().getScaleFactor();
        pY = 20 * ContentScale.instance().getScaleFactor();
        shareLabel.setPosition(pX, pY);
        shareLabel.setColor(Color.WHITE);
        mBtnFacebook.attachChild(shareLabel);

        float markXOffset = 172 * ContentScale.instance().getScaleFactor();
        float markYOffset = 44 * ContentScale.instance().getScaleFactor();
        TextureRegion markRegion = DreamheightsActivity.getInstance()
                .getSpriteSheetManager().getRegion("landmarkcleared.png");
        // The mark hangs on the container, not the background, so the shake does not move it; its
        // position adds fixed offsets to the background's centered position.
        mClearedMark = new TowerSprite(mBackground.getX() + markXOffset,
                mBackground.getY() + markYOffset, markRegion);
        mContainer.attachChild(mClearedMark);

        // With this as listener, the end of the delay drives the next stage in onModifierFinished.
        mMarkDelayModifier = new DelayModifier(DELAY_PERIOD, this);
        // Scales the mark around its center from MARK_SCALE_UP down to 1.
        mMarkScaleModifier = new ScaleAtModifier(MARK_SCALE_PERIOD,
                MARK_SCALE_UP, 1, mClearedMark.getWidth() / 2,
                mClearedMark.getHeight() / 2, this);

        // Five offset points give four moves, each from point i to point i+1: origin, (-15,-10),
        // (-5,5), (5,3), back to origin, in scaled pixels. The background ends where it started.
        mDialogMoveModifiers = new MoveModifier[DIALOG_SHAKE_OFFSET.length - 1];
        for (int i = 0; i < mDialogMoveModifiers.length; i++) {
            mDialogMoveModifiers[i] = new MoveModifier(DIALOG_MOVE_PERIOD,
                    mBackground.getX() + DIALOG_SHAKE_OFFSET[i][0],
                    mBackground.getX() + DIALOG_SHAKE_OFFSET[i + 1][0],
                    mBackground.getY() + DIALOG_SHAKE_OFFSET[i][1],
                    mBackground.getY() + DIALOG_SHAKE_OFFSET[i + 1][1]);
        }
        mDialogShakeModifier = new SequenceEntityModifier(mDialogMoveModifiers);
        // Only the sub-sequence listener is set, so the shake's progress is seen in
        // onSubSequenceFinished rather than onModifierFinished.
        mDialogShakeModifier.setSubSequenceModifierListener(this);
    }

    public void setLandmarkThumbnail(final String thumbnail,
                                     final String description, final int height) {
        // Detaches the previous thumbnail and unloads its texture before loading a new one, so
        // repeated calls do not keep old thumbnails on screen.
        if (mThumbnail != null) {
            mThumbnail.detachSelf();
            ITextureRegion textureRegion = mThumbnail.getTextureRegion();
            ITexture texture = textureRegion.getTexture();
            texture.unload();
        }

        float thumbnailYOffset = 55 * ContentScale.instance().getScaleFactor();
        TextureRegion thumbnailRegion = TextureLoadHelper
                .loadTextureRegionFromAssets(thumbnail, DreamheightsActivity
                        .getInstance().getTextureManager());
        // If the asset cannot be loaded, no new thumbnail is shown, but both labels are still
        // updated.
        if (thumbnailRegion != null) {
            mThumbnail = new TowerSprite(
                    (mBackground.getWidth() - thumbnailRegion.getWidth()) / 2,
                    thumbnailYOffset, thumbnailRegion);
            mBackground.attachChild(mThumbnail);
        }
        mDescriptionLabel.setText(description);
        // A height of 120 shows as "120 M".
        mHeightLabel.setText(String.format("%d M", height));
    }

    @Override
    public void onButtonClicked(int controlID) {
        // No null check here, unlike onBackKeyPressed, so setDelegate must be called before either
        // button can be pressed.
        if (controlID == BTN_ID_NOTNOW) {
            mDelegate.dialogFinishUICallBack(false);
        } else if (controlID == BTN_ID_FACEBOOK) {
            mDelegate.dialogFinishUICallBack(true);
        }
    }

    @Override
    public boolean onTouch(TouchEvent _event) {
        // The buttons get the event first; only an unclaimed touch falls through to PopupDialog.
        if (mBtnNotNow.onTouch(_event) || mBtnFacebook.onTouch(_event)) {
            return true;
        } else {
            return super.onTouch(_event);
        }
    }

    @Override
    public void onAttached() {
        super.onAttached();
        // Retakes the sheet references only if a previous onDetached released them.
        if (!mSheetRefsHeld) {
            DreamheightsActivity.getInstance().getSpriteSheetManager()
                    .addSpriteSheetRefCount(LANDMARK_DIALOG_SHEET);
            DreamheightsActivity.getInstance().getSpriteSheetManager()
                    .addSpriteSheetRefCount(DREAM_JOB_SHINE_SHEET);
            mSheetRefsHeld = true;
        }
        // Resets the mark state and delay, so every attach replays the full sequence from the
        // start.
        mClearedMark.setVisible(false);
        mDelayingToShowMark = true;
        mClearedMark.clearEntityModifiers();
        mMarkDelayModifier.reset();
        mClearedMark.registerEntityModifier(mMarkDelayModifier);

        mShineStatic.setVisible(false);
        mShineSprite.setVisible(true);
        // Each shine frame lasts 100 ms.
        mShineSprite.animate(SHINE_FRAME_DURATION);

        // Input stays off until onSubSequenceFinished turns it back on during the shake.
        TouchEventDispatcher.getInstance().disable();
        HardKeyManager.getInstance().disable();
    }

    @Override
    public void onDetached() {
        super.onDetached();
        // The flag makes the references drop once, even if onDetached runs again without a new
        // attach.
        if (!mSheetRefsHeld) {
            return;
        }
        mSheetRefsHeld = false;
        DreamheightsActivity.getInstance().getSpriteSheetManager()
                .removeSpriteSheetRefCount(DREAM_JOB_SHINE_SHEET);
        DreamheightsActivity.getInstance().getSpriteSheetManager()
                .removeSpriteSheetRefCount(LANDMARK_DIALOG_SHEET);
    }

    public void setDelegate(ILandmarkRewardDialogDelegate delegate) {
        this.mDelegate = delegate;
    }

    @Override
    public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
    }

    @Override
    public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
        // The delay and the scale modifiers both report here; the two flags tell which one
        // finished, so the stages run in order: delay, scale, shake.
        if (mDelayingToShowMark) {
            mDelayingToShowMark = false;
            mClearedMark.setScaleCenter(mClearedMark.getWidth() / 2,
                    mClearedMark.getHeight() / 2);
            // Starts at 10 times size around the mark's center, then the scale modifier shrinks it
            // to 1 over 0.6 s, after the 1.6 s delay.
            mClearedMark.setScale(MARK_SCALE_UP);
            mClearedMark.setVisible(true);
            mMarkScaleModifier.reset();
            mClearedMark.registerEntityModifier(mMarkScaleModifier);
            mScalingMark = true;

            mShineSprite.stopAnimation();
            mShineSprite.setVisible(false);
            mShineStatic.setVisible(true);

        } else if (mScalingMark) {
            mScalingMark = false;
            // Clears leftover modifiers on the background so a replayed shake does not stack on an
            // old one.
            mBackground.clearEntityModifiers();
            mDialogShakeModifier.reset();
            mBackground.registerEntityModifier(mDialogShakeModifier);
        }
    }

    @Override
    public void onSubSequenceStarted(IModifier<IEntity> pModifier, IEntity pItem, int pIndex) {

    }

    @Override
    public void onSubSequenceFinished(IModifier<IEntity> pModifier, IEntity pItem, int pIndex) {
        // Runs as each of the four 0.05 s shake steps ends; re-enabling on the first step already
        // restores input, and later calls repeat it.
        TouchEventDispatcher.getInstance().enable();
        HardKeyManager.getInstance().enable();
    }

    @Override
    public boolean onBackKeyPressed() {
        // The back key counts as "not now" when a delegate is set, then defers to PopupDialog.
        if (mDelegate != null) {
            mDelegate.dialogFinishUICallBack(false);
        }
        return super.onBackKeyPressed();
    }

    private final int BTN_ID_NOTNOW = 100;
    private final int BTN_ID_FACEBOOK = 101;

    /**
     * Timeline after attach: 1.6 s delay, 0.6 s mark scale, then four 0.05 s shake steps, about
     * 2.4 s in total.
     */
    private static final float DIALOG_MOVE_PERIOD = 0.05f;
    private static final float MARK_SCALE_PERIOD = 0.6f;
    private static final float MARK_SCALE_UP = 10.0f;
    private static final float DELAY_PERIOD = 1.6f;

    private static final int SHINE_FRAME_COUNT = 8;
    private static final int SHINE_FRAME_DURATION = 100;

    private static final String DREAM_JOB_SHINE_SHEET = "dreamjob-shine.pvr.ccz";
    private static final String SHINE_NAME_PATTERN = "shine%04d.png";
    private static final String LANDMARK_DIALOG_SHEET = "landmark-sprite-sheet.pvr.ccz";

    private Rectangle mContainer;
    private Sprite mBackground;

    private TiledTextureRegion mShineRegion;
    private AnimatedSprite mShineSprite;
    private Sprite mShineStatic;
    private Sprite mThumbnail;
    private AlignedText mHeightLabel;
    private AlignedText mDescriptionLabel;
    ImageButton mBtnNotNow;
    ImageButton mBtnFacebook;
    private Sprite mClearedMark;
    private DelayModifier mMarkDelayModifier;
    private ScaleAtModifier mMarkScaleModifier;

    private MoveModifier[] mDialogMoveModifiers;
    private SequenceEntityModifier mDialogShakeModifier;

    private boolean mDelayingToShowMark;
    private boolean mScalingMark;
    private boolean mSheetRefsHeld;

    /**
     * Offsets are scaled when the class loads; the first and last rows must stay at zero so the
     * shake starts and ends at the centered position.
     */
    private final static float[][] DIALOG_SHAKE_OFFSET = {
            {0, 0},
            { -15 * ContentScale.instance().getScaleFactor(), -10 * ContentScale.instance().getScaleFactor() }, {
            -5 * ContentScale.instance().getScaleFactor(), 5 * ContentScale.instance().getScaleFactor() }, {
            5 * ContentScale.instance().getScaleFactor(), 3 * ContentScale.instance().getScaleFactor() }, {0, 0}};

    private ILandmarkRewardDialogDelegate mDelegate;
}
