// Stand-in for AndEngine's org.andengine.opengl.font.IFont.
package org.andengine.opengl.font;

import org.andengine.opengl.texture.ITexture;

/**
 * AndEngine's getLetter is absent; measureText measures whole runs instead.
 */
public interface IFont {
	public ITexture getTexture();

	public void load();

	public void unload();

	/** Height of one line of text, in pixels. */
	public float getLineHeight();

	/** Width of pText[pStart, pEnd) drawn in this font, in pixels. */
	public float measureText(final CharSequence pText, final int pStart, final int pEnd);
}
