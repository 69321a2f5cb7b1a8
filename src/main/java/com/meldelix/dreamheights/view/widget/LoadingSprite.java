/*
 * Shows a centred, looping spinner built from twelve frames of a packed sprite sheet and keeps
 * that sheet's reference count in step with the entity's attachment. The constructor takes a
 * reference and builds the AnimatedSprite, onAttached starts the loop and takes the reference
 * again if it was released, and onDetached stops the loop and releases it. mHoldsSheetRef ensures
 * the entity holds at most one reference at a time.
 */
package com.meldelix.dreamheights.view.widget;

import com.meldelix.dreamheights.DreamheightsActivity;

import org.andengine.entity.Entity;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.extension.texturepacker.opengl.texture.util.texturepacker.TexturePackTextureRegionLibrary;
import org.andengine.opengl.texture.ITexture;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.texture.region.TiledTextureRegion;

public class LoadingSprite extends Entity {
    
    private static final String   SPRITE_SHEET_FILE = "loading-animation-sprite-sheet.pvr.ccz";
    /**
     * Frame names use a two-digit index from 00 to 11.
     */
    private static final String   FRAME_FILE_FORMAT = "loanding00%02d.png";
    private static final int      FRAME_COUNT       = 12;
    /**
     * 100 ms per frame, so one loop of 12 frames lasts 1.2 s.
     */
    private static final long     FRAME_DURATION    = 100l;
    
    AnimatedSprite mSpin;
    private boolean mHoldsSheetRef;
    
    public LoadingSprite(float x, float y) {
        super(x, y);
        ITexture loaidingTexture = DreamheightsActivity.getInstance().getSpriteSheetManager().getTextureByName(SPRITE_SHEET_FILE);

        // The reference is taken at construction so the sheet stays counted before the first
        // attach; setting mHoldsSheetRef stops onAttached from adding a second one.
        DreamheightsActivity.getInstance()
                            .getSpriteSheetManager()
                            .addSpriteSheetRefCount(SPRITE_SHEET_FILE);
        mHoldsSheetRef = true;
        
        TexturePackTextureRegionLibrary pack = DreamheightsActivity.getInstance()
                                                                    .getSpriteSheetManager()
                                                                    .getLibByName(SPRITE_SHEET_FILE);
        
        TextureRegion[] spinFrames = new TextureRegion[FRAME_COUNT];
        for (int i=0; i<FRAME_COUNT; i++){
            spinFrames[i] = pack.get(String.format(FRAME_FILE_FORMAT, i));
        }
        
        TiledTextureRegion spinFrameTiles = new TiledTextureRegion(loaidingTexture, spinFrames);
        // Negative half-size offsets centre the spinner on this entity's position.
        mSpin = new AnimatedSprite( -spinFrameTiles.getWidth()/2, -spinFrameTiles.getHeight()/2, spinFrameTiles,
                DreamheightsActivity.getInstance().getVertexBufferObjectManager());
        attachChild(mSpin);
    }

    @Override
    public void onAttached() {
        if (!mHoldsSheetRef) {
            DreamheightsActivity.getInstance()
                                .getSpriteSheetManager()
                                .addSpriteSheetRefCount(SPRITE_SHEET_FILE);
            mHoldsSheetRef = true;
        }
        mSpin.animate(FRAME_DURATION, true);
        super.onAttached();
    }

    @Override
    public void onDetached() {
        mSpin.stopAnimation();
        if (mHoldsSheetRef) {
            DreamheightsActivity.getInstance()
                                .getSpriteSheetManager()
                                .removeSpriteSheetRefCount(SPRITE_SHEET_FILE);
            mHoldsSheetRef = false;
        }
        super.onDetached();
    }
}
