// Stand-in for AndEngine's org.andengine.opengl.texture.region.TiledTextureRegion: the frames of an
// animation (regions of one texture); as a region it is its first frame.
package org.andengine.opengl.texture.region;

import org.andengine.opengl.texture.ITexture;

public class TiledTextureRegion implements ITextureRegion {
	protected final ITexture mTexture;
	protected final ITextureRegion[] mTextureRegions;

	public TiledTextureRegion(final ITexture pTexture, final ITextureRegion... pTextureRegions) {
		this.mTexture = pTexture;
		this.mTextureRegions = pTextureRegions;
	}

	public ITexture getTexture() {
		return this.mTexture;
	}

	public int getTileCount() {
		return this.mTextureRegions.length;
	}

	public ITextureRegion getTextureRegion(final int pTileIndex) {
		return this.mTextureRegions[pTileIndex];
	}

	/** The first frame; null-safe for a tile array that holds missing (null) regions. */
	protected ITextureRegion getCurrentRegion() {
		// AndEngine's TiledTextureRegion instead keeps a current tile index, set with
		// setCurrentTileIndex, and its region getters read that tile rather than always tile 0.
		if(this.mTextureRegions.length == 0) {
			return null;
		}
		return this.mTextureRegions[0];
	}

	public float getTextureX() {
		final ITextureRegion region = this.getCurrentRegion();
		return region == null ? 0 : region.getTextureX();
	}

	public float getTextureY() {
		final ITextureRegion region = this.getCurrentRegion();
		return region == null ? 0 : region.getTextureY();
	}

	public float getWidth() {
		final ITextureRegion region = this.getCurrentRegion();
		return region == null ? 0 : region.getWidth();
	}

	public float getHeight() {
		final ITextureRegion region = this.getCurrentRegion();
		return region == null ? 0 : region.getHeight();
	}

	public float getWidth(final int pTileIndex) {
		final ITextureRegion region = this.mTextureRegions[pTileIndex];
		return region == null ? 0 : region.getWidth();
	}

	public float getHeight(final int pTileIndex) {
		final ITextureRegion region = this.mTextureRegions[pTileIndex];
		return region == null ? 0 : region.getHeight();
	}

	public float getU() {
		final ITextureRegion region = this.getCurrentRegion();
		return region == null ? 0 : region.getU();
	}

	public float getV() {
		final ITextureRegion region = this.getCurrentRegion();
		return region == null ? 0 : region.getV();
	}

	public float getU2() {
		final ITextureRegion region = this.getCurrentRegion();
		return region == null ? 1 : region.getU2();
	}

	public float getV2() {
		final ITextureRegion region = this.getCurrentRegion();
		return region == null ? 1 : region.getV2();
	}

	public boolean isRotated() {
		final ITextureRegion region = this.getCurrentRegion();
		return region != null && region.isRotated();
	}

	public String getName() {
		final ITextureRegion region = this.getCurrentRegion();
		return region == null ? null : region.getName();
	}

	public String getName(final int pTileIndex) {
		final ITextureRegion region = this.mTextureRegions[pTileIndex];
		return region == null ? null : region.getName();
	}
}
