/*
 * Keeps one texture per file name, loading it from assets on the first request and unloading all
 * of them together. The static bPvr flag chooses the PVR loader and .pvr paths. It also decides
 * how TowerAnimatedMesh converts V coordinates, so it should be set before meshes and textures
 * load.
 */
package com.meldelix.dreamheights.mesh;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.andengine.opengl.texture.ITexture;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.texture.region.TextureRegion;

public class TowerMeshTextureCache {

	private HashMap<String,ITexture> mMeshTextureCache;
	private TextureManager mTextureManager;
	public static boolean bPvr = true;
	
	public TowerMeshTextureCache(final TextureManager pTextureManager) {
		mMeshTextureCache = new HashMap<String,ITexture>();
		mTextureManager = pTextureManager;
	}

	
	/**
	 * When bPvr is set, every ".png" in the name is replaced with ".pvr"; other names pass through
	 * unchanged.
	 */
	private String GetFullTextureFilePath(final String TEXTURENAME) {
		String mHardMaskFilePath = new String();
		mHardMaskFilePath = "gfx/avatar/" + TEXTURENAME;		
		if (bPvr) {
			mHardMaskFilePath = mHardMaskFilePath.replace(".png", ".pvr");
		}
		return mHardMaskFilePath;
	}
	/**
	 * Unloads every cached texture before clearing the map, and drops the manager reference.
	 */
	public void unload() {
	
		Iterator<Map.Entry<String, ITexture>> it = mMeshTextureCache.entrySet().iterator();
	    while (it.hasNext()) {
	        Map.Entry<String, ITexture> pairs = it.next();
	        ITexture textureToUnload = pairs.getValue();
	        textureToUnload.unload();
	    }
		
		mMeshTextureCache.clear();
		mTextureManager = null;
		
	}
	
	public ITexture GetTexture (final String TEXTURENAME) {
		ITexture cachedTexture;

		cachedTexture = mMeshTextureCache.get(TEXTURENAME);
			
		if (cachedTexture == null) {

		    final String FULLFILEPATHSTRING = GetFullTextureFilePath(TEXTURENAME);
			TextureRegion tr = null;
			
			if (bPvr) {
				tr = TextureLoadHelper.loadPVRTextureRegionFromAssets(FULLFILEPATHSTRING, mTextureManager); 
			} else {
				tr =  TextureLoadHelper.loadTextureRegionFromAssets(FULLFILEPATHSTRING, mTextureManager);
			}		

			// A failed load is not cached, so this call returns null and the next request for the
			// same name tries again.
			if(tr != null) {
				cachedTexture = tr.getTexture();
			}
			
			if (cachedTexture != null) {
				mMeshTextureCache.put(TEXTURENAME, cachedTexture);
			}
		}
		
		return cachedTexture;
	}	

}
