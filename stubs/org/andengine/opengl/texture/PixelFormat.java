// Stand-in for AndEngine's org.andengine.opengl.texture.PixelFormat.
package org.andengine.opengl.texture;

public enum PixelFormat {
	RGBA_4444(16),
	RGBA_5551(16),
	RGBA_8888(32),
	RGB_565(16),
	RGB_888(24),
	A_8(8),
	I_8(8),
	AI_88(16);

	private final int mBitsPerPixel;

	private PixelFormat(final int pBitsPerPixel) {
		this.mBitsPerPixel = pBitsPerPixel;
	}

	public int getBitsPerPixel() {
		return this.mBitsPerPixel;
	}
}
