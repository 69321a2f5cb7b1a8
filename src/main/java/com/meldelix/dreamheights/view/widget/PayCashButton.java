/*
 * Builds a two-stage purchase button. In the first stage a pay sprite shows a price label and an
 * optional icon; in the second, a hidden cancel/confirm pair appears after the first tap. Touches
 * arrive through onTouch, are converted to local coordinates and are tested against three
 * rectangles. mWaitingForConfirm picks which rectangles are live, and mWaitingForTouchUp pairs
 * each press with its release. On the first release the controller's cash is checked: with enough,
 * the pay sprite shrinks and onModifierFinished then swaps in the confirm pair; with too little, a
 * NeedCashDialog opens. Confirming or cancelling shrinks the pair and restores the pay sprite, and
 * only confirming notifies the delegate.
 */
package com.meldelix.dreamheights.view.widget;

import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.audio.TowerAudioLibrary;
import com.meldelix.dreamheights.controller.LocalizationManager;
import com.meldelix.dreamheights.ui.MinimumClickableRectHelper;
import com.meldelix.dreamheights.view.AlignedText;
import com.meldelix.dreamheights.view.ContentScale;
import com.meldelix.dreamheights.view.TouchEventDispatcher;
import com.meldelix.dreamheights.view.TowerSprite;
import com.meldelix.dreamheights.view.TowerView;
import com.meldelix.dreamheights.view.dialog.NeedCashDialog;

import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.ScaleModifier;
import org.andengine.entity.sprite.Sprite;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.font.IFont;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.modifier.IModifier;

/**
 * Touch events drive the state, and the shared scale-down modifier reports back here through the
 * modifier listener when a shrink ends.
 */
public class PayCashButton extends Entity implements TouchEventDispatcher.ITouchEventListener, IEntityModifier.IEntityModifierListener {

  private RectF mConfirmRectF;
  private IFont mLableFont;
  private RectF mNormalRectF;
  private int mControlID;
  private IPayCashButtonDelegate mDelegate;
  /**
   * Reused buffers for the scene-space touch point and its local conversion, so onTouch allocates
   * nothing per event.
   */
  private float[] mTouchPoint = new float[2];
  private float[] mConvPoint = new float[2];
  /**
   * Set between a press that landed on a live part and its release or cancel; while it is set,
   * further presses are ignored.
   */
  private boolean mWaitingForTouchUp;
  /**
   * True while the cancel/confirm pair is the active state; onModifierFinished also reads it to
   * decide which part to show.
   */
  private boolean mWaitingForConfirm;
  private Sprite mNormalButtonSprite;
  private Entity mConfirmButtonContainer;
  private Sprite mConfirmButtonSprite;
  private Sprite mCancelButtonSprite;
  private RectF mCancelRectF;
  /**
   * This one scale-up modifier is shared by all three sprites and is reset before each
   * registration.
   */
  private ScaleModifier mScaleUpModifier;
  /**
   * Created on the first shrink, with this object as its listener.
   */
  private ScaleModifier mScaleDownModifier;
  private boolean mLargeButton;
  /**
   * Price compared against the controller's cash on the first release.
   */
  private int mCash;

  /**
   * Looks up both regions by name in the sprite sheet; a null or empty iconPath means the button
   * has no icon.
   */
  public PayCashButton(String aStr, String imagePath, String iconPath, IFont lableFont, int controlID, IPayCashButtonDelegate delegate, int cash, boolean bLargeButton) {
    TextureRegion buttonBackgroundRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion(imagePath);
    TextureRegion iconRegion = null;
    if (iconPath != null && iconPath.length() > 0) {
      iconRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion(iconPath);
    }
    mLargeButton = bLargeButton;
    createControls(aStr, buttonBackgroundRegion, iconRegion, lableFont, controlID, delegate, cash);
  }

  public PayCashButton(String aStr, TextureRegion buttonBackgroundRegion, TextureRegion iconRegion, IFont lableFont, int controlID, IPayCashButtonDelegate delegate, int cash, boolean bLargeButton) {
    mLargeButton = bLargeButton;
    createControls(aStr, buttonBackgroundRegion, iconRegion, lableFont, controlID, delegate, cash);
  }

