/*
 * Finds image regions across a folder of packed sprite sheets and loads each sheet's texture on
 * demand. init lists the assets folder once and registers an empty holder for each high-resolution
 * config, keyed by its texture file name. getRegion then searches the sheets in listing order,
 * first for the exact image name and then for its -hd variant. It reads a sheet's config without
 * uploading while checking, and uploads the sheet to the GPU when it returns a region. Callers
 * pair addSpriteSheetRefCount with removeSpriteSheetRefCount, and the last release unloads that
 * sheet; unload drops every uploaded texture, after which init is needed again.
 */
package com.meldelix.dreamheights.view;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.controller.GPUTracker;
import com.meldelix.dreamheights.debug.MemoryTrace;
import com.meldelix.dreamheights.view.floor.FloorViewConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.andengine.extension.texturepacker.opengl.texture.util.texturepacker.TexturePack;
import org.andengine.extension.texturepacker.opengl.texture.util.texturepacker.TexturePackLoader;
import org.andengine.extension.texturepacker.opengl.texture.util.texturepacker.TexturePackTextureRegionLibrary;
import org.andengine.opengl.texture.ITexture;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.texture.region.TextureRegion;

public class SpriteSheetManager {
	private static final String SPRITE_SHEETS_PATH = "gfx/SpriteSheets";
	private static final String CONFIG_FILE_SUFFIX = ".xml";
	private static final String HD_CONFIG_FILE_SUFFIX = "-hd.xml";
	private static final String HD_SUFFIX = "-hd";
	private static final String PVR_SUFFIX = ".pvr.ccz";
	private static final String HD_PVR_SUFFIX = "-hd.pvr.ccz";

	

	
	
	private TextureManager mTextureManager;
	private String mPathPrefix;
	private Context mContext;
	/**
	 * Keyed by the -hd texture name, such as a-hd.pvr.ccz; holders start empty and are filled by
	 * loadTexturePack.
	 */
	private Map<String, SpriteSheetHolder> mHolders;
	/**
	 * Holds the same keys in asset listing order and sets getRegion's search order, so the first
	 * sheet that lists an image wins.
	 */
	private ArrayList<String> mSheets;
	/**
	 * Filled once, by initSharedImage, on the first getSharedImage call.
	 */
	private Map<String, TextureRegion> mSharedImages;
	/**
	 * Keyed by the name without -hd, as callers pass it; unloadSpriteSheet converts that name to
	 * the holder key.
	 */
	private Map<String, Integer> mSheetsRefCount;
	private boolean bSharedImageLoaded;
	private boolean mInitialized;
	public SpriteSheetManager(TextureManager textureManager) {
		mContext = DreamheightsApplication.getContext();
		mTextureManager = textureManager;
	}
	
	/**
	 * Does nothing again until unload resets mInitialized. The maps are created here, so every
	 * other method, including the ref-count ones, needs init first.
	 */
	public void init(){
		if(!mInitialized){
			mInitialized = true;
			
			long start = System.currentTimeMillis();
			AssetManager am = DreamheightsApplication.getContext().getAssets();
			mSheets = new ArrayList<String>();
			mHolders = new HashMap<String, SpriteSheetHolder>();
			mSharedImages = new HashMap<String, TextureRegion>();
			mSheetsRefCount = new HashMap<String, Integer>();
			mPathPrefix = SPRITE_SHEETS_PATH + "/";
			
			try {
				String[] imageConfigList = am.list(SPRITE_SHEETS_PATH);
				String endWith = HD_CONFIG_FILE_SUFFIX;
				
				for(String imageConfig  : imageConfigList){
					// Only -hd configs register a sheet: a-hd.xml becomes the key a-hd.pvr.ccz,
					// and plain .xml configs are skipped.
					if(imageConfig.endsWith(endWith)){
						Log.d("SpriteSheetManager", "file name : " + imageConfig);
						SpriteSheetHolder holder = new SpriteSheetHolder();
						mHolders.put(imageConfig.replace(CONFIG_FILE_SUFFIX, PVR_SUFFIX), holder);
						mSheets.add(imageConfig.replace(CONFIG_FILE_SUFFIX, PVR_SUFFIX));
					}
				}
				
			} catch (Exception e) {
				// A listing failure is printed and swallowed, leaving the manager initialized with
				// only the sheets registered before the failure.
				e.printStackTrace();
			}

			Log.d("SpriteSheetManager", "use time : "+ (System.currentTimeMillis() - start));
		}
	}
	
	
	public TexturePackTextureRegionLibrary getLibByName(String sheetName){	
		// Callers pass the name without -hd, so a.pvr.ccz finds the holder a-hd.pvr.ccz. A holder
		// never read loads its pack from a-hd.xml and uploads it; one read only by
		// checkFileInSpriteSheet, or unloaded by unload(), just has its texture loaded again.
		SpriteSheetHolder h = mHolders.get(sheetName.replace(PVR_SUFFIX, HD_PVR_SUFFIX));
		if(h != null){
			if(h.texture == null){
				loadTexturePack(h, sheetName.replace(PVR_SUFFIX, HD_CONFIG_FILE_SUFFIX), true);
			}else if(h.bLoaded == false){
				h.texture.load();
				h.bLoaded = true;
				GPUTracker.instance().addTexture(h.texture, sheetName);
				MemoryTrace.printMemoryUsage();
				

			}
			return h.regionLib;
		}else{
			return null;
		}
	}
	
