/*
 * Spawns decorative sprites that drift right to left across the sky above the tower. loadResources
 * packs every sprite image into one atlas and stores each region on a static SkySpriteInfo, so it
 * must run before loadScene, whose repeating 20-second timer calls generateSprite once the tower
 * is tall enough. generateSprite picks a random height, maps that height back to a floor number,
 * lets getSpriteInfo choose the sprite type for that floor band, and moves the sprite off the left
 * edge before detaching it. The static infos are shared by every SkyView, so their regions are
 * whatever the latest loadResources set.
 */
package com.meldelix.dreamheights.view;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.controller.GPUTracker;
import com.meldelix.dreamheights.view.floor.IFloorView;

import java.util.Random;

import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.MoveXModifier;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.TextureOptions;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.andengine.opengl.texture.atlas.bitmap.BuildableBitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.bitmap.source.IBitmapTextureAtlasSource;
import org.andengine.opengl.texture.atlas.buildable.builder.BlackPawnTextureAtlasBuilder;
import org.andengine.opengl.texture.atlas.buildable.builder.ITextureAtlasBuilder;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.util.modifier.IModifier;

public class SkyView {

    /**
     * Describes one sprite type: its image name, its crossing time range in seconds and the tower
     * layer it is drawn on; loadResources fills in textureRegion.
     */
    private final static class SkySpriteInfo {
        String spriteName;
        float minDuration;
        float maxDuration;
        TowerView.LayerTag layer;
        TextureRegion textureRegion;
        public SkySpriteInfo(String spriteName, float minDuration, float maxDuration, TowerView.LayerTag layer) {
            this.spriteName = spriteName;
            this.minDuration = minDuration;
            this.maxDuration = maxDuration;
            this.layer = layer;
        }
    }

    /**
     * Spawning starts when total floors plus one reaches this value, so at three floors.
     */
    private static final int minFloorNum = 4;
    /**
     * Seconds between spawn attempts.
     */
    private static final float interval = 20f;

    private static final SkySpriteInfo CLOUD = new SkySpriteInfo("cloud.png", 15f, 25f, TowerView.LayerTag.LayerTagBackground);
    private static final SkySpriteInfo STAR = new SkySpriteInfo("star.png", 25f, 35f, TowerView.LayerTag.LayerTagBackground);
    private static final SkySpriteInfo BALLOON = new SkySpriteInfo("balloon.png", 10f, 12f, TowerView.LayerTag.LayerTagFront);
    private static final SkySpriteInfo BUTTERFLY = new SkySpriteInfo("butterfly.png", 10f, 12f, TowerView.LayerTag.LayerTagFront);
    private static final SkySpriteInfo BIRD = new SkySpriteInfo("bird.png", 8f, 10f, TowerView.LayerTag.LayerTagFront);
    private static final SkySpriteInfo HELLICOPTER = new SkySpriteInfo("helicopter.png", 8f, 10f, TowerView.LayerTag.LayerTagFront);
    private static final SkySpriteInfo SUPERMAN = new SkySpriteInfo("superman.png", 6f, 8f, TowerView.LayerTag.LayerTagFront);
    private static final SkySpriteInfo AIRPLANE = new SkySpriteInfo("airplane.png", 6f, 8f, TowerView.LayerTag.LayerTagFront);
    private static final SkySpriteInfo SPACESHUTTLE = new SkySpriteInfo("spaceshuttle.png", 4f, 6f, TowerView.LayerTag.LayerTagFront);
    private static final SkySpriteInfo ASTRONAUT = new SkySpriteInfo("astronaut.png", 4f, 6f, TowerView.LayerTag.LayerTagFront);
    private static final SkySpriteInfo UFO = new SkySpriteInfo("ufo.png", 2f, 4f, TowerView.LayerTag.LayerTagFront);
    private static final SkySpriteInfo ANGEL = new SkySpriteInfo("angel.png", 2f, 4f, TowerView.LayerTag.LayerTagFront);

    private BuildableBitmapTextureAtlas mTexture;
    private Layer mContainer;

