// Stand-in for AndEngine's org.andengine.opengl.texture.atlas.buildable.builder.ITextureAtlasBuilder:
// places sources inside an atlas of a given size (sets each source's texel position). A names the
// atlas kind the builder is meant for.
package org.andengine.opengl.texture.atlas.buildable.builder;

import java.util.List;

import org.andengine.opengl.texture.atlas.bitmap.source.IBitmapTextureAtlasSource;

public interface ITextureAtlasBuilder<S extends IBitmapTextureAtlasSource, A> {
	/**
	 * AndEngine's builder is given the atlas itself rather than its width and height.
	 */
	public void build(final int pTextureWidth, final int pTextureHeight, final List<S> pSources) throws TextureAtlasBuilderException;

	public static class TextureAtlasBuilderException extends Exception {
		private static final long serialVersionUID = 1L;

		public TextureAtlasBuilderException(final String pMessage) {
			super(pMessage);
		}
	}
}
