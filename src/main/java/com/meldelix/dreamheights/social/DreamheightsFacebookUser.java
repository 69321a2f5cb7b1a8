/*
 * Holds one Facebook user's profile picture and the engine texture built from it. The downloaded
 * bitmap stays in pictureBitmap, while a mutable ARGB_8888 copy goes into an inner atlas source
 * that the texture loads from. If that copy has been recycled, reloading makes a new copy from
 * pictureBitmap. A download-state int lets the manager tell whether a fetch is still needed,
 * running or done, and release unloads the texture and recycles both bitmaps.
 */
package com.meldelix.dreamheights.social;

import android.graphics.Bitmap;

import com.meldelix.toybox.facebook.FacebookUser;

import org.andengine.opengl.texture.ITexture;
import org.andengine.opengl.texture.atlas.bitmap.source.IBitmapTextureAtlasSource;
import org.andengine.opengl.texture.region.TextureRegion;

public class DreamheightsFacebookUser
{
    /**
     * Values for mPictureState; a new instance reports 0, PICTURE_NOT_DOWNLOAD, because int fields
     * default to zero.
     */
    public static final int PICTURE_NOT_DOWNLOAD = 0;
    public static final int PICTURE_DOWNLOADING = 1;
    public static final int PICTURE_DOWNLAODED = 2;

    // public member
    public FacebookUser user;
    public volatile Bitmap pictureBitmap;
    public ITexture texture;
    public TextureRegion textureRegion;

    private int mPictureState;
    protected volatile PictureBitmapTextureSource pictureBitmapSource = new PictureBitmapTextureSource();

    public void setPictureBitmap(Bitmap picture)
    {
        this.pictureBitmap = picture;
        // picture must be non-null; the atlas source gets its own bitmap, so recycling one of the
        // two does not free the other.
        pictureBitmapSource.bitmap = picture.copy(Bitmap.Config.ARGB_8888, true);
    }

    public void realodPictureBitmap()
    {
        // Copies again only when a source bitmap exists and was recycled, and the copy is taken
        // from pictureBitmap, which must still be live.
        if (pictureBitmapSource.bitmap != null && pictureBitmapSource.bitmap.isRecycled())
        {
            pictureBitmapSource.bitmap = pictureBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
    }

    public int getPictureDownlaodState()
    {
        return mPictureState;
    }

    public void setPictureDownalodState(int state)
    {
        mPictureState = state;
    }

    public void release()
    {
        if (texture != null)
        {
            texture.unload();
        }

        if (pictureBitmap != null)
        {
            pictureBitmap.recycle();
            pictureBitmap = null;
        }

        if (pictureBitmapSource.bitmap != null)
        {
            pictureBitmapSource.bitmap.recycle();
            // The source itself is nulled, not just its bitmap, when a bitmap was present; the
            // manager's download callbacks test pictureBitmapSource for null to skip a released
            // user.
            pictureBitmapSource = null;
        }
    }

    /**
     * Supplies the bitmap to an AndEngine atlas at offset 0,0; position and size setters are
     * ignored, and width and height come from the bitmap, so it must be set before the atlas asks
     * for them.
     */
    public class PictureBitmapTextureSource implements IBitmapTextureAtlasSource
    {
        public Bitmap bitmap;

        @Override
        public IBitmapTextureAtlasSource deepCopy()
        {
            PictureBitmapTextureSource copy = new PictureBitmapTextureSource();
            if (bitmap != null)
            {
                // The copy owns its own pixels; a source with a null bitmap yields a copy whose
                // bitmap is also null.
                copy.bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            }

            return copy;
        }

        @Override
        public Bitmap onLoadBitmap(Bitmap.Config pBitmapConfig)
        {
            return bitmap;
        }

        @Override
        public int getTextureX()
        {
            return 0;
        }

        @Override
        public int getTextureY()
        {
            return 0;
        }

        @Override
        public void setTextureX(int pTextureX)
        {
        }

        @Override
        public void setTextureY(int pTextureY)
        {
        }

        @Override
        public int getTextureWidth()
        {
            return bitmap.getWidth();
        }

        @Override
        public int getTextureHeight()
        {
            return bitmap.getHeight();
        }

        @Override
        public void setTextureWidth(int pTextureWidth)
        {
        }

        @Override
        public void setTextureHeight(int pTextureHeight)
        {
        }
    }
}
