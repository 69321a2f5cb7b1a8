// Stand-in for AndEngine's org.andengine.opengl.font.StrokeFont: a Font whose glyphs get an outline;
// the outline widens each line by the stroke on both sides.
package org.andengine.opengl.font;

import android.graphics.Typeface;

import org.andengine.opengl.texture.ITexture;

public class StrokeFont extends Font {
	private final float mStrokeWidth;

	public StrokeFont(final FontManager pFontManager, final ITexture pTexture, final Typeface pTypeface, final float pSize, final boolean pAntiAlias, final int pColor, final float pStrokeWidth, final int pStrokeColor) {
		super(pFontManager, pTexture, pTypeface, pSize, pAntiAlias, pColor);
		this.mStrokeWidth = pStrokeWidth;
	}

	@Override
	public float getLineHeight() {
		return super.getLineHeight() + 2 * this.mStrokeWidth;
	}

	@Override
	public float measureText(final CharSequence pText, final int pStart, final int pEnd) {
		if(pEnd <= pStart) {
			return 0;
		}
		return super.measureText(pText, pStart, pEnd) + 2 * this.mStrokeWidth;
	}
}