    public void loadResources() {
        // One 1024x512 atlas with premultiplied alpha holds all twelve sprite images.
        mTexture = new BuildableBitmapTextureAtlas(DreamheightsActivity.getInstance().getTextureManager(), 1024, 512, TextureOptions.BILINEAR_PREMULTIPLYALPHA);
        GPUTracker.instance().addTexture(mTexture, "sky");
        // Paths come from ResourceLocator.getAssetPath, so the -hd image files are read.
        CLOUD.textureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mTexture, DreamheightsApplication.getContext(), ResourceLocator.instance().getAssetPath(CLOUD.spriteName));
        STAR.textureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mTexture, DreamheightsApplication.getContext(), ResourceLocator.instance().getAssetPath(STAR.spriteName));
        BALLOON.textureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mTexture, DreamheightsApplication.getContext(), ResourceLocator.instance().getAssetPath(BALLOON.spriteName));
        BUTTERFLY.textureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mTexture, DreamheightsApplication.getContext(), ResourceLocator.instance().getAssetPath(BUTTERFLY.spriteName));
        BIRD.textureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mTexture, DreamheightsApplication.getContext(), ResourceLocator.instance().getAssetPath(BIRD.spriteName));
        HELLICOPTER.textureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mTexture, DreamheightsApplication.getContext(), ResourceLocator.instance().getAssetPath(HELLICOPTER.spriteName));
        SUPERMAN.textureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mTexture, DreamheightsApplication.getContext(), ResourceLocator.instance().getAssetPath(SUPERMAN.spriteName));
        AIRPLANE.textureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mTexture, DreamheightsApplication.getContext(), ResourceLocator.instance().getAssetPath(AIRPLANE.spriteName));
        SPACESHUTTLE.textureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mTexture, DreamheightsApplication.getContext(), ResourceLocator.instance().getAssetPath(SPACESHUTTLE.spriteName));
        ASTRONAUT.textureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mTexture, DreamheightsApplication.getContext(), ResourceLocator.instance().getAssetPath(ASTRONAUT.spriteName));
        UFO.textureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mTexture, DreamheightsApplication.getContext(), ResourceLocator.instance().getAssetPath(UFO.spriteName));
        ANGEL.textureRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(mTexture, DreamheightsApplication.getContext(), ResourceLocator.instance().getAssetPath(ANGEL.spriteName));

        try {
            // Packs the images with 1 pixel of spacing between them, with no spacing at the atlas
            // border and no padding.
            BlackPawnTextureAtlasBuilder<IBitmapTextureAtlasSource, BitmapTextureAtlas> tatlasb = new BlackPawnTextureAtlasBuilder<IBitmapTextureAtlasSource, BitmapTextureAtlas>(0, 1, 0);
            mTexture.build(tatlasb );
        } catch (ITextureAtlasBuilder.TextureAtlasBuilderException e) {
            e.printStackTrace();
        }
        mTexture.load();
    }
    
    /**
     * Keeps the container whose children, tagged by LayerTag ordinal, receive the sprites.
     */
    public void loadScene(Layer container) {
        mContainer = container;

        ITimerCallback updateHandler = new ITimerCallback() {

            @Override
            public void onTimePassed(TimerHandler pTimerHandler) {
                int floorNum = TowerView.instance().getTotalFloorNum() + 1;
                // Example: 2 floors gives 3 and nothing spawns; 3 floors gives 4 and a sprite is
                // generated.
                if (floorNum >= minFloorNum) {
                    generateSprite();
                }
            }
        };
        // Passing true makes the timer reset itself, so the callback fires again every interval
        // seconds.
        TowerView.instance().getEngine().registerUpdateHandler(new TimerHandler(interval, true, updateHandler));
    }


    private void generateSprite() {

        // maxY is 471 scaled through ContentScale; minY subtracts the scaled height of total
        // floors plus one, plus the floor origin, from the view height.
        float maxY = ContentScale.instance().y(471.0f);
        float minY = TowerView.instance().getViewHeight()
                - ContentScale.instance().getScaleFactor() * ((TowerView.instance().getTotalFloorNum() + 1) * IFloorView.FLOOR_HEIGHT + IFloorView.FLOOR_ORIGINAL_Y);
        float x = TowerView.instance().getViewWidth();;
        // y is uniform in [minY, max(minY, maxY)); when maxY is below minY the range is empty and
        // y equals minY. Example with scale 1: minY 200 and maxY 471 give y between 200 and 471,
        // while minY 500 gives y = 500.
        float y = minY + new Random().nextFloat() * (Math.max(minY, maxY) - minY);

        // The height is turned back into a floor number, truncated toward zero by the int cast, so
        // the sprite type follows the floor band at that height.
        int floorNum = (int) ((ContentScale.instance().vy(y) - IFloorView.FLOOR_ORIGINAL_Y)/ IFloorView.FLOOR_HEIGHT);
        SkySpriteInfo info = getSpriteInfo(floorNum);
        // Starts at x equal to the view width, the right edge.
        final Sprite sprite = new TowerSprite(x, y, info.textureRegion);

        IEntityModifier.IEntityModifierListener listener = new IEntityModifier.IEntityModifierListener(){
            @Override
            public void onModifierStarted(IModifier<IEntity> pModifier, final IEntity pItem) {

            }

            @Override
            public void onModifierFinished(IModifier<IEntity> pModifier,final IEntity pItem) {

                // Detaching is queued onto the update thread rather than done inside the modifier
                // callback.
                DreamheightsActivity.getInstance().runOnUpdateThread(new Runnable(){
                    @Override
                    public void run() {
                        pItem.detachSelf();
                    }
                });
            }
        };

        // Duration is uniform between the info's minimum and maximum; BIRD, for example, takes 8
        // to 10 seconds.
        float duration = info.minDuration + new Random().nextFloat() * (info.maxDuration - info.minDuration);

        // Ends at minus the region width, so the sprite has fully left the left edge before it is
        // removed.
        final MoveXModifier moveMod = new MoveXModifier(duration, x, -info.textureRegion.getWidth(), listener);
        sprite.registerEntityModifier(moveMod);
        sprite.setCullingEnabled(true);
        // Front-layer sprites get the same factor as alpha and as each colour channel, making them
        // dimmer and partly see-through; background sprites keep full colour.
        if(info.layer == TowerView.LayerTag.LayerTagFront) {
            float color = 0.7529412f;
            sprite.setAlpha(color);
            sprite.setColor(color, color, color);
        }

        // The container must have a child tagged with the layer's ordinal, or getChildByTag yields
        // null.
        mContainer.getChildByTag(info.layer.ordinal()).attachChild(sprite);
    }


    /**
     * Flips a coin between a background and a foreground type, then picks by floor band, with
     * another coin flip between the two foreground types of that band.
     */
    private SkySpriteInfo getSpriteInfo(int floorNum) {
        SkySpriteInfo info = null;

        if (new Random().nextBoolean() ) {//background
            // Background: clouds up to floor 50, stars above it.
            info = floorNum <= 50 ? CLOUD : STAR;

        } else { //foreground
            // Foreground bands are 3 to 10, 11 to 24, 26 to 50 and 51 to 80; any floor outside
            // them, including floors below 3 and floor 25, falls to the last branch and gets UFO
            // or angel.
            if (floorNum >= 3 && floorNum <= 10) {
                info = new Random().nextBoolean() ? BALLOON : BUTTERFLY;
            } else if (floorNum > 10 && floorNum < 25) {
                info = new Random().nextBoolean() ? BIRD : HELLICOPTER;

            } else if (floorNum > 25 && floorNum <= 50) {
                info = new Random().nextBoolean() ? SUPERMAN : AIRPLANE;
            } else if (floorNum > 50 && floorNum <= 80) {
                info = new Random().nextBoolean() ? SPACESHUTTLE : ASTRONAUT;
            } else {
                info = new Random().nextBoolean() ? UFO : ANGEL;
            }
        }

        return info;
    }

}
