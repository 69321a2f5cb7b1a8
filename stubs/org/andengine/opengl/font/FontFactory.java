// Stand-in for AndEngine's org.andengine.opengl.font.FontFactory: fonts from TTF assets (paths from
// the assets root).
package org.andengine.opengl.font;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.util.Log;

import org.andengine.opengl.texture.ITexture;

public final class FontFactory {
	private FontFactory() {
	}

	/** A font asset that cannot be read is logged and measured with the default typeface. */
	public static Font createFromAsset(final FontManager pFontManager, final ITexture pTexture, final AssetManager pAssetManager, final String pAssetPath, final float pSize, final boolean pAntiAlias, final int pColor) {
		Typeface typeface;
		try {
			// Unlike AndEngine's factory, no asset base path is prefixed and a failure is not
			// rethrown.
			typeface = Typeface.createFromAsset(pAssetManager, pAssetPath);
		} catch (final RuntimeException e) {
			Log.e("AndEngine", "Failed loading font asset: " + pAssetPath, e);
			typeface = Typeface.DEFAULT;
		}
		return new Font(pFontManager, pTexture, typeface, pSize, pAntiAlias, pColor);
	}
}