  /**
   * Called once from each constructor; layout uses texture pixels, and the margins are multiplied
   * by the ContentScale factor.
   */
  private void createControls(String aStr, TextureRegion buttonBackgroundRegion, TextureRegion iconRegion, IFont lableFont, int controlID, IPayCashButtonDelegate delegate, int cash) {
    mLableFont = lableFont;
    mDelegate = delegate;
    mControlID = controlID;
    mCash = cash;
    mNormalButtonSprite = new TowerSprite(0.0f, 0.0f, buttonBackgroundRegion);

    float iconRightSide = 0.0f;
    if (iconRegion != null) {
      // The icon sits 30 pixels from the left, vertically centered, and its right edge becomes the
      // label's left offset.
      Sprite cashSprite = new TowerSprite(30, (buttonBackgroundRegion.getHeight() - iconRegion.getHeight())/2, iconRegion);
      mNormalButtonSprite.attachChild(cashSprite);
      iconRightSide = cashSprite.getX() + cashSprite.getWidth();
    }
    
    float factor = ContentScale.instance().getScaleFactor();
    
    AlignedText cashText = new AlignedText(0, 0, lableFont, aStr, HorizontalAlign.LEFT);
    float cashTextOffsetX = iconRightSide;
    float cashTextOffsetY = (mNormalButtonSprite.getHeight() - cashText.getHeight())/2;
    
    float textWidth = cashText.getWidth();
    // With an icon, the label is shrunk from its left edge to leave a 10-unit margin. For example,
    // a 200-wide button with the icon ending at 70 and factor 1 gives a target of 120, so a
    // 150-wide label scales to 0.8.
    if (cashTextOffsetX > 0) {
      float targetWidth = mNormalButtonSprite.getWidth() - cashTextOffsetX - 10 * factor;
      if (textWidth > targetWidth) {
       cashText.setScaleCenterX(0.0f);
       cashText.setScale(targetWidth / textWidth);
       cashText.setPosition(cashTextOffsetX, cashTextOffsetY);
      }
    } else {
      // Without an icon, the label may use the full width minus 20 scaled units.
      float targetWidth = mNormalButtonSprite.getWidth() - 20 * factor;
      if (textWidth > targetWidth) {
        cashText.setScale(targetWidth / cashText.getWidth());
        float newX =  (mNormalButtonSprite.getWidth() - targetWidth) / 2.0f;

        cashText.setScaleCenterX(0.0f);
        cashText.setPosition(newX, cashTextOffsetY);
      }
    }

    cashText.setPosition(cashTextOffsetX, cashTextOffsetY);
    mNormalButtonSprite.attachChild(cashText);
    attachChild(mNormalButtonSprite);

    // The hit area starts as the sprite bounds and may be widened by MinimumClickableRectHelper,
    // so it can exceed the drawn button.
    mNormalRectF = new RectF();
    mNormalRectF.left = 0;
    mNormalRectF.top = 0;
    mNormalRectF.right = mNormalButtonSprite.getWidth();
    mNormalRectF.bottom = mNormalButtonSprite.getHeight();
    MinimumClickableRectHelper.guaranteeMinimumClickableRect(mNormalRectF);
    // Scaling about the center keeps the press pulse and the shrink in place.
    mNormalButtonSprite.setScaleCenter( mNormalButtonSprite.getWidth()/2, mNormalButtonSprite.getHeight()/2);
    // Grows the pressed sprite from 1.0 to 1.15 over 0.08 seconds.
    mScaleUpModifier = new ScaleModifier(0.08F, 1.0F, 1.15F);

    // confirm buttons
    mConfirmButtonContainer = new Entity();
    // The cancel half sits at the origin, overlapping the pay area; mWaitingForConfirm, not
    // position, decides which of the two a touch hits.
    TextureRegion confirm_left_TextureRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("button_confirm_left.png");
    mCancelButtonSprite = new TowerSprite(0f, 0f, confirm_left_TextureRegion);
    mCancelRectF = new RectF();
    mCancelRectF.left = mCancelButtonSprite.getX();
    mCancelRectF.top = mCancelButtonSprite.getY();
    mCancelRectF.right = mCancelButtonSprite.getWidth() + mCancelButtonSprite.getX();
    mCancelRectF.bottom = mCancelButtonSprite.getHeight() + mCancelButtonSprite.getY();
    MinimumClickableRectHelper.guaranteeMinimumClickableRect(mCancelRectF);
    // Cancel scales about its right edge and confirm about its left, so each pulse grows away from
    // the seam between them.
    mCancelButtonSprite.setScaleCenter(mCancelRectF.right, mCancelButtonSprite.getHeight()/2);
    mConfirmButtonContainer.attachChild(mCancelButtonSprite);

    String confirmright;
    // Large buttons use the full-width confirm graphic, others the short one.
    if (mLargeButton) {
      confirmright = "button_confirm_right.png";
    } else {
      confirmright = "button_confirm_right_short.png";
    }
    TextureRegion confirmrightTextureRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion(confirmright);
    // Confirm starts at the cancel rectangle's right edge, so any widening of that rectangle also
    // shifts the confirm sprite.
    mConfirmButtonSprite = new TowerSprite(mCancelRectF.right, 0f, confirmrightTextureRegion);

    mConfirmRectF = new RectF();
    mConfirmRectF.left = mConfirmButtonSprite.getX();
    mConfirmRectF.top = mConfirmButtonSprite.getY();
    mConfirmRectF.right = mConfirmButtonSprite.getX() + mConfirmButtonSprite.getWidth();
    mConfirmRectF.bottom = mConfirmButtonSprite.getY() + mConfirmButtonSprite.getHeight();
    MinimumClickableRectHelper.guaranteeMinimumClickableRect(mConfirmRectF);
    mConfirmButtonSprite.setScaleCenter(mConfirmRectF.left, mConfirmButtonSprite.getHeight()/2);
    mConfirmButtonContainer.attachChild(mConfirmButtonSprite);

    String confirmString = LocalizationManager.getInstance().translate("Menu", "Confirm");
    AlignedText confirmText = new AlignedText(0, 0, mLableFont, confirmString, HorizontalAlign.LEFT);
    float confirmTextOffsetX = (mConfirmButtonSprite.getWidth() - confirmText.getWidth())/2;
    float confirmTextOffsetY = (mConfirmButtonSprite.getHeight() - confirmText.getHeight())/2;

    // If the centered label overruns, it is scaled to the remaining width less a 7-unit margin.
    // For example, a 100-wide sprite with a 120-wide label gives an offset of -10; since 120 >
    // 110, the scale becomes 103/120.
    if (confirmText.getWidth() > mConfirmButtonSprite.getWidth() - confirmTextOffsetX) {
      confirmText.setScale((mConfirmButtonSprite.getWidth() - confirmTextOffsetX - 7 * factor) / confirmText.getWidth());
    }

    confirmText.setPosition(confirmTextOffsetX, confirmTextOffsetY);
    mConfirmButtonSprite.attachChild(confirmText);
    mConfirmButtonContainer.setScaleCenter((confirm_left_TextureRegion.getWidth() + confirmrightTextureRegion.getWidth()) / 2, (confirm_left_TextureRegion.getHeight()+ confirmrightTextureRegion.getHeight())/2);
    attachChild(mConfirmButtonContainer);
    // The pair starts hidden, and only showConfirmButton reveals it.
    mConfirmButtonContainer.setVisible(false);
    }

