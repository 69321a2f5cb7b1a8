/*
 * Draws a transparent tab strip with a background band along its bottom, separator lines between
 * cells, and a highlight sprite that slides under the selected cell. A touch-up maps its local x
 * to a cell index, and setIndex moves the highlight there with a reused MoveXModifier and tells
 * the observer. Cell views are added in order with addCellView. Afterwards swapTabView can replace
 * one, and switchTabView can move one to another slot by shifting the views in between.
 */
package com.meldelix.dreamheights.view.widget;

import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.view.TouchEventDispatcher;
import com.meldelix.dreamheights.view.TowerSprite;
import com.meldelix.dreamheights.view.menu.TabCellView;

import org.andengine.entity.modifier.MoveXModifier;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.sprite.Sprite;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.util.color.Color;

public class TabRectangle extends Rectangle implements TouchEventDispatcher.ITouchEventListener {

	public interface ITabSelectionChangedObserver {
		public void onTabSelectionChanged(TabRectangle tab);
	}
	
	/**
	 * Hit-test rectangle the size of one cell, anchored at the origin.
	 */
	private RectF mCellRect;
	private TabCellView[] mTabCells;
	private int mAddedCellCount;
	private Sprite mHighlight;
	/**
	 * Horizontal space per cell after the side margins; the highlight's target x and each cell's x
	 * are multiples of it.
	 */
	private float mCellWidth;
	/**
	 * Starts at 0 from field default, so cell 0 is selected before any setIndex call.
	 */
	private int mCurIndex;	
	private int mTabCount;
	private MoveXModifier mTabMove;
	
	private float[] mTouchPoint;
	private float[] mConvertPoint;

	private ITabSelectionChangedObserver mObserver;
	
	private static final float TAB_BG_WIDTH_MARGIN = 16.0f;
	private static final float TAB_MOVE_DURATION = 0.3f;
	
	public TabRectangle(float pX, float pY, float pWidth, float pHeight, int tabCount) {
		super(pX, pY, pWidth, pHeight, DreamheightsActivity.getInstance().getVertexBufferObjectManager());
		this.setBlendingEnabled(true);
		this.setColor(Color.TRANSPARENT);
		
		mTabCount = tabCount;	
		mTouchPoint = new float[2];
		mConvertPoint = new float[2];
		mTabCells = new TabCellView[tabCount];
		
		mTabMove = new MoveXModifier(TAB_MOVE_DURATION, 0, 0);
				
		TextureRegion bgRegion = DreamheightsActivity.getInstance().
									getSpriteSheetManager().getRegion("panel_tab_background.png");
		Sprite bg = new TowerSprite(0, pHeight - bgRegion.getHeight(), bgRegion);
		this.attachChild(bg);		
		
		// With a width of 496 and 4 tabs: (496 - 32) / 4 = 116, so separators land at 132, 248 and
		// 364.
		mCellWidth = (pWidth - 2 * TAB_BG_WIDTH_MARGIN) / tabCount;
		TextureRegion sepeTexture = DreamheightsActivity.getInstance().
									getSpriteSheetManager().getRegion("bluehline.png");
		for(int i = 1; i < tabCount; ++i) {			
			Sprite s = new TowerSprite(i * mCellWidth + TAB_BG_WIDTH_MARGIN, bg.getY(), sepeTexture);
			this.attachChild(s);
		}
		
		// Vertical nudge for the highlight: 1 pixel for five tabs, 2 for any other count.
		float offH = 0;
		if(tabCount == 5)  {
			offH = 1;
		} else {
			offH = 2;
		}
		
		String res = null;
		if(tabCount == 5) {
			res = "panel_tab_of_5.png";
		} else if(tabCount == 4) {
			res = "panel_tab_of_4.png";
		} else if(tabCount == 3) {
			res = "panel_tab_of_3.png";
		} else if(tabCount == 1) {
			res = "panel_tab_of_3.png";
			// A single tab reuses the three-tab highlight, so the cell width is recomputed as a
			// third to match that image; no separators were drawn since the loop above runs from
			// 1.
			mCellWidth = (pWidth - 2 * TAB_BG_WIDTH_MARGIN) / 3;
		}
		
		if(res != null) {		
			TextureRegion cellBg = DreamheightsActivity.getInstance().
									getSpriteSheetManager().getRegion(res);
			mHighlight = new TowerSprite(0, pHeight - cellBg.getHeight() + offH, cellBg);
			this.attachChild(mHighlight);
		}
		
		// Create RectF for hit testing
		mCellRect = new RectF(0, 0, mCellWidth, pHeight);
	}

