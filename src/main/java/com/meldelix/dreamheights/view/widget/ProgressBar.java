/*
 * Shows a horizontal bar whose indicator sprite is stretched from its left edge to show a
 * percentage over a background sprite; setIndicator must run before setPercentage.
 */
package com.meldelix.dreamheights.view.widget;

import org.andengine.entity.Entity;
import org.andengine.entity.sprite.Sprite;
import org.andengine.util.color.Color;

public class ProgressBar extends Entity
{

  private Sprite mBackground;
  private Sprite mIndicator;

  public ProgressBar(float pX, float pY)
  {
    super(pX, pY);
    this.setColor(Color.TRANSPARENT);
  }

  public void setBackground(Sprite background)
  {
    mBackground = background;
    this.attachChild(mBackground);
  }

  public void setIndicator(Sprite indicator)
  {
    mIndicator = indicator;
    // Anchoring the scale at x=0 makes the indicator shrink toward its left edge.
    mIndicator.setScaleCenterX(0.0f);
    this.attachChild(mIndicator);
  }

  /**
   * @param percentage from 0.0 to 100.0
   */
  public void setPercentage(float percentage)
  {
    // Clamps to 0–100 and maps to a 0–1 scale: for example, 150 gives 1.0 and 25 gives 0.25.
    float per = Math.max(0, percentage);
    per = Math.min(per, 100);
    mIndicator.setScaleX(per / 100.0f);
  }

}
