package com.meldelix.dreamheights.view;

import com.meldelix.dreamheights.DreamheightsActivity;

import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.PixelFormat;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.texture.render.RenderTexture;
import org.andengine.opengl.util.GLState;

/**
 * Wraps a render texture that scenes can be drawn into and then shown as a sprite; it tracks the
 * activity's resume count so the GL texture can be rebuilt after the context is lost.
 */
public class Snapshot {

	private RenderTexture mRenderTexture;
	private final PixelFormat mPixelFormat;
	private GLState mGlState;
	
	private Sprite mSnapshotSprite;
	private TextureRegion mTextureRegion;
	
	
	/**
	 * The activity's resume count when this snapshot was last synced,
	 * used to detect that the hardware texture needs a refresh.
	 * */
	private int mResumeTimes;
	private boolean bInit;
	private boolean bUnloaded;
	

	
	public Snapshot(int width, int height, PixelFormat pixelFormat){
		mPixelFormat = pixelFormat;
		mRenderTexture = new RenderTexture(DreamheightsActivity.getInstance().getTextureManager(), width, height, mPixelFormat);
		// Starts in sync with the current resume count, so needRefreshHardware is false until the
		// activity next resumes.
		mResumeTimes = DreamheightsActivity.sResumeTimes;
	}
	


	/**
	 * Caches the GLState and initializes the render texture with it.
	 * */
	public void refreshHardware(GLState glState){
		this.mGlState = glState;
		mRenderTexture.init(mGlState);
		bInit = true;
	}
	

	/**
	 * If the texture has not been initialized yet, it is refreshed with the given GLState first.
	 * */
	public void beginSnapshot(GLState glState ,boolean pFlipX, boolean pFlipY){
		if(!bInit){
			refreshHardware(glState);
		}
		// Uses the cached GLState, not the argument, once initialized; a refresh is needed to
		// switch states.
		mRenderTexture.begin(mGlState, pFlipX, pFlipY, 0, 0, 0, 0);
	}
	
	/**
	 * Recreates the render texture if it was unloaded.
	 * */
	public void reload(int width, int height){
		// Only recreates the texture after unloadSnapshot; calling it otherwise does nothing, so
		// size changes alone never rebuild. bInit is not reset here.
		if(bUnloaded){
			bUnloaded = false;
			mRenderTexture = new RenderTexture(DreamheightsActivity.getInstance().getTextureManager(), width, height, mPixelFormat);
		}
	}
	
	public void endSnapShot(){
		mRenderTexture.end(mGlState);
	}
	
	public void unloadSnapshot(){
		// After this the texture is null, so any begin, end or region call before reload will
		// fail.
		mRenderTexture.unload();
		mRenderTexture = null;
		mTextureRegion = null;
		if(mSnapshotSprite != null){
			mSnapshotSprite.detachSelf();
			mSnapshotSprite = null;
		}
		bUnloaded = true;
	}
	
	
	public Sprite getSprite(){
		if(mSnapshotSprite == null){
			mSnapshotSprite = new TowerSprite(0, 0, getSnapshotTextureRegion());
		}
		
		return mSnapshotSprite;
	}
	
	/**
	 * The region always spans the full texture and is created lazily once until unload clears it.
	 */
	public TextureRegion getSnapshotTextureRegion(){
		if(mTextureRegion == null){
			mTextureRegion= new TextureRegion(mRenderTexture, 0, 0, mRenderTexture.getWidth(), mRenderTexture.getHeight());
		}
		return mTextureRegion;
	}
	
	
	/**
	 * True once the activity has resumed since the last updateResumeTimes, meaning GL resources
	 * may need reinitializing.
	 */
	public boolean needRefreshHardware(){
		return mResumeTimes != DreamheightsActivity.sResumeTimes;
	}
	
	
	/**
	 * Marks the activity's current resume count as handled.
	 * */
	public void updateResumeTimes(){
		mResumeTimes = DreamheightsActivity.sResumeTimes;
	}
}
