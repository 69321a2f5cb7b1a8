/*
 * A tab cell showing one icon, centered horizontally, with its bottom 4 unscaled units above the
 * cell bottom.
 */
package com.meldelix.dreamheights.view.menu;

import com.meldelix.dreamheights.view.TowerSprite;

import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.region.TextureRegion;

public class IconTabCellView extends TabCellView {
    public IconTabCellView(float pX, float pY, float pWidth, float pHeight, TextureRegion iconRegion) {
        super(pX, pY, pWidth, pHeight);
        Sprite icon = new TowerSprite((pWidth - iconRegion.getWidth()) / 2, pHeight - iconRegion.getHeight() - 4, iconRegion);
        attachChild(icon);
    }
}