  @Override
  public boolean onTouch(TouchEvent event) {
    boolean inBound = false;
    mTouchPoint[0] = event.getX();
    mTouchPoint[1] = event.getY();
    // Event coordinates are in scene space, while the rectangles are in this entity's local space.
    convertSceneToLocalCoordinates(mTouchPoint, mConvPoint);
    if (event.getAction() == TouchEvent.ACTION_DOWN) {
      inBound = false;
      if (mNormalRectF.contains(mConvPoint[0], mConvPoint[1]) ||
          mCancelRectF.contains(mConvPoint[0], mConvPoint[1]) ||
          mConfirmRectF.contains(mConvPoint[0], mConvPoint[1])) {
        inBound = true;
      }

      // A press arms only a part that is valid for the current state: pay in the normal state,
      // cancel or confirm in the confirm state.
      if (inBound && !mWaitingForTouchUp) {
        if (!mWaitingForConfirm && mNormalRectF.contains(mConvPoint[0], mConvPoint[1])) {
          mWaitingForTouchUp = true;
          mScaleUpModifier.reset();
          mNormalButtonSprite.registerEntityModifier(mScaleUpModifier);
        } else if (mWaitingForConfirm && mCancelRectF.contains(mConvPoint[0], mConvPoint[1])) {
          mWaitingForTouchUp = true;
          mScaleUpModifier.reset();
          mCancelButtonSprite.registerEntityModifier(mScaleUpModifier);
        } else if (mWaitingForConfirm && mConfirmRectF.contains(mConvPoint[0], mConvPoint[1])) {
          mWaitingForTouchUp = true;
          mScaleUpModifier.reset();
          mConfirmButtonSprite.registerEntityModifier(mScaleUpModifier);
        }
      }
    } else if (mWaitingForTouchUp && (event.getAction() == TouchEvent.ACTION_UP)) {
      inBound = false;
      if (!mWaitingForConfirm && mNormalRectF.contains(mConvPoint[0], mConvPoint[1])) {
        TowerAudioLibrary.instance().playSound(TowerAudioLibrary.SOUND_MENU_CLICK);
        int curCash = DreamheightsApplication.getController().getCash();
        // A negative value is a shortfall: with 50 cash and a price of 80 this is -30, and the
        // dialog receives 30.
        int needCash = curCash - mCash;
        if (needCash >= 0) {
          switchToConfirmButton();
        } else {
          popupNeedCashDialog(needCash);
          if (mDelegate != null) {
            mDelegate.ztrackLackOfCash(mControlID, mCash);
          }
        }
        inBound = true;
      } else if (this.mWaitingForConfirm && mCancelRectF.contains(mConvPoint[0], mConvPoint[1])) {
        TowerAudioLibrary.instance().playSound(TowerAudioLibrary.SOUND_MENU_CLICK);
        switchToNormalButton();
        inBound = true;
      } else if (mWaitingForConfirm && mConfirmRectF.contains(mConvPoint[0], mConvPoint[1])) {
        // Plays the cash sound, starts restoring the pay state, then notifies the delegate with
        // this button's control ID.
        TowerAudioLibrary.instance().playSound(TowerAudioLibrary.SOUND_HURRY_CASH);
        switchToNormalButton();
        if (mDelegate != null) {
          mDelegate.onPayCashButtonClicked(mControlID);
        }
        inBound = true;
      }
    } else if (mWaitingForTouchUp && (event.isActionCancel())) {
      mWaitingForTouchUp = false;
      this.mNormalButtonSprite.setScale(1.0f);
      this.mConfirmButtonSprite.setScale(1.0f);
    }

    return inBound;
  }

