/*
 * Builds a first-time-user hint from a pulsing highlight circle, a speech bubble, or both. Each is
 * placed by config offsets relative to a rectangle from a location provider. The circle is one
 * animated sprite shared by all instances and reattached to each new view. While attached, the
 * view sits on the FTUE touch layer, and onTouch dismisses it after a matching down/up pair. close
 * detaches the view and reports the config key to the delegate only once.
 */
package com.meldelix.dreamheights.view.widget;

import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.ui.MinimumClickableRectHelper;
import com.meldelix.dreamheights.view.AlignedText;
import com.meldelix.dreamheights.view.ContentScale;
import com.meldelix.dreamheights.view.FtueConfig;
import com.meldelix.dreamheights.view.ResourceLocator;
import com.meldelix.dreamheights.view.TouchEventDispatcher;
import com.meldelix.dreamheights.view.TowerSprite;
import com.meldelix.dreamheights.view.TowerView;

import org.andengine.entity.Entity;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.extension.texturepacker.opengl.texture.util.texturepacker.TexturePackTextureRegionLibrary;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.font.IFont;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.util.HorizontalAlign;
import org.andengine.util.color.Color;

/**
 * A view that shows FTUE information by highlighting a circle, show a speech bubble, or both.
 */
public class FtueView extends Entity implements TouchEventDispatcher.ITouchEventListener {
	/**
	 * Fallback when the constructor gets a null locator: the whole view area.
	 */
	public static final ILocationProvider DEFAULT_LOCATOR = new ILocationProvider() {
		@Override
		public Rect getLocation() {
			return new Rect(0, 0, (int) TowerView.instance().getViewWidth(), (int) TowerView.instance().getViewHeight());
		}
	};
	private static final String TAG = FtueView.class.getSimpleName();
	private static final int ANIMATION_FRAME_COUNT = 9;
	private static final String ANIMATION_FRAME_FORMAT = "ftue_animation%04d.png";
	/**
	 * Read once when the class loads.
	 */
	private static final float FACTOR = ContentScale.instance().getScaleFactor();
	private static float sCircleWidth;
	private static float sCircleHeight;
	/**
	 * Shared circle sprite: the first createCircle makes it, later views reuse it, and resetView
	 * drops it so the next circle loads it again.
	 */
	private static AnimatedSprite sAnimatedSprite;
	/**
	 * Makes close do its work at most once.
	 */
	private boolean mViewClosed;
	private ILocationProvider mLocator;
	private IFtueViewDelegate mDelegate;
	private RectF mCircleRect;
	
	/**
	 * Implemented by classes who wishs to receive callback when clicking on the circle.
	 */
	public interface IFtueViewDelegate {
		/**
		 * Fired when the circle of the view is clicked (dismissed).
		 */
		void onViewClosed(String key);
	}
	
	/**
	 * Implemented by classes who dynamically changes the position of either the circle or the bubble.
	 */
	public interface ILocationProvider {
		/**
		 * Gets the location of the FTUE view's bounding rect in Andengine coordinates.
		 * 
		 * @return The location of the bounded rect of the target area.
		 */
		Rect getLocation();
	}
	
	// Used to detect touches on circle.
	private float[] mTouchPoint = new float[2];
	private float[] mConvertPoint = new float[2];
	/**
	 * Set by a matching down event; an up closes the view only while this is set.
	 */
	private boolean mClickOnFtue;
	private FtueConfig.FtueMessageConfig mData;
	
