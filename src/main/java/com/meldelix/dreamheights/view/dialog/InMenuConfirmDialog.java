/*
 * Builds a confirmation popup for firing, evicting or hiring a resident, sized to the given
 * container. The constructor stores the inputs and init builds everything: a clipped background,
 * one or two lines of localized message, and confirm and cancel buttons. show() attaches the
 * dialog to the container. onAttached then slides the background down from above its own height.
 * Button presses reach the shared click delegate, which forwards them to the listener; onDetached
 * drops the sprite sheet reference and the listener, so later presses do nothing.
 */
package com.meldelix.dreamheights.view.dialog;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.controller.LocalizationManager;
import com.meldelix.dreamheights.view.AlignedText;
import com.meldelix.dreamheights.view.ContentScale;
import com.meldelix.dreamheights.view.ResourceLocator;
import com.meldelix.dreamheights.view.TowerSprite;
import com.meldelix.dreamheights.view.widget.ClipRectangle;
import com.meldelix.dreamheights.view.widget.ImageButton;

import org.andengine.entity.modifier.MoveYModifier;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.sprite.Sprite;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.font.IFont;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.color.Color;

public class InMenuConfirmDialog extends PopupDialog {

    /**
     * Both callbacks receive the dialog itself, so the caller can detach it; confirm sends
     * onConfirmed and cancel sends onCancel.
     */
    public interface IOnConfirmedListener {
        void onConfirmed(PopupDialog _entity);
        void onCancel(PopupDialog _entity);
    }
    /**
     * Selects the localized message and confirm label that init builds.
     */
    public enum Usage {
        FIRE_RESIDENT,
        EVIC_RESIDENT,
        HIRE_RESIDENT
    }

    /// Buttons ID
    protected static final int BTN_ID_CONFIRM = 100;
    /**
     * Both IDs are given to the buttons in init and matched again in mOnClickListener to route the
     * press.
     */
    protected static final int BTN_ID_CANCEL = 101;

    private static final String SPRITE_SHEET = "hire-confirm-dialog.pvr.ccz";
    /**
     * Read once when the class loads; every pixel offset in init is multiplied by it, so the
     * layout scales with the screen.
     */
    private static final float mScaleFactor = ContentScale.instance()
            .getScaleFactor();
    /// The dialog container
    private Rectangle mContainer;
    /// The background
    /// container
    private ClipRectangle mBackgroundRect;
    /// The background
    private Sprite mBackground;
    /**
     * The resident name and floor name fill the firstname and storeName slots of the localized
     * message.
     */
    String mResidentFirstName;
    String mFloorName;
    /**
     * A value of zero or less selects the no-cost hire message; a positive value adds the cash
     * icon and a price prefix to the confirm label.
     */
    int mCashCost;
    /// What the dialog confirms
    Usage mUsage;
    private ImageButton mBtnConfirm;
    private ImageButton mBtnCancel;
    private IOnConfirmedListener mOnConfirmedListener;

    /// Constructor
    ///
    /// <param name="container">Container.</param>
    public InMenuConfirmDialog(Rectangle container, String residentFirstName, String floorName, int cashCost, Usage usage, IOnConfirmedListener listener) {
        // Call super.
        super(container.getWidth(), container.getHeight());

        // Store variables.
        mContainer = container;
        mResidentFirstName = residentFirstName;
        mFloorName = floorName;
        mCashCost = cashCost;
        mUsage = usage;
        mOnConfirmedListener = listener;

        // Initialize.
        init();
    }

