// Stand-in for AndEngine's org.andengine.opengl.texture.ITexture.
package org.andengine.opengl.texture;

import org.andengine.opengl.util.GLState;

public interface ITexture {
	public int getWidth();

	public int getHeight();

	public PixelFormat getPixelFormat();

	public void load();

	public void unload();

	public void bind(final GLState pGLState);

	/** Name for the frame record: the asset the texture comes from, or its kind. */
	public String getName();
}
