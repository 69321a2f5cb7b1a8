// Stand-in for AndEngine's org.andengine.opengl.texture.ITextureStateListener: told when a texture
// is loaded to or unloaded from the (pretend) hardware.
package org.andengine.opengl.texture;

public interface ITextureStateListener {
	public void onLoadedToHardware(final ITexture pTexture);

	public void onUnloadedFromHardware(final ITexture pTexture);
}
