package com.meldelix.dreamheights.view.widget;

import android.graphics.RectF;

import com.meldelix.dreamheights.view.TowerSprite;

import junit.framework.Assert;

import org.andengine.entity.Entity;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.region.TextureRegion;

/**
 * Entity used for the scroll pages
 */
public class ScrollPageView extends Entity  {
  
  // Define
  /**
   * The rectangles for our page parts, indexed same as the texture regions
   */
  protected RectF[] mRects;
  
  /**
   * The scroller we're on
   */
  protected PageScrollRectangle mScroller;
  
  
  // Construct
  public ScrollPageView(TextureRegion[] pTextureRegions, RectF[] pRects, PageScrollRectangle pScroller) {
    
    // Every region needs a rect at the same index; a null region gets no sprite but still keeps
    // its rect.
    Assert.assertTrue(pTextureRegions.length == pRects.length);
    mScroller = pScroller;
    mRects = pRects;
    
    // Attach a sprite for each non-null region at its rectangle's position
    final int len = pTextureRegions.length;
    for (int i = 0; i < len; i++) {
      if (pTextureRegions[i] != null) {
        Sprite s = new TowerSprite(pRects[i].left, pRects[i].top, pTextureRegions[i]);
        attachChild(s);
      }
    }
  }
  
  
  // Public Methods
  /**
   * Handles a click on the page; does nothing by default
   */
  public void onClick(float pX, float pY) {
    
  }
}