	/**
	 * Constructor.
	 */
	public FtueView(FtueConfig.FtueMessageConfig data, ILocationProvider locator, IFtueViewDelegate delegate) {
		mData = data;
		mLocator = locator == null ? DEFAULT_LOCATOR : locator;
		mDelegate = delegate;
		mClickOnFtue = false;
		// The locator is asked only once, here, so the circle and bubble keep this position.
		// Offsets are scaled and measured from the rect's bottom-left with y going up; e.g. bottom
		// 800, yOffset 100 and FACTOR 1.5 give y = 650.
		Rect rect = mLocator.getLocation();
		if (mData.circle != null) {
			createCircle(rect.left + FACTOR * mData.circle.xOffset, rect.bottom -  FACTOR * mData.circle.yOffset);
		}
		if (mData.bubble != null) {
			createBubble(rect.left +  FACTOR * mData.bubble.xOffset, rect.bottom -  FACTOR * mData.bubble.yOffset, mData.bubble.arrow, mData.bubble.getText());
		}
	}
	
	public static void resetView() {
		if (sAnimatedSprite != null) {
			sAnimatedSprite.detachSelf();
			sAnimatedSprite = null;
		}
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * This will dismiss the view if the user clicks on it.
	 */
	@Override
	public boolean onTouch(TouchEvent event) {
		boolean handled = true;
		mTouchPoint[0] = event.getX();
		mTouchPoint[1] = event.getY();
		convertSceneToLocalCoordinates(mTouchPoint, mConvertPoint);
		// Without a circle, any down arms dismissal and is consumed. With a circle, only a down
		// inside it arms dismissal, and that down is reported as unhandled so it can pass on;
		// downs outside are consumed.
		if (event.getAction() == TouchEvent.ACTION_DOWN) {
			if (mCircleRect == null) {
				mClickOnFtue = true;
			} else if (mCircleRect.contains(mConvertPoint[0], mConvertPoint[1])) {
				mClickOnFtue = true;
				handled = false;
			}
		} else if (event.getAction() == TouchEvent.ACTION_UP && mClickOnFtue) {
			if (mCircleRect == null) {
				close();
				mClickOnFtue = false;
			} else if (mCircleRect.contains(mConvertPoint[0], mConvertPoint[1])) {
				close();
				mClickOnFtue = false;
				handled = false;
			}
		}
		
		return handled;
	}
	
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

	@Override
	public void onAttached() {
		super.onAttached();
		
		// Adding here and removing in onDetached keep the view in the FTUE layer only while it is
		// attached.
		TouchEventDispatcher.getInstance().addToLyaer(TouchEventDispatcher.FTUE_TOUCH_LAYER, this);
		if (mData.circle != null) {
			// Relies on createCircle having set the shared sprite in the constructor; it plays 80
			// ms per frame and loops.
			sAnimatedSprite.animate(80L, true);
		}
	}

	@Override
	public void onDetached() {
		TouchEventDispatcher.getInstance().removeFromLayer(TouchEventDispatcher.FTUE_TOUCH_LAYER, this);
		
		super.onDetached();
	}
	
	/**
	 * Dismisses the view.
	 */
	public void close() {
		if (!mViewClosed) {
			// Children go first, which detaches the shared circle sprite too; detaching itself
			// then triggers onDetached and so the touch-layer removal.
			detachChildren();
			detachSelf();
			
			if (mDelegate != null) {
				mDelegate.onViewClosed(mData.getKey());
			}
			
			mViewClosed = true;
		}
	}
	
	private void createCircle(float x, float y) {
		if (sAnimatedSprite == null) {
			sAnimatedSprite = loadAnimation();
		}
		// Centers the sprite on (x, y) using the first frame's size from loadAnimation.
		sAnimatedSprite.setPosition(x - sCircleWidth / 2.0f, y - sCircleHeight / 2.0f);
		sAnimatedSprite.setVisible(true);
		sAnimatedSprite.setIgnoreUpdate(false);
		this.attachChild(sAnimatedSprite);
		// Built after attaching, from the sprite's position in this view's local space, which is
		// where onTouch tests converted touches.
		this.mCircleRect = new RectF(sAnimatedSprite.getX(),
				                         sAnimatedSprite.getY(),
				                         sAnimatedSprite.getX() + sAnimatedSprite.getWidth(),
				                         sAnimatedSprite.getY() + sAnimatedSprite.getHeight());
		MinimumClickableRectHelper.guaranteeMinimumClickableRect(this.mCircleRect);
	}
	
	private AnimatedSprite loadAnimation() {
		TexturePackTextureRegionLibrary lib = DreamheightsActivity.getInstance().getSpriteSheetManager().getLibByName("ftue-bubble-animation-sprite-sheet.pvr.ccz");
		TextureRegion[] animationRegions = new TextureRegion[ANIMATION_FRAME_COUNT];
		for (int i = 0; i < ANIMATION_FRAME_COUNT; ++i) {
			// Frame names use 1-based, four-digit indexes: i = 0 loads ftue_animation0001.png.
			animationRegions[i] = lib.get(String.format(ANIMATION_FRAME_FORMAT, i + 1));
		}
		// The circle size comes from the first frame only; these static sizes are set only here.
		sCircleWidth = animationRegions[0].getWidth();
		sCircleHeight = animationRegions[0].getHeight();
		
		TiledTextureRegion tiledRegion = new TiledTextureRegion(DreamheightsActivity.getInstance().getSpriteSheetManager().getTextureByName("ftue-bubble-animation-sprite-sheet.pvr.ccz"), animationRegions);
		return new AnimatedSprite(0, 0, tiledRegion, DreamheightsActivity.getInstance().getVertexBufferObjectManager());
	}
	
	private void createBubble(float x, float y, String arrow, String text) {
		// The arrow name picks the bubble texture, e.g. "left" loads bubble-left.png, and the
		// bubble is centered on (x, y).
		TextureRegion bubbleRegion = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion(String.format("bubble-%s.png", arrow));
		Sprite bubble = new TowerSprite(x - bubbleRegion.getWidth() / 2.0f, y - bubbleRegion.getHeight() / 2.0f, bubbleRegion);
		this.attachChild(bubble);
		
		IFont font = ResourceLocator.instance().getFont("Bryant-Bold");
		float offset = 21.33f * FACTOR;
		float margin = 5.0f * FACTOR;
		float labelX = margin;
		float labelY = margin;
		float widthFix = 0;	// Width fix is used to retrofix the label's width because startX != endX and that's not supported by AlignedText.
		float fixY = margin * 2.0f;
		// Each arrow moves the text off the arrow's side. "left" moves labelX right, "right"
		// narrows the width, and "up" and "up-right" push the text down. "down" and "down-left"
		// only reserve height, and any other value keeps the plain margins.
		if (arrow.equals("left")) {
			labelX += offset;
		} else if (arrow.equals("right")) {
			widthFix = offset;
		} else if (arrow.equals("up")) {
			labelY += offset;
			fixY += offset;
		} else if (arrow.equals("none")) {
			labelX += 53.33 * FACTOR ;
		}else if (arrow.equals("up-right")) {
			labelY += offset;
			fixY += offset;
		}else if (arrow.equals("down")||arrow.equals("down-left")) {
			fixY += offset;
		}
		
		// The wrap width is what is left of the bubble after the left inset, right margin and
		// widthFix; with FACTOR 1 and "left", a 200-wide bubble gives 200 - 26.33 - 5 = 168.67.
		AlignedText label = new AlignedText(labelX, labelY, font, text, HorizontalAlign.CENTER, bubbleRegion.getWidth() - labelX - margin - widthFix);
		float maxStringHeight = font.getLineHeight() * label.getLines().size();
		float positionX = labelX;
		// Centers the wrapped lines in the height left after fixY. E.g. "up" with FACTOR 1: labelY
		// 26.33, fixY 31.33, bubble height 100 and two 15-high lines give 26.33 + (100 - 31.33 -
		// 30) / 2 = 45.67.
		float positionY = labelY + (bubbleRegion.getHeight() - fixY - maxStringHeight) / 2.0f;
		label.setPosition(positionX,  positionY);
		label.setColor(Color.BLACK);
		bubble.attachChild(label);
	}
}
