// Stand-in for the AndEngine TexturePacker extension's TexturePackTextureRegion: a sheet region with
// its id and its source image name (which is also its name).
package org.andengine.extension.texturepacker.opengl.texture.util.texturepacker;

import org.andengine.opengl.texture.ITexture;
import org.andengine.opengl.texture.region.TextureRegion;

public class TexturePackTextureRegion extends TextureRegion {
	private final int mID;
	private final String mSource;

	/**
	 * Takes no trim or source-offset arguments, which AndEngine's region also holds.
	 */
	public TexturePackTextureRegion(final ITexture pTexture, final int pX, final int pY, final int pWidth, final int pHeight, final int pID, final String pSource, final boolean pRotated) {
		super(pTexture, pX, pY, pWidth, pHeight, pRotated);
		this.mID = pID;
		this.mSource = pSource;
		this.mName = pSource;
	}

	public int getID() {
		return this.mID;
	}

	public String getSource() {
		return this.mSource;
	}
}
