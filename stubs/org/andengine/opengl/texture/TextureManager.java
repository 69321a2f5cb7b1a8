// Stand-in for AndEngine's org.andengine.opengl.texture.TextureManager: keeps the set of textures
// currently loaded to the (pretend) hardware.
package org.andengine.opengl.texture;

import java.util.ArrayList;

public class TextureManager {
	private final ArrayList<ITexture> mLoaded = new ArrayList<ITexture>();

	public TextureManager() {
	}

	/**
	 * The texture counts as loaded at once, but AndEngine's manager only queues it for the GL
	 * thread.
	 */
	public synchronized boolean loadTexture(final ITexture pTexture) {
		if(this.mLoaded.contains(pTexture)) {
			return false;
		}
		this.mLoaded.add(pTexture);
		return true;
	}

	public synchronized boolean unloadTexture(final ITexture pTexture) {
		return this.mLoaded.remove(pTexture);
	}

	public synchronized boolean isLoaded(final ITexture pTexture) {
		return this.mLoaded.contains(pTexture);
	}
}
