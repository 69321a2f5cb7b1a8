// Stand-in for AndEngine's org.andengine.opengl.texture.Texture: the common texture bookkeeping
// (size, pixel format, loaded flag). Loading uploads nothing; it registers the texture
// with its TextureManager and gives it a made-up id.
package org.andengine.opengl.texture;

import org.andengine.opengl.util.GLState;

public abstract class Texture implements ITexture {
	private static int sNextTextureID = 1;

	protected final TextureManager mTextureManager;
	protected final PixelFormat mPixelFormat;
	protected ITextureStateListener mTextureStateListener;
	protected int mWidth;
	protected int mHeight;
	protected int mHardwareTextureID = -1;
	protected String mName;

	/**
	 * pTextureOptions is ignored here; AndEngine's Texture keeps it for the upload.
	 */
	public Texture(final TextureManager pTextureManager, final PixelFormat pPixelFormat, final TextureOptions pTextureOptions, final ITextureStateListener pTextureStateListener) {
		this.mTextureManager = pTextureManager;
		this.mPixelFormat = pPixelFormat != null ? pPixelFormat : PixelFormat.RGBA_8888;
		this.mTextureStateListener = pTextureStateListener;
	}

	public int getWidth() {
		return this.mWidth;
	}

	public int getHeight() {
		return this.mHeight;
	}

	public PixelFormat getPixelFormat() {
		return this.mPixelFormat;
	}

	public String getName() {
		return this.mName;
	}

	public void setName(final String pName) {
		this.mName = pName;
	}

	/**
	 * Loading and unloading happen at once here, but AndEngine's only queue the texture and upload
	 * it and tell the listener later on the GL thread.
	 */
	public void load() {
		synchronized(this) {
			if(this.mHardwareTextureID != -1) {
				return;
			}
			synchronized(Texture.class) {
				this.mHardwareTextureID = sNextTextureID++;
			}
		}
		if(this.mTextureManager != null) {
			this.mTextureManager.loadTexture(this);
		}
		this.onLoadToHardware();
		if(this.mTextureStateListener != null) {
			this.mTextureStateListener.onLoadedToHardware(this);
		}
	}

	public void unload() {
		synchronized(this) {
			if(this.mHardwareTextureID == -1) {
				return;
			}
			this.mHardwareTextureID = -1;
		}
		if(this.mTextureManager != null) {
			this.mTextureManager.unloadTexture(this);
		}
		if(this.mTextureStateListener != null) {
			this.mTextureStateListener.onUnloadedFromHardware(this);
		}
	}

	/** Nothing to bind: there is no GL texture. */
	public void bind(final GLState pGLState) {
	}

	/** Hook run when the texture is loaded; nothing is uploaded in this stand-in. */
	protected void onLoadToHardware() {
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + "[" + this.mName + " " + this.mWidth + "x" + this.mHeight + "]";
	}
}
