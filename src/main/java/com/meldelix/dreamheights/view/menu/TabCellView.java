/*
 * An invisible rectangle, with blending on and a transparent colour, used as the base for tab
 * cells; its highlight methods do nothing and report false until a subclass overrides them.
 */
package com.meldelix.dreamheights.view.menu;

import com.meldelix.dreamheights.DreamheightsActivity;

import org.andengine.entity.primitive.Rectangle;
import org.andengine.util.color.Color;

public class TabCellView extends Rectangle {

    
    public TabCellView(float pX, float pY, float pWidth, float pHeight) {
        super(pX, pY, pWidth, pHeight, DreamheightsActivity.getInstance().getVertexBufferObjectManager());

        setBlendingEnabled(true);
        setColor(Color.TRANSPARENT);

    }

    public void setHighlight(boolean hightlight) {
    }

    public boolean isHighlight() {
        return false;
    }

}