  /**
   * Clears both flags first, so the finished scale-down makes onModifierFinished call
   * showNormalButton. It reuses mScaleDownModifier, which only switchToConfirmButton or
   * popupNeedCashDialog create, so one of those must have run before.
   */
  public void switchToNormalButton() {
    mWaitingForTouchUp = false;
    mWaitingForConfirm = false;
    this.mScaleDownModifier.reset();
    this.mConfirmButtonContainer.registerEntityModifier(mScaleDownModifier);
  }

  /**
   * No gesture, double-tap or region handlers are supplied here; all input goes through onTouch.
   */
  @Override
  public GestureDetector.OnGestureListener getGestureListener() {
    return null;
  }

  @Override
  public GestureDetector.OnDoubleTapListener getDoubleTapListener() {
    return null;
  }

  @Override
  public Rect[] getTouchRegion() {
    return null;
  }

  /**
   * Shrinks the pay sprite as a confirm would, but leaves mWaitingForConfirm false, so the
   * finished shrink restores the pay sprite. The dialog is sized to the view and given the missing
   * amount.
   */
  public void popupNeedCashDialog(int needCash) {
    mWaitingForTouchUp = false;
    if (mScaleDownModifier == null) {
      mScaleDownModifier = new ScaleModifier(0.1F, 1.0F, 0.1F, this);
    } else {
      mScaleDownModifier.reset();
    }
    mNormalButtonSprite.registerEntityModifier(mScaleDownModifier);

    NeedCashDialog needCashModeDialog = new NeedCashDialog(TowerView.instance().getViewWidth(), TowerView.instance().getViewHeight(), -needCash);
    needCashModeDialog.show();
  }

  /**
   * Sets mWaitingForConfirm before starting the shrink so that onModifierFinished reveals the
   * confirm pair.
   */
  public void switchToConfirmButton() {
    mWaitingForConfirm = true;
    mWaitingForTouchUp = false;
    if (mScaleDownModifier == null) {
      mScaleDownModifier = new ScaleModifier(0.1F, 1.0F, 0.1F, this);
    } else {
      mScaleDownModifier.reset();
    }
    mNormalButtonSprite.registerEntityModifier(mScaleDownModifier);
  }

  /**
   * Resets every scale left behind by the shrink or the press pulse.
   */
  public void showConfirmButton() {
    mNormalButtonSprite.setVisible(false);
    mConfirmButtonContainer.setVisible(true);
    mConfirmButtonContainer.setScale(1f);
    mCancelButtonSprite.setScale(1f);
    mConfirmButtonSprite.setScale(1f);
  }

  private void showNormalButton() {
    mNormalButtonSprite.setVisible(true);
    mNormalButtonSprite.setScale(1f);
    mConfirmButtonContainer.setVisible(false);
  }

  @Override
  public void onModifierStarted(IModifier<IEntity> iModifier, IEntity iEntity) {
  }

  @Override
  public void onModifierFinished(IModifier<IEntity> iModifier, IEntity iEntity) {
    if (mWaitingForConfirm) {
      showConfirmButton();
    } else {
      showNormalButton();
    }
  }

  /**
   * One callback fires after a confirmed purchase; the other fires with the price when cash is
   * short.
   */
  public interface IPayCashButtonDelegate {
    public void onPayCashButtonClicked(int controlID);

    public void ztrackLackOfCash(int controlID, int itemCost);
  }

  /**
   * Reports the pay sprite's size whichever part is shown, so layout stays the same in both
   * states.
   */
  public float getHeight() {
    return mNormalButtonSprite.getHeight();
  }

  public float getWidth() {
    return mNormalButtonSprite.getWidth();
  }
}