	@Override
	public boolean onTouch(TouchEvent touchEvent) {
		
		mTouchPoint[0] = touchEvent.getX();
		mTouchPoint[1] = touchEvent.getY();
		convertSceneToLocalCoordinates(mTouchPoint, mConvertPoint);
		
		if(touchEvent.getAction() == TouchEvent.ACTION_UP) {
			// The index scales local x by the whole width: width 496, 4 tabs, x 300 gives 300 /
			// 496 * 4 = 2.42, truncated to 2; setIndex drops results outside the tab range.
			setIndex((int)(mConvertPoint[0] / getWidth() * mTabCount));
		}
		// Every action is consumed, though only ACTION_UP changes the selection.
		return true;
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
	
	/**
	 * Returns true only for an in-range index that differs from the current one; selecting the
	 * current tab neither animates nor notifies.
	 */
	public boolean setIndex(int i) {
		boolean isChanged = false;
		if(i >= 0 && i < mTabCount) {		
			if(mCurIndex != i) {
				// Clearing first stops an unfinished slide, and the reset starts from the
				// highlight's present x, so an interrupted move continues smoothly to the new
				// cell.
				mHighlight.clearEntityModifiers();
				mTabMove.reset(TAB_MOVE_DURATION, mHighlight.getX(), i * mCellWidth);
				mHighlight.registerEntityModifier(mTabMove);
				mCurIndex = i;
				isChanged = true;

				// Notify observer that the index has changed.
				if(mObserver != null) {
					// Called after mCurIndex is updated, so getSelectIndex already reports the new
					// tab.
					mObserver.onTabSelectionChanged(this);
				}
			}
		}
		return isChanged;
	}
	
	public int getTabCount() {
		return mTabCount;
	}
	
	public int getSelectIndex() {
		return mCurIndex;
	}
	
	public void setObserver(ITabSelectionChangedObserver obs) {
		mObserver = obs;
	}
	
	public void addCellView(TabCellView cell) {
		// Calls beyond the tab count are dropped; with cell width 116, the third cell (count 2)
		// goes to x = 2 * 116 + 16 = 248.
		if(mAddedCellCount < mTabCount) {
			cell.setPosition(mAddedCellCount * mCellWidth + TAB_BG_WIDTH_MARGIN, 0);
			this.attachChild(cell);
			mTabCells[mAddedCellCount] = cell;
			mAddedCellCount++;
		}
	}
	
	public RectF getTabCellRect() {
		return mCellRect;
	}
	
	/**
	 * There are 2 purpose for this function. One you can set a special TabCellView object to this tab.
	 * Second you can remove the old TabCellView from this tab.
	 */
	public void swapTabView(int index, TabCellView tab) {
		// The slot must already hold a view; the replacement takes over its position before the
		// old one is detached.
		TabCellView old =  mTabCells[index];
		
		tab.setPosition(old.getX(), old.getY());
		this.attachChild(tab);		
		mTabCells[index] = tab;
		old.detachSelf();			
	}

	
	/**
	 * switch the view of "oriIndex" and the view of "tarIndex".
	 */
	public void switchTabView(int oriIndex, int tarIndex) {
				
		// Bubbles the view at oriIndex to tarIndex by adjacent swaps, shifting each view between
		// them one slot toward oriIndex; [A,B,C] with 0 to 2 becomes [B,A,C] then [B,C,A]. Equal
		// indexes do nothing.
		int dir = (oriIndex < tarIndex) ? 1 : -1;
		for(int i = oriIndex; i != tarIndex; i += dir) {			
									
			float temp = mTabCells[i].getX();
			
			// The neighbour's x and y are copied before its own x is overwritten with the saved
			// value.
			mTabCells[i].setPosition(mTabCells[i+dir].getX(), mTabCells[i+dir].getY());
			mTabCells[i+dir].setPosition(temp, mTabCells[i].getY());
			
			TabCellView vt = mTabCells[i];
			mTabCells[i] = mTabCells[i+dir];
			mTabCells[i+dir] = vt;
		}

	}
	
	public Sprite getHighlightTabSprite() {
		return mHighlight;
	}
	
	public TabCellView getSelectedTab() {
		// Reads whatever view occupies the selected slot, which can change after a switch or swap.
		return mTabCells[mCurIndex];
	}
	
}
