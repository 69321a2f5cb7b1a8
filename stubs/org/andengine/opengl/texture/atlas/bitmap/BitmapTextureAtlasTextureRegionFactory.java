// Stand-in for AndEngine's org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory:
// makes texture regions for image assets and bitmap sources. A region made from an asset is named
// by the asset's path and sized from the file.
package org.andengine.opengl.texture.atlas.bitmap;

import android.content.Context;

import org.andengine.opengl.texture.atlas.bitmap.source.AssetBitmapTextureAtlasSource;
import org.andengine.opengl.texture.atlas.bitmap.source.IBitmapTextureAtlasSource;
import org.andengine.opengl.texture.region.TextureRegion;

public final class BitmapTextureAtlasTextureRegionFactory {
	private BitmapTextureAtlasTextureRegionFactory() {
	}

	/** The region sits at 0,0 until the atlas is built. */
	public static TextureRegion createFromAsset(final BuildableBitmapTextureAtlas pBuildableBitmapTextureAtlas, final Context pContext, final String pAssetPath) {
		final String path = pAssetPath;
		// No base path is put in front of the asset path here, unlike AndEngine's factory, which
		// adds the one set by setAssetBasePath.
		final AssetBitmapTextureAtlasSource source = AssetBitmapTextureAtlasSource.create(pContext.getAssets(), path);
		final TextureRegion region = new TextureRegion(pBuildableBitmapTextureAtlas, 0, 0, source.getTextureWidth(), source.getTextureHeight());
		region.setName(path);
		pBuildableBitmapTextureAtlas.addTextureAtlasSource(source, region);
		return region;
	}

	public static TextureRegion createFromSource(final BitmapTextureAtlas pBitmapTextureAtlas, final IBitmapTextureAtlasSource pSource, final int pTextureX, final int pTextureY) {
		pBitmapTextureAtlas.addTextureAtlasSource(pSource, pTextureX, pTextureY);
		return new TextureRegion(pBitmapTextureAtlas, pTextureX, pTextureY, pSource.getTextureWidth(), pSource.getTextureHeight());
	}
}
