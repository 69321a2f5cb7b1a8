/*
 * Holds, in one lazily created shared instance, the game's fonts, its image path lookup and its
 * shared colour constants. laodFonts must run once on a live activity before getFont is used,
 * because it builds both regular fonts and their atlases. getStrokeFont builds its outline font on
 * first request and caches it. getAssetPath turns an image name into a path under gfx/ by asking
 * FloorViewConfig. The colour constants are plain static values used by other views.
 */
package com.meldelix.dreamheights.view;

import android.graphics.Typeface;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.view.floor.FloorViewConfig;

import java.util.Locale;

import org.andengine.opengl.font.FontFactory;
import org.andengine.opengl.font.IFont;
import org.andengine.opengl.font.StrokeFont;
import org.andengine.opengl.texture.ITexture;
import org.andengine.opengl.texture.TextureOptions;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.andengine.opengl.texture.bitmap.BitmapTexture;
import org.andengine.util.color.Color;

public class ResourceLocator{
    /**
     * Base font size; each font multiplies it by ContentScale's scale factor, so a factor of 2
     * gives size 28.
     */
    public static final int DEFAULT_FONT_SIZE = 14;

    public static final String IMAGE_SERVER_URL = "http://assets.example/static-live/";

    public static final String PREFERENCE_KEY = "com.meldelix.dreamheigts.preference";

    public static final String BryantFontPrimary = "Bryant-Bold";
    public static final String TowerFontPrimary = "DreamHeights";

    /**
     * volatile so the double-checked locking in instance() sees a fully built object from other
     * threads.
     */
    private static volatile ResourceLocator mResourceLocator = null;
    public static ResourceLocator instance() {
        if (mResourceLocator == null) {
            synchronized (ResourceLocator.class) {
                if (mResourceLocator == null) {
                    mResourceLocator = new ResourceLocator();
                }
            }
        }
        return mResourceLocator;
    }

    /**
     * Drops the shared instance; the next instance() call makes a new one whose fonts stay null
     * until laodFonts runs again.
     */
    public static void reset() {
        mResourceLocator = null;
    }

    public static final int SIZE_12 = 12;

    private IFont mBryantFont;
    private IFont mTowerFont;
    private IFont mBryantStrokeFont;
    private BitmapTextureAtlas mBrantFontTexture;
    public BitmapTextureAtlas mTowerFontTexture;

    /**
     * True when the default locale's language code matches Chinese, Japanese or Korean; only the
     * language is compared, so any region of those languages counts.
     */
    public boolean isCJKLocale() {
        String locale = Locale.getDefault().getLanguage();
        return (locale.equals(Locale.CHINESE.toString())
                || locale.equals(Locale.JAPANESE.toString())
                || locale.equals(Locale.KOREAN.toString()));
    }

    public void laodFonts() {
        // Each font gets a square atlas, 2048 per side for those languages and 256 per side
        // otherwise.
        int size = (isCJKLocale() ? 2048 : 256);
        mTowerFontTexture = new BitmapTextureAtlas(DreamheightsActivity.getInstance().getTextureManager(), size, size,
                BitmapTexture.BitmapTextureFormat.RGBA_4444, TextureOptions.BILINEAR, null);
        // Font size is the base size times the scale factor, antialiased, drawn in white.
        mTowerFont = FontFactory.createFromAsset(DreamheightsActivity.getInstance().getFontManager(), mTowerFontTexture, DreamheightsApplication.getContext().getAssets(), "fonts/DreamHeights.ttf", DEFAULT_FONT_SIZE*ContentScale.instance().getScaleFactor(), true, android.graphics.Color.WHITE);
        // Both the atlas and the font are loaded here, so the font can be drawn as soon as this
        // method returns.
        mTowerFontTexture.load();
        mTowerFont.load();

        mBrantFontTexture = new BitmapTextureAtlas(DreamheightsActivity.getInstance().getTextureManager(), size, size,
                BitmapTexture.BitmapTextureFormat.RGBA_4444, TextureOptions.BILINEAR, null);
        mBryantFont = FontFactory.createFromAsset(DreamheightsActivity.getInstance().getFontManager(), mBrantFontTexture, DreamheightsApplication.getContext().getAssets(), "fonts/Bryant-Bold.ttf", DEFAULT_FONT_SIZE*ContentScale.instance().getScaleFactor(), true, android.graphics.Color.WHITE);
        mBrantFontTexture.load();
        mBryantFont.load();
    }

