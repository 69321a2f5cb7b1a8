// Stand-in for AndEngine's org.andengine.opengl.font.FontManager: keeps the loaded fonts.
package org.andengine.opengl.font;

import java.util.ArrayList;

public class FontManager {
	private final ArrayList<IFont> mFonts = new ArrayList<IFont>();

	public FontManager() {
	}

	public synchronized void loadFont(final IFont pFont) {
		// A null font is accepted and stored here; AndEngine's FontManager rejects it with an
		// IllegalArgumentException.
		if(!this.mFonts.contains(pFont)) {
			this.mFonts.add(pFont);
		}
	}

	public synchronized void unloadFont(final IFont pFont) {
		this.mFonts.remove(pFont);
	}

	public synchronized boolean isLoaded(final IFont pFont) {
		return this.mFonts.contains(pFont);
	}
}
