/*
 * Shows a titled hire list: a title label and a divider line sit above a scroll list that fills
 * the rest of the panel from LIST_Y_OFFSET down. Touch events are converted to local coordinates,
 * and a press inside the list area makes the list the target for the rest of that gesture. The
 * Android gesture callbacks forward only scrolling to the list. onAttached must run before the
 * list can convert coordinates, because it gives the list this view's scene origin.
 */
package com.meldelix.dreamheights.view.menu;

import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.audio.TowerAudioLibrary;
import com.meldelix.dreamheights.controller.LocalizationManager;
import com.meldelix.dreamheights.view.AlignedText;
import com.meldelix.dreamheights.view.ContentScale;
import com.meldelix.dreamheights.view.ResourceLocator;
import com.meldelix.dreamheights.view.TouchEventDispatcher;
import com.meldelix.dreamheights.view.TowerSprite;
import com.meldelix.dreamheights.view.widget.ListScrollRectangle;

import org.andengine.entity.sprite.Sprite;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.font.IFont;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.color.Color;

public class BusinessHireView extends MenuContentView implements GestureDetector.OnGestureListener {
    /**
     * Top of the list area in local coordinates, scaled; the title and divider occupy the band
     * above it.
     */
    private static final float LIST_Y_OFFSET = 30.0f * ContentScale.instance().getScaleFactor();
    private ListScrollRectangle mScrollList;
    /**
     * Chosen on each ACTION_DOWN and kept for the later move and up events of that gesture.
     */
    private TouchEventDispatcher.ITouchEventListener mTarget;
    private RectF mScrollRect;
    /**
     * Reused buffers, so each touch event converts coordinates without allocating new arrays.
     */
    private float mSceneCoor[];
    private float mConvertCoor[];
    private boolean mIsSelectEnable = true;

    public BusinessHireView(float pX, float pY, float pWidth, float pHeight, ListScrollRectangle scroll)
    {
        super(pX, pY, pWidth, pHeight);

        final float titleXOffset = 8.0f * ContentScale.instance().getScaleFactor();
        final float titleYOffset = 8.0f * ContentScale.instance().getScaleFactor();
        final String title = LocalizationManager.getInstance().translate("Menu", "HireListTitle");

        IFont fontBryant = ResourceLocator.instance().getFont("Bryant-Bold");
        final AlignedText titleLabel = new AlignedText(titleXOffset, titleYOffset, fontBryant, title, HorizontalAlign.LEFT);
        titleLabel.setColor(new Color(0.513725490196078f, 0.745098039215686f, 0.843137254901961f));
        attachChild(titleLabel);
        final TextureRegion lineRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("settingline.png");
        // Placing the line at LIST_Y_OFFSET minus its own height puts its bottom edge exactly on
        // the list's top.
        final Sprite line = new TowerSprite(0, LIST_Y_OFFSET - lineRegion.getHeight(), lineRegion);
        attachChild(line);

        mScrollList = scroll;
        mScrollList.setPosition(0, LIST_Y_OFFSET);
        mScrollList.setWidth(pWidth);
        mScrollList.setHeight(pHeight - LIST_Y_OFFSET);
        mScrollList.setOnHud(true);
        // Hit area in local coordinates matching the list bounds: the list starts at LIST_Y_OFFSET
        // and is pHeight - LIST_Y_OFFSET tall, so the rectangle ends at pHeight.
        mScrollRect = new RectF(0, LIST_Y_OFFSET, pWidth, pHeight);
        attachChild(mScrollList);

        mSceneCoor = new float[2];
        mConvertCoor = new float[2];
    }

    @Override
    public boolean onTouch(TouchEvent event)
    {
        boolean rv = false;

        // While selection is disabled, every event returns false and mTarget is left as it was.
        if (mIsSelectEnable) {
            mSceneCoor[0] = event.getX();
            mSceneCoor[1] = event.getY();
            convertSceneToLocalCoordinates(mSceneCoor, mConvertCoor);
            // A touch that starts inside the list area routes the rest of the gesture to the list
            if (event.getAction() == TouchEvent.ACTION_DOWN) {
                // Cleared on every press, so a press outside the list drops the previous target;
                // with a scale of 1, a press at local y 10 is above 30, so nothing is targeted and
                // false is returned.
                mTarget = null;
                if (mScrollRect.contains(mConvertCoor[0], mConvertCoor[1])) {
                    mTarget = mScrollList;
                    TowerAudioLibrary.instance().playSound(TowerAudioLibrary.SOUND_MENU_CLICK);
                    // The list's result for the press is returned directly, together with a click
                    // sound.
                    return mTarget.onTouch(event);
                }
            }
            // Later events follow the target even after the finger leaves the list rectangle.
            if (mTarget != null) {
                rv = mTarget.onTouch(event);
            }
        }
        return rv;
    }

    @Override
    public GestureDetector.OnGestureListener getGestureListener()
    {
        // The list supplies the gesture listener, rather than this view's own callbacks.
        return mScrollList.getGestureListener();
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2,
            float distanceX, float distanceY) {
        // Scrolling is the only gesture forwarded; the other callbacks here consume nothing.
        return mScrollList.onScroll(e1, e2, distanceX, distanceY);
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public void onAttached() {
        // The scene position of this view's local origin lets the list map scene touches into its
        // own space.
        final float[] coord = convertLocalToSceneCoordinates(0, 0);
        mScrollList.setConverCoord(coord[0], coord[1]);
        mScrollList.enableConvert(true);
    }

    public ListScrollRectangle getScrollList() {
        return mScrollList;
    }

    public void enableSelect() {
        mIsSelectEnable = true;
    }

    public void disableSelect() {
        mIsSelectEnable = false;
    }
}