	public ITexture getTextureByName(String sheetName){
		// Follows the same lookup and load rule as getLibByName, but returns the texture instead
		// of the region library.
		SpriteSheetHolder h = mHolders.get(sheetName.replace(PVR_SUFFIX, HD_PVR_SUFFIX));
		if(h != null){
			if(h.texture == null){
				loadTexturePack(h,  sheetName.replace(PVR_SUFFIX, HD_CONFIG_FILE_SUFFIX), true);
			}else if(h.bLoaded == false){
				h.texture.load();
				h.bLoaded = true;
				GPUTracker.instance().addTexture(h.texture, sheetName);
				MemoryTrace.printMemoryUsage();
				
			}
			return h.texture;
		}else{
			return null;
		}
	}
	
	
	/**
	 * Takes the holder key itself, with -hd, and reads the pack from the matching .xml without a
	 * GPU upload, so searching many sheets uses no texture memory; an unknown sheet gives false.
	 */
	public boolean checkFileInSpriteSheet(String sheetName, String fileName){
		boolean bFound = false;
		
		SpriteSheetHolder h = mHolders.get(sheetName);
		if(h != null){
			if(h.texture == null){
				loadTexturePack(h, sheetName.replace(PVR_SUFFIX, CONFIG_FILE_SUFFIX), false);
			}
			
			TextureRegion r = h.regionLib.get(fileName);
			if(r != null){
				bFound = true;
			}
		}
		
		return bFound;
	}
	
	
	public TextureRegion getSharedImage(String imageId){
		// Builds the shared map on first use; ids whose image or region could not be resolved stay
		// absent and return null.
		if(!bSharedImageLoaded){
			bSharedImageLoaded = true;
			initSharedImage();			
		}
		
		return mSharedImages.get(imageId);
	}
	
	
	
	
	
	
	
	private void unloadSpriteSheet(String filename){
		// Converts a caller's plain name to the holder key, then removes the texture from the GPU
		// tracker before the texture and region library are discarded.
		SpriteSheetHolder h = mHolders.get(filename.replace(PVR_SUFFIX, HD_PVR_SUFFIX));
		if(h != null){
			GPUTracker.instance().removeTexture(h.texture, filename);
			unloadTexturePack(h);
		}
	}
	
