/*
 * Extends ProgressBar with separate left-end background and indicator sprites; these are attached
 * as plain children, so the inherited setPercentage leaves them unscaled.
 */
package com.meldelix.dreamheights.view.widget;

import org.andengine.entity.sprite.Sprite;

public class StockProgressBar extends ProgressBar
{

  private Sprite mBackgroundLeft;
  private Sprite mIndicatorLeft;

  public StockProgressBar(float pX, float pY)
  {
    super(pX, pY);

  }

  public void setBackgroundLeft(Sprite sprite)
  {
    mBackgroundLeft = sprite;
    this.attachChild(mBackgroundLeft);
  }

  public void setIndicatorLeft(Sprite sprite)
  {
    mIndicatorLeft = sprite;
    this.attachChild(mIndicatorLeft);
  }

}
