/*
 * Loads an image asset into a GPU texture and returns a region covering the whole image. The image
 * can be loaded either as a bitmap atlas or as a PVR compressed texture. Both paths first resolve
 * the name through ResourceLocator and fall back to the bare name.
 */
package com.meldelix.dreamheights.mesh;

import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.controller.GPUTracker;
import com.meldelix.dreamheights.view.ResourceLocator;

import java.io.IOException;
import java.io.InputStream;

import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.texture.TextureOptions;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.andengine.opengl.texture.atlas.bitmap.BuildableBitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.bitmap.source.AssetBitmapTextureAtlasSource;
import org.andengine.opengl.texture.atlas.bitmap.source.IBitmapTextureAtlasSource;
import org.andengine.opengl.texture.atlas.buildable.builder.BlackPawnTextureAtlasBuilder;
import org.andengine.opengl.texture.atlas.buildable.builder.ITextureAtlasBuilder;
import org.andengine.opengl.texture.compressed.pvr.PVRTexture;
import org.andengine.opengl.texture.region.TextureRegion;

public class TextureLoadHelper {

	public static TextureRegion loadTextureRegionFromAssets( String imageName, TextureManager pTextureManager )
	{
		//translate to asset path
		String imageFullPath = ResourceLocator.instance().getAssetPath(imageName);
		if(imageFullPath == null) {
			//if not found, try root level.
			imageFullPath = imageName;
		}

		// This source is used only for its width and height, so the atlas is exactly as large as
		// the image. The region factory below creates its own source from the same path.
		final AssetBitmapTextureAtlasSource textureSource = AssetBitmapTextureAtlasSource.create(DreamheightsApplication.getContext().getAssets(), imageFullPath);
        BuildableBitmapTextureAtlas mTexture = new BuildableBitmapTextureAtlas(pTextureManager, textureSource.getTextureWidth(), textureSource.getTextureHeight(), TextureOptions.NEAREST_PREMULTIPLYALPHA);
    	// Registers the atlas with GPUTracker under a label that includes the image name.
    	GPUTracker.instance().addTexture( mTexture, "load helper " + imageName );

        TextureRegion pRegion = (TextureRegion) BitmapTextureAtlasTextureRegionFactory.createFromAsset(mTexture, DreamheightsApplication.getContext(), imageFullPath);

        try {
			// The arguments are atlas border spacing, source spacing and source padding. All are
			// zero except one pixel of spacing between sources.
			final ITextureAtlasBuilder<IBitmapTextureAtlasSource, BitmapTextureAtlas> textureAtlasBuilder = new BlackPawnTextureAtlasBuilder<IBitmapTextureAtlasSource, BitmapTextureAtlas>(0, 1, 0);
			mTexture.build(textureAtlasBuilder);
		}
        catch (ITextureAtlasBuilder.TextureAtlasBuilderException e) {
			// A failed build is only printed; the atlas is still loaded and the region is still
			// returned.
			e.printStackTrace();
		}

        mTexture.load();

		return pRegion;
	}

	public static TextureRegion loadPVRTextureRegionFromAssets(  String imageName, TextureManager pTextureManager )
	{
		TextureRegion textureRegion = null;

		//translate to asset path
		String imageFullPath = ResourceLocator.instance().getAssetPath(imageName);
		if(imageFullPath == null) {
			//if not found, try root level.
			imageFullPath = imageName;
		}
		try {

			final String assetPath = imageFullPath;
			// Decodes the texture as RGBA_4444. The anonymous subclass opens the asset anew each
			// time the texture asks for its stream.
			PVRTexture texture = new PVRTexture( pTextureManager, PVRTexture.PVRTextureFormat.RGBA_4444 ) { 
				@Override
				protected InputStream onGetInputStream() 
				throws IOException { 
						return DreamheightsApplication.getContext().getAssets().open( assetPath ); } };
			texture.load();
	
			 // The region spans the whole texture, starting from its top-left corner.
			 textureRegion = new TextureRegion(texture, 0, 0, texture.getWidth(), texture.getHeight());
    	 
		} catch (Exception e) {

		} 
		// Returns null when any step above threw, so callers must check the result.
		return textureRegion;
	}

}
