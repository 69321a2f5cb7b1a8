/*
 * Draws a three-piece rounded progress bar from a packed sprite sheet: a fixed background row and
 * a front row whose middle piece is stretched to show progress. The constructor adds a reference
 * to the sheet and onDetached releases it, so each bar holds the sheet for as long as it is
 * attached. The sprites exist only if the sheet library was found, and setPercentage depends on
 * them.
 */
package com.meldelix.dreamheights.view.widget;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.view.TowerSprite;

import org.andengine.entity.Entity;
import org.andengine.entity.sprite.Sprite;
import org.andengine.extension.texturepacker.opengl.texture.util.texturepacker.TexturePackTextureRegionLibrary;
import org.andengine.opengl.texture.region.TextureRegion;

public class RoundCornerProgressBar extends Entity {
  
  private static final String PVR_FILE = "progress-bar.pvr.ccz";
  private Sprite mBgLeft;
  private Sprite mBgMiddle;
  private Sprite mBgRight;
  private Sprite mFrontLeft;
  private Sprite mFrontMiddle;
  private Sprite mFrontRight;
  
  private TextureRegion mBgLeftRegion;
  private TextureRegion mBgMiddleRegion;
  private TextureRegion mBgRightRegion;
  private TextureRegion mFrontLeftRegion;
  private TextureRegion mFrontMiddleRegion;
  private TextureRegion mFrontRightRegion;
  
  public RoundCornerProgressBar() {
    // Counts this bar as a user of the sheet before its regions are read.
    DreamheightsActivity.getInstance().getSpriteSheetManager().addSpriteSheetRefCount(PVR_FILE);
    
    TexturePackTextureRegionLibrary lib = DreamheightsActivity.getInstance().getSpriteSheetManager().getLibByName(PVR_FILE);
    if (lib != null) {
      mBgLeftRegion = lib.get("loadingbar-back-left-hd.png");
      mBgMiddleRegion = lib.get("loadingbar-back-middle-hd.png");
      mBgRightRegion = lib.get("loadingbar-back-right-hd.png");
      mFrontLeftRegion = lib.get("loadingbar-front-left-hd.png");
      mFrontMiddleRegion = lib.get("loadingbar-front-middle-hd.png");
      mFrontRightRegion = lib.get("loadingbar-front-right-hd.png");
      
      mBgLeft = new TowerSprite(0,0,mBgLeftRegion);
      // Each background piece starts one pixel left of the previous piece's end, so the pieces
      // overlap by a pixel.
      mBgMiddle = new TowerSprite(mBgLeft.getWidth() + (-1f),0,mBgMiddleRegion);
      mBgRight = new TowerSprite(mBgMiddle.getX() + mBgMiddle.getWidth() + (-1f),0,mBgRightRegion);
      attachChild(mBgLeft);
      attachChild(mBgMiddle);
      attachChild(mBgRight);
      
      // The front left cap aligns its right edge with the background cap and is vertically
      // centered on it.
      float xOffset = mBgLeftRegion.getWidth() - mFrontLeftRegion.getWidth();
      float yOffset = mBgLeftRegion.getHeight()/2.0f - mFrontLeftRegion.getHeight()/2.0f;
      mFrontLeft = new TowerSprite(xOffset - (-1f),yOffset,mFrontLeftRegion);
      mFrontMiddle = new TowerSprite(mBgMiddle.getX(),yOffset,mFrontMiddleRegion);
      mFrontRight = new TowerSprite(mBgRight.getX() + (-1f),yOffset,mFrontRightRegion);
      attachChild(mFrontLeft);
      attachChild(mFrontMiddle);
      attachChild(mFrontRight);
      
      // Progress starts empty; setPercentage reveals the front pieces.
      mFrontLeft.setVisible(false);
      mFrontMiddle.setVisible(false);
      mFrontRight.setVisible(false);
    }
  }
  
  @Override
  public void onDetached() {
    super.onDetached();
    // Balances the reference added in the constructor.
    DreamheightsActivity.getInstance().getSpriteSheetManager().removeSpriteSheetRefCount(PVR_FILE);
  }
  
  public void setPercentage(int percent) {
    // Values outside 0–100 are ignored, leaving the previous display unchanged.
    if ((percent < 0) || (percent >100)) {
      return;
    }
    
    // At 3 or less, only the left cap shows.
    if (percent <= 3) {
      mFrontLeft.setVisible(true);
      mFrontMiddle.setVisible(false);
      mFrontRight.setVisible(false);
    }
    
    if ((percent > 3) && (percent < 97)) {
      mFrontLeft.setVisible(true);
      mFrontMiddle.setVisible(true);
      mFrontRight.setVisible(false);
      mFrontMiddle.setScaleCenterX(0.0f);
      // From 4 to 96, the middle is stretched from its left edge by (percent-3)/94; for example,
      // 50 gives 47/94 = 0.5.
      mFrontMiddle.setScaleX((float)(percent - 3)/94.0f);
    }
    
    // At 97 or more, all three front pieces show at full width.
    if (percent >= 97) {
      mFrontLeft.setVisible(true);
      mFrontMiddle.setVisible(true);
      mFrontRight.setVisible(true);
      mFrontMiddle.setScaleCenterX(0.0f);
      mFrontMiddle.setScaleX(1.0f);
    }
  }
}