    /**
     * Unknown names fall back to the tower font. A null name throws NullPointerException from
     * equals, and the result is null if laodFonts has not run.
     */
    public IFont getFont(String fontname){
        if (fontname.equals(TowerFontPrimary)){
            return mTowerFont;
        } else if (fontname.equals(BryantFontPrimary)){
            return mBryantFont;
        }
        return mTowerFont;
    }

    /**
     * Only Bryant-Bold has a stroke variant. It is built on the first call with a 2-unit black
     * outline around white glyphs and reused afterwards; any other name returns null.
     */
    public IFont getStrokeFont(String fontname){
        IFont f = null;
        if (fontname.equals(BryantFontPrimary)){
            if(mBryantStrokeFont == null){
                // Bryant-Bold stroke font texture
                int size = (isCJKLocale() ? 2048 : 256);
                ITexture mBryantStrokeFontTexture = new BitmapTextureAtlas(DreamheightsActivity.getInstance().getTextureManager(), size, size, TextureOptions.BILINEAR);
                final Typeface mBryantTypeface = Typeface.createFromAsset(DreamheightsApplication.getContext().getAssets(), "fonts/Bryant-Bold.ttf");
                mBryantStrokeFont = new StrokeFont(DreamheightsActivity.getInstance().getFontManager(), mBryantStrokeFontTexture, mBryantTypeface, DEFAULT_FONT_SIZE*ContentScale.instance().getScaleFactor(), true, android.graphics.Color.WHITE, 2, android.graphics.Color.BLACK);
                mBryantStrokeFont.load();
            }
            return mBryantStrokeFont;
        }
        return f;
    }

    /**
     * Looks the name up in FloorViewConfig, first as given and then with .png replaced by -hd.png,
     * and returns null if neither is known. Example: if "cloud.png" maps to "sky/cloud.png", the
     * result is "gfx/sky/cloud-hd.png"; if only "cloud-hd.png" maps to "sky/cloud-hd.png", the
     * result is the same path.
     */
    public String getAssetPath(String imageName){

        boolean foundUnderHdName = false;
        String path = FloorViewConfig.instance().getImagePathByName(imageName);
        if(path == null){
            path = FloorViewConfig.instance().getImagePathByName(imageName.replace(".png", "-hd.png"));
            foundUnderHdName = true;
        }

        if(path == null){
            return null;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("gfx/");
        sb.append(path);

        // A path found under the plain name still gets the -hd suffix added here, while one found
        // under the -hd name already has it.
        if(!foundUnderHdName){
            path = sb.toString().replaceAll(".png", "-hd.png");
        }
        else{
            path = sb.toString();
        }

        return path;
    }

    /**
     * Text colours given as red, green and blue components in the 0 to 1 range.
     */
    final public static Color BrownText = new Color(0.30980392156862745f, 0.22745098039215686f, 0.06666666666666667f);
    final public static Color GreenText = new Color(0.20784313725490197f, 0.6549019607843137f, 0.43921568627450985f);
    final public static Color GrayText = new Color(0.4f, 0.4f, 0.4f);
    final public static Color LightGrayText = new Color(0.6f, 0.6f, 0.6f);
    final public static Color RedText = new Color(0.6509803921568628f, 0.2196078431372549f, 0.2196078431372549f);
    final public static Color BlueText = new Color(0.5137254901960784f, 0.7450980392156863f, 0.8431372549019608f);

    //room color
    final public static Color FoodColor = new Color(0.01568627450980392f, 0.6509803921568628f, 0.7568627450980392f);
    final public static Color ServiceColor = new Color(0.3176470588235294f, 0.792156862745098f, 0.17254901960784313f);
    final public static Color EntertainmentColor = new Color(0.5725490196078431f, 0.34901960784313724f, 0.8509803921568627f);
    final public static Color RetailColor = new Color(0.8549019607843137f, 0.13725490196078433f, 0.1019607843137255f);
    final public static Color CraftColor = new Color(0.8274509803921568f, 0.7529411764705882f, 0.09411764705882353f);
    final public static Color BoardTitleColor = new Color(0.5137254901960784f, 0.7450980392156863f, 0.8431372549019608f);
    public static final Color HintColor = new Color(0.5137254901960784f, 0.7450980392156863f, 0.8431372549019608f);
    public static final Color ElevatorHintColor = new Color(0.5019607843137255f, 0.8823529411764706f, 1.0f);

    public static final Color SceneBackgroundColor = new Color(0.301f, 0.654f, 0.984f);

    /**
     * Black with 0.7 as the fourth, alpha, component.
     */
    public static final Color TransparentColor = new Color(0.0f, 0.0f, 0.0f, 0.7f);
}
