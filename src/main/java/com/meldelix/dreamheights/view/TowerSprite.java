/*
 * Builds sprites that share the activity's vertex buffer object manager, so callers supply only a
 * position and a texture region.
 */
package com.meldelix.dreamheights.view;

import com.meldelix.dreamheights.DreamheightsActivity;

import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.region.ITextureRegion;

public class TowerSprite extends Sprite {

    public TowerSprite(float pX, float pY, ITextureRegion pTextureRegion) {
        super(pX, pY, pTextureRegion, DreamheightsActivity.getInstance().getVertexBufferObjectManager());
    }
}
