// Stand-in for AndEngine's org.andengine.opengl.texture.region.ITextureRegion.
package org.andengine.opengl.texture.region;

import org.andengine.opengl.texture.ITexture;

public interface ITextureRegion {
	public ITexture getTexture();

	/** Position of the region inside its texture, in texels. */
	public float getTextureX();

	public float getTextureY();

	/** Size of the image the region shows (width and height swapped back for a rotated region). */
	public float getWidth();

	public float getHeight();

	public float getU();

	public float getV();

	public float getU2();

	public float getV2();

	public boolean isRotated();

	/** The image's name: its texture-pack key, or its asset path for a single image. */
	public String getName();
}
