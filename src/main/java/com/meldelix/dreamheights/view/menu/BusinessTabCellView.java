/*
 * Tab cell that draws the business icon centred horizontally near the bottom of the cell.
 */
package com.meldelix.dreamheights.view.menu;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.view.TowerSprite;

import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.region.TextureRegion;

public class BusinessTabCellView extends TabCellView {

    public BusinessTabCellView(float pX, float pY, float pWidth, float pHeight)
    {
        super(pX, pY, pWidth, pHeight);
        
        TextureRegion business = DreamheightsActivity.getInstance().getSpriteSheetManager().getRegion("bussicon.png");
        // (pWidth - iconWidth) / 2 centres the icon, and the y value leaves a fixed unscaled
        // 4-unit gap below it.
        final Sprite bssIcon = new TowerSprite((pWidth - business.getWidth()) / 2.0f, pHeight - business.getHeight() - 4.0f, business);
        this.attachChild(bssIcon);
    }

}
