/*
 * A tab cell for an empty slot: it shows a placeholder resident sprite and keeps a highlight flag
 * that the base class does not store.
 */
package com.meldelix.dreamheights.view.menu;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.view.TowerSprite;

import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.region.TextureRegion;

public class TabCellEmptyView extends TabCellView {

    private Sprite mResident;
    private boolean mHighlight;

    public TabCellEmptyView(float pX, float pY, float pWidth, float pHeight) {
        super(pX, pY, pWidth, pHeight);

        TextureRegion emptyResident = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("nonemployee.png");
        
        // Centred horizontally, with its bottom 4 units above the cell's bottom; an 80 × 100 cell
        // and a 40 × 60 sprite give x = 20, y = 36.
        mResident = new TowerSprite((pWidth - emptyResident.getWidth()) / 2.0f, pHeight - emptyResident.getHeight()
                - 4.0f , emptyResident);

        attachChild(mResident);
    }

    @Override
    public void setHighlight(boolean bValue) {
        mHighlight = bValue;
    }

    @Override
    public boolean isHighlight() {
        return mHighlight;
    }

    /**
     * Returns the placeholder sprite made in the constructor.
     */
    public Sprite getAvatar() {
        return mResident;
    }

}
