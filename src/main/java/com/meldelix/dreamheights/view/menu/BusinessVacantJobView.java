/*
 * Shows a notice that a business floor has no staff, with a hire button that reports clicks to one
 * observer. The constructor loads the two texture regions and then lays out the title, a message
 * box and the button, using scaled coordinates. onTouch checks a press and a release against the
 * button rectangle in local coordinates, and it fires onHireClick only when both fall inside.
 */
package com.meldelix.dreamheights.view.menu;

import android.graphics.RectF;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.controller.LocalizationManager;
import com.meldelix.dreamheights.ui.MinimumClickableRectHelper;
import com.meldelix.dreamheights.view.AlignedText;
import com.meldelix.dreamheights.view.ContentScale;
import com.meldelix.dreamheights.view.ResourceLocator;
import com.meldelix.dreamheights.view.TowerSprite;
import com.meldelix.dreamheights.view.floor.FloorViewConfig;

import org.andengine.entity.sprite.Sprite;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.font.IFont;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.color.Color;

public class BusinessVacantJobView extends MenuContentView {
    private static final float SCALE_FACTOR = ContentScale.instance().getScaleFactor();
    private final static int CONTENT_WIDTH  = 296;
    private final static int CONTENT_HEIGHT = 258;
    private final static int FONT_HEIGHT    = 15;
    /**
     * Set by loadResources; null until the constructor calls it.
     */
    private TextureRegion mContentBackgroundRegion;
    private TextureRegion mButtonRegion;
    private RectF mBtnRect;
    private IHireButtonObserver mObserver;
    private boolean mBtnHasDown;

    public BusinessVacantJobView(float pX, float pY, float pWidth, float pHeight, String typeName)
    {
        super(pX, pY, pWidth, pHeight);

        // Must run before any layout below, which reads both regions' sizes.
        this.loadResources();

        IFont fontPrimary = ResourceLocator.instance().getFont("DreamHeights");
        IFont fontBryant = ResourceLocator.instance().getFont("Bryant-Bold");

        final String title = LocalizationManager.getInstance().translate("Menu", "EmptyStaffTitle");
        final AlignedText titleLabel = new AlignedText(15.0f * SCALE_FACTOR, 10.0f * SCALE_FACTOR,
                fontPrimary, title, HorizontalAlign.LEFT);
        titleLabel.setColor(ResourceLocator.BrownText);
        this.attachChild(titleLabel);

        final Sprite contentBackground = new TowerSprite(20.0f * SCALE_FACTOR,
                108.0f * SCALE_FACTOR - mContentBackgroundRegion.getHeight(), mContentBackgroundRegion);
        this.attachChild(contentBackground);

        // The message takes the localized business floor type name as its floorType parameter.
        final String content = LocalizationManager.getInstance().translate("Menu", "EmptyStaffMessage1",
                "floorType", FloorViewConfig.instance().getBusinessFloorTypeName(typeName, false));
        // Wrap width is the background width less 20 scaled units, leaving a 10-unit margin on
        // each side.
        final AlignedText contentLabel = new AlignedText(10.0f * SCALE_FACTOR, 0.0f, fontBryant, content, HorizontalAlign.LEFT, contentBackground.getWidth() - 20.0f * SCALE_FACTOR);
        contentLabel.setPosition(10.0f * SCALE_FACTOR, (mContentBackgroundRegion.getHeight() - contentLabel.getBaseHeight()) / 2.0f);
        contentLabel.setColor(ResourceLocator.FoodColor);
        contentBackground.attachChild(contentLabel);
        // Re-centred after attaching, using the laid-out height; with a background 80 high and a
        // label 40 high, y becomes 20.
        contentLabel.setPosition(contentLabel.getX(), (contentBackground.getHeight() - contentLabel.getHeight()) / 2.0f);

        // Centres the button at (218, 163) scaled units by subtracting half its size.
        final Sprite buttonContainer = new TowerSprite(218.0f * SCALE_FACTOR - mButtonRegion.getWidth() / 2.0f,
                163.0f * SCALE_FACTOR - mButtonRegion.getHeight() / 2.0f, mButtonRegion);
        this.attachChild(buttonContainer);
        mBtnRect = new RectF(buttonContainer.getX(), buttonContainer.getY(), buttonContainer.getX() + buttonContainer.getWidth(), buttonContainer.getY() + buttonContainer.getHeight());
        // The hit rectangle may be enlarged beyond the sprite to a minimum clickable size; it
        // stays in this view's local coordinates, as onTouch expects.
        MinimumClickableRectHelper.guaranteeMinimumClickableRect(mBtnRect);


        final String buttonString = LocalizationManager.getInstance().translate("Menu", "EmptyStaffHire");
        // The label x is the button's midpoint, paired with CENTER alignment; the y value centres
        // a 15-unit scaled text height in the button.
        final AlignedText buttonLabel = new AlignedText(mButtonRegion.getWidth() / 2.0f,
                (mButtonRegion.getHeight() - 15.0f * SCALE_FACTOR) / 2.0f, fontBryant, buttonString,
                HorizontalAlign.CENTER);
        buttonLabel.setColor(Color.WHITE);
        buttonContainer.attachChild(buttonLabel);
    }

    private void loadResources()
    {
        mContentBackgroundRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("majorinfobg.png");
        mButtonRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("button_yellow_small.png");
    }

    @Override
    public boolean onTouch(TouchEvent event)
    {
        // Stays true only when the event is a press or a completed click on the button.
        boolean ret = true;
        float btnTouchPoint[] = convertSceneToLocalCoordinates(event.getX(), event.getY());
        // A press inside the rectangle arms the button.
        if ((event.getAction() == TouchEvent.ACTION_DOWN) && mBtnRect.contains(btnTouchPoint[0], btnTouchPoint[1])) {
            mBtnHasDown = true;
        } else if (mBtnHasDown && (event.getAction() == TouchEvent.ACTION_UP) && mBtnRect.contains(btnTouchPoint[0], btnTouchPoint[1])) {
            mBtnHasDown = false;
            // With no observer set, the click is still consumed, but nobody is notified.
            if(mObserver!=null)mObserver.onHireClick();
        } else {
            // Moves keep the armed state so the finger can slide off and return; any other
            // unmatched action, such as a release outside, disarms the button.
            if (event.getAction() != TouchEvent.ACTION_MOVE) {
                mBtnHasDown = false;
            }
            ret = false;
        }
        return ret;
    }

    /**
     * Only one observer is held, and each call replaces the previous one.
     */
    public void setObserver(IHireButtonObserver obs) {
        mObserver = obs;
    }

    public interface IHireButtonObserver {
        void onHireClick();
    }

}