	public void unload(){
		if(mInitialized){
			Iterator<Map.Entry<String, SpriteSheetHolder>> it = mHolders.entrySet().iterator();
			while(it.hasNext()){
				Map.Entry<String, SpriteSheetHolder> entry = it.next();
				// Only textures actually on the GPU are unloaded; holders read only by
				// checkFileInSpriteSheet are simply dropped with the map.
				if(entry.getValue().texture != null && entry.getValue().bLoaded){
					entry.getValue().texture.unload();
				}
			}	
			
			mHolders = null;
			mSharedImages =null;
			bSharedImageLoaded = false;
			mInitialized = false;
		}
	}
	

	
	public TextureRegion getRegion(String imageurl){
		int size;
		String sheetID = null;
		boolean bFound = false;
		boolean bAppendHD = false;
		
		
		// Runs two passes, first the exact name in every sheet and then the -hd variant; for
		// example, tower_back_1.png missing everywhere falls back to tower_back_1-hd.png, and the
		// region is then fetched under that name.
		size = mSheets.size();
		for(int i=0 ; i < size ; i++){
			sheetID = mSheets.get(i) ;
			bFound = checkFileInSpriteSheet(sheetID, imageurl);		
			if(bFound){
				break;
			}
		}				

		if(!bFound){
			String imagehd = imageurl.replaceAll(".png", "-hd.png");

			for(int i=0; i < size ; i++){
				sheetID = mSheets.get(i) ;
				bFound = checkFileInSpriteSheet(sheetID, imagehd);			
				if(bFound){
					bAppendHD = true;
					break;
				}
			}		
		}

		

		if(bFound){
			// The matched key carries -hd, but getLibByName expects the plain name, so
			// a-hd.pvr.ccz becomes a.pvr.ccz here; that call is what uploads the texture.
			String sheetIDWithoutHD = sheetID.replace(HD_PVR_SUFFIX, PVR_SUFFIX);
			TexturePackTextureRegionLibrary library = getLibByName(sheetIDWithoutHD);
			if(library != null){
				return  bAppendHD ? library.get(imageurl.replaceAll(".png", "-hd.png")) : library.get(imageurl);
			}else{
				return null; 
			}
		}else{
			return null; 
		}
	}

	
	/**
	 * Reads the pack's config and texture from mPathPrefix, and the upload is optional so lookups
	 * can read regions without GPU memory. On an exception the stack trace is printed and the
	 * holder keeps any fields set so far; a holder left without a texture is read again on its
	 * next lookup.
	 */
	private void loadTexturePack(SpriteSheetHolder holder ,String fileName ,boolean bloadTextureToHardware){
		
		try{
			final TexturePackLoader texturePackLoader = new TexturePackLoader(mTextureManager, mPathPrefix);
			final TexturePack spritesheetTexturePack = texturePackLoader.loadFromAsset(mContext.getAssets(), fileName);
			holder.texture =  spritesheetTexturePack.getTexture();
			 holder.regionLib = spritesheetTexturePack.getTexturePackTextureRegionLibrary();
			
			if(bloadTextureToHardware){
				holder.texture.load();
				holder.bLoaded = true;
				GPUTracker.instance().addTexture(holder.texture, fileName);
				MemoryTrace.printMemoryUsage();
				
			}
				
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void addSpriteSheetRefCount(String spriteSheetName){
		// Only counts references, since loading happens through getRegion; a name not yet present
		// starts at 1.
		if(mSheetsRefCount.containsKey(spriteSheetName)){
			int currentRefCount = mSheetsRefCount.get(spriteSheetName);
			mSheetsRefCount.put(spriteSheetName, currentRefCount + 1);
		}
		else{
			mSheetsRefCount.put(spriteSheetName, 1);
		}
	}
	
	public boolean removeSpriteSheetRefCount(String spriteSheetName){
		boolean bUnloaded = false;
		if(mSheetsRefCount.containsKey(spriteSheetName)){
			int currentRefCount = mSheetsRefCount.get(spriteSheetName);
			// A count already at zero is logged and left unchanged, and a name never added is
			// logged below; both cases return false.
			if(currentRefCount <= 0){
				Log.e("Sprite sheet manager", "the ref count of " + spriteSheetName + " is negative!!" );
			}else{
				currentRefCount--;
				// Reaching zero unloads the sheet and returns true; the count stays stored as 0,
				// so a later add takes it back to 1.
				if(currentRefCount == 0){ //unload
					unloadSpriteSheet(spriteSheetName);
					bUnloaded = true;					
				}
				mSheetsRefCount.put(spriteSheetName, currentRefCount);
			}
		}
		else{
			Log.e("Sprite sheet manager", "the ref count of " + spriteSheetName + " is not set yet!" );
		}
		
		return bUnloaded;
	}
	
	

	/**
	 * Clears all holder fields, so the next getLibByName or checkFileInSpriteSheet call reads the
	 * pack again from assets.
	 */
	private void unloadTexturePack(SpriteSheetHolder holder){			
		if(holder != null && holder.texture != null){
			try {
				holder.texture.unload();
				holder.texture = null;
				holder.bLoaded = false;
				holder.regionLib = null;
			} catch (Exception e) {
				e.printStackTrace();			}
		}
	}
	
	
	
	/**
	 * Per-sheet state: texture and regionLib stay null until the pack is read, and bLoaded records
	 * whether the texture is currently on the GPU.
	 */
	private static class SpriteSheetHolder{
		
		ITexture texture;
		TexturePackTextureRegionLibrary regionLib;
		boolean bLoaded; 
	}
	
	/**
	 * Resolves each shared key's configured url through getRegion, which also uploads the sheet
	 * that holds it.
	 */
	private void initSharedImage(){
		Set<String> keySet = FloorViewConfig.instance().getSharedImageKey();
		Iterator<String> sharedKeys = keySet.iterator();
		while(sharedKeys.hasNext()){
			String key = sharedKeys.next();
			FloorViewConfig.Image image = FloorViewConfig.instance().getImageConfig(key);
			if(image != null && image.url != null){
				TextureRegion r = getRegion(image.url);
				if(r != null){
					mSharedImages.put(key, r);
				}
			}
			
		}
	}
	
	
}
