// Stand-in for AndEngine's org.andengine.opengl.texture.region.TextureRegion: a rectangle of a
// texture, with the name of the image it shows (kept for the renderer's frame record).
package org.andengine.opengl.texture.region;

import org.andengine.opengl.texture.ITexture;

public class TextureRegion implements ITextureRegion {
	protected final ITexture mTexture;
	protected float mTextureX;
	protected float mTextureY;
	protected float mTextureWidth;
	protected float mTextureHeight;
	protected final boolean mRotated;
	protected String mName;

	public TextureRegion(final ITexture pTexture, final float pTextureX, final float pTextureY, final float pTextureWidth, final float pTextureHeight) {
		this(pTexture, pTextureX, pTextureY, pTextureWidth, pTextureHeight, false);
	}

	/** For a rotated region the size is the image's own; the texels occupy height x width. */
	public TextureRegion(final ITexture pTexture, final float pTextureX, final float pTextureY, final float pTextureWidth, final float pTextureHeight, final boolean pRotated) {
		this.mTexture = pTexture;
		this.mTextureX = pTextureX;
		this.mTextureY = pTextureY;
		this.mTextureWidth = pTextureWidth;
		this.mTextureHeight = pTextureHeight;
		this.mRotated = pRotated;
	}

	public ITexture getTexture() {
		return this.mTexture;
	}

	public float getTextureX() {
		return this.mTextureX;
	}

	public float getTextureY() {
		return this.mTextureY;
	}

	public void setTexturePosition(final float pTextureX, final float pTextureY) {
		this.mTextureX = pTextureX;
		this.mTextureY = pTextureY;
	}

	public float getWidth() {
		return this.mTextureWidth;
	}

	public float getHeight() {
		return this.mTextureHeight;
	}

	public boolean isRotated() {
		return this.mRotated;
	}

	public float getU() {
		final int width = this.mTexture == null ? 0 : this.mTexture.getWidth();
		return width == 0 ? 0 : this.mTextureX / width;
	}

	public float getV() {
		final int height = this.mTexture == null ? 0 : this.mTexture.getHeight();
		return height == 0 ? 0 : this.mTextureY / height;
	}

	public float getU2() {
		final int width = this.mTexture == null ? 0 : this.mTexture.getWidth();
		final float texels = this.mRotated ? this.mTextureHeight : this.mTextureWidth;
		return width == 0 ? 1 : (this.mTextureX + texels) / width;
	}

	public float getV2() {
		final int height = this.mTexture == null ? 0 : this.mTexture.getHeight();
		final float texels = this.mRotated ? this.mTextureWidth : this.mTextureHeight;
		return height == 0 ? 1 : (this.mTextureY + texels) / height;
	}

	/** The region's own name if it has one, else its texture's (e.g. the PVR or render texture). */
	public String getName() {
		if(this.mName != null) {
			return this.mName;
		}
		return this.mTexture == null ? null : this.mTexture.getName();
	}

	public void setName(final String pName) {
		this.mName = pName;
	}

	@Override
	public String toString() {
		return "TextureRegion[" + this.getName() + " " + this.mTextureX + "," + this.mTextureY + " " + this.mTextureWidth + "x" + this.mTextureHeight + "]";
	}
}
