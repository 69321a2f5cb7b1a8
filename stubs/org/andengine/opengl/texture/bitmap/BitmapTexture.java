// Stand-in for AndEngine's org.andengine.opengl.texture.bitmap.BitmapTexture; the game only uses
// its BitmapTextureFormat enum.
package org.andengine.opengl.texture.bitmap;

import org.andengine.opengl.texture.PixelFormat;

/**
 * Holds only the format enum; unlike AndEngine's class, it cannot be constructed.
 */
public final class BitmapTexture {
	public enum BitmapTextureFormat {
		RGBA_8888(PixelFormat.RGBA_8888),
		RGB_565(PixelFormat.RGB_565),
		RGBA_4444(PixelFormat.RGBA_4444),
		A_8(PixelFormat.A_8);

		private final PixelFormat mPixelFormat;

		private BitmapTextureFormat(final PixelFormat pPixelFormat) {
			this.mPixelFormat = pPixelFormat;
		}

		public PixelFormat getPixelFormat() {
			return this.mPixelFormat;
		}
	}

	private BitmapTexture() {
	}
}
