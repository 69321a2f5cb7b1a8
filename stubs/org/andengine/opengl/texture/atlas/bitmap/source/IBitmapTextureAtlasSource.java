// Stand-in for AndEngine's org.andengine.opengl.texture.atlas.bitmap.source.IBitmapTextureAtlasSource:
// an image placed in a bitmap atlas at a texel position.
package org.andengine.opengl.texture.atlas.bitmap.source;

import android.graphics.Bitmap;

public interface IBitmapTextureAtlasSource {
	public int getTextureX();

	public int getTextureY();

	public void setTextureX(final int pTextureX);

	public void setTextureY(final int pTextureY);

	public int getTextureWidth();

	public int getTextureHeight();

	public void setTextureWidth(final int pTextureWidth);

	public void setTextureHeight(final int pTextureHeight);

	public IBitmapTextureAtlasSource deepCopy();

	public Bitmap onLoadBitmap(final Bitmap.Config pBitmapConfig);
}