    ///
    /// Init UI.
    ///
    private void init() {
        // Adds a reference to the sheet so its regions stay loaded while the dialog exists;
        // onDetached removes it.
        DreamheightsActivity.getInstance().getSpriteSheetManager().addSpriteSheetRefCount(SPRITE_SHEET);

        IFont sFont = ResourceLocator.instance().getFont("Bryant-Bold");

        TextureRegion textureRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("hireconfirmbg.png");
        // The clip rectangle sits one scaled pixel left of and two below the dialog origin;
        // because the background is placed again at pY inside it, the art starts four scaled
        // pixels below the dialog top.
        float pX = -1 * mScaleFactor, pY = 2 * mScaleFactor;
        mBackgroundRect = new ClipRectangle(pX, pY, textureRegion.getWidth(), textureRegion.getHeight());
        mBackgroundRect.enableClip(true);
        mBackgroundRect.setOnHud(true);
        attachChild(mBackgroundRect);

        pX = 0;
        mBackground = new TowerSprite(pX, pY, textureRegion);
        mBackgroundRect.attachChild(mBackground);

        String message = null;
        String confirmText = null;
        // hire/fire/evic?
        switch (mUsage) {
            case FIRE_RESIDENT:
                message = LocalizationManager.getInstance().translate("Menu", "FireConfirmText", "firstname", mResidentFirstName, "storeName", mFloorName);
                confirmText = LocalizationManager.getInstance().translate("Menu", "Fire");
                break;
            case EVIC_RESIDENT:
                message = LocalizationManager.getInstance().translate("Menu", "EvictConfirmText", "firstname", mResidentFirstName, "storeName", mFloorName);
                confirmText = LocalizationManager.getInstance().translate("Menu", "Evict");
                break;
            case HIRE_RESIDENT:
                // Both hire branches show the same "Hire" label; the cost only changes which
                // message key is used.
                if (mCashCost <= 0) {
                    message = LocalizationManager.getInstance().translate("Menu", "HireConfirmText2", "firstname", mResidentFirstName, "storeName", mFloorName);
                    confirmText = LocalizationManager.getInstance().translate("Menu", "Hire");
                } else {
                    message = LocalizationManager.getInstance().translate("Menu", "HireConfirmText", "firstname", mResidentFirstName, "storeName", mFloorName);
                    confirmText = LocalizationManager.getInstance().translate("Menu", "Hire");
                }
                break;
        }

        // Only the first two lines are drawn; "A\nB\nC" shows A and B, and a message without a
        // newline shows one line.
        String[] messageArray = message.split("\n");

        pX = 44 * mScaleFactor;
        pY = 15 * mScaleFactor;
        AlignedText title1 = new AlignedText(pX, pY, sFont, messageArray[0], HorizontalAlign.LEFT, 240 * mScaleFactor);
        title1.setColor(Color.BLACK);
        mBackground.attachChild(title1);
        if (messageArray.length > 1) {
            // The second line is placed directly below the first, using the first line's actual
            // height.
            pY += title1.getHeight();
            AlignedText title2 = new AlignedText(pX, pY, sFont, messageArray[1], HorizontalAlign.LEFT, 240 * mScaleFactor);
            title2.setColor(Color.BLACK);
            mBackground.attachChild(title2);
        }
        TextureRegion iconRegion = null;
        // With a cost of 250 and the label "Hire", the button shows the cash icon and reads "x250
        // Hire".
        if (mCashCost > 0) {
            iconRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("cash-hd.png");
            confirmText = "x" + mCashCost + " " + confirmText;
        }

        TextureRegion btnBackground = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("button_green_middle.png");
        mBtnConfirm = new ImageButton(confirmText, btnBackground, btnBackground, iconRegion, sFont, BTN_ID_CONFIRM, mOnClickListener, true);
        // Right-aligns the confirm button 10 scaled pixels from the background's right edge; it is
        // measured after construction so a longer priced label still fits.
        pX = mBackground.getWidth() - mBtnConfirm.getWidth() - 10 * mScaleFactor;
        pY = 80 * mScaleFactor;
        mBtnConfirm.setPosition(pX, pY);
        mBackground.attachChild(mBtnConfirm);

        TextureRegion textureRegion1 = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("button_gray_small.png");
        String btnCancelText = LocalizationManager.getInstance().translate("Menu", "Cancel");
        // Same row as the confirm button, since pY stays at 80 scaled pixels, but aligned 15
        // scaled pixels from the left edge.
        mBtnCancel = new ImageButton(btnCancelText, textureRegion1, null, sFont, BTN_ID_CANCEL, mOnClickListener, true);
        pX = 15 * mScaleFactor;
        mBtnCancel.setPosition(pX, pY);
        mBackground.attachChild(mBtnCancel);
    }

    /// Show dialog.
    public void show() {
        // Attaching triggers onAttached, which starts the slide-in animation.
        mContainer.attachChild(this);
    }

    /// Touch Event
    @Override
    public boolean onTouch(TouchEvent _event) {
        // Confirm is asked first and cancel only if confirm does not take the event, so one touch
        // reaches at most one button.
        return mBtnConfirm.onTouch(_event) || mBtnCancel.onTouch(_event);
    }

    @Override
    public void onAttached() {
        // Passes the dialog's scene-space origin to the clip rectangle before turning on its
        // conversion, so the clip area follows where the dialog actually sits on screen.
        float[] coord = convertLocalToSceneCoordinates(0, 0);
        mBackgroundRect.setConverCoord(coord[0], coord[1]);
        mBackgroundRect.enableConvert(true);

        // Over 0.3 s the background moves from one full height above its slot down to its laid-out
        // y; the clip rectangle hides the part still above it.
        MoveYModifier moveYModifier = new MoveYModifier(0.3f, -mBackground.getHeight(), mBackground.getY());
        mBackground.registerEntityModifier(moveYModifier);

        super.onAttached();
    }

    @Override
    public void onDetached() {
        super.onDetached();
        // Balances the reference added in init.
        DreamheightsActivity.getInstance().getSpriteSheetManager().removeSpriteSheetRefCount(SPRITE_SHEET);
        // Clearing the listener makes mOnClickListener skip any button press that arrives after
        // detach.
        mOnConfirmedListener = null;
    }

    @Override
    public boolean onBackKeyPressed() {
        // Handles the back key by returning false without calling onCancel.
        return false;
    }

    private final ImageButton.IImageButtonDelegate mOnClickListener = new ImageButton.IImageButtonDelegate() {
        @Override
        public void onButtonClicked(int controlID) {
            // Each case checks for a null listener, because onDetached clears it.
            switch (controlID) {
                case BTN_ID_CONFIRM:
                    if (mOnConfirmedListener != null) {
                        mOnConfirmedListener.onConfirmed(InMenuConfirmDialog.this);
                    }
                    break;
                case BTN_ID_CANCEL:
                    if (mOnConfirmedListener != null) {
                        mOnConfirmedListener.onCancel(InMenuConfirmDialog.this);
                    }
                    break;
            }
        }
    };
}
