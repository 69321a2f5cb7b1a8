// Stand-in for AndEngine's org.andengine.opengl.font.Font: a typeface at a size, measured with
// android.graphics.Paint. No glyphs are rendered into the texture. Where the host's Paint does not
// really measure (it then reports about one pixel per character, or no line height), widths and
// the line height are estimated from the font size instead.
package org.andengine.opengl.font;

import android.graphics.Paint;
import android.graphics.Typeface;

import org.andengine.opengl.texture.ITexture;

public class Font implements IFont {
	private static final String PROBE = "0000000000";
	private static final float ESTIMATED_CHAR_WIDTH = 0.55f;
	private static final float ESTIMATED_LINE_HEIGHT = 1.17f;

	protected final FontManager mFontManager;
	protected final ITexture mTexture;
	protected final Typeface mTypeface;
	protected final float mSize;
	protected final boolean mAntiAlias;
	protected final int mColor;
	protected final Paint mPaint;
	protected final float mLineHeight;
	private final boolean mEstimateWidths;

	public Font(final FontManager pFontManager, final ITexture pTexture, final Typeface pTypeface, final float pSize, final boolean pAntiAlias, final int pColor) {
		this.mFontManager = pFontManager;
		this.mTexture = pTexture;
		this.mTypeface = pTypeface;
		this.mSize = pSize;
		this.mAntiAlias = pAntiAlias;
		this.mColor = pColor;

		this.mPaint = new Paint();
		this.mPaint.setTypeface(pTypeface);
		this.mPaint.setTextSize(pSize);
		this.mPaint.setAntiAlias(pAntiAlias);
		this.mPaint.setColor(pColor);

		final Paint.FontMetrics metrics = this.mPaint.getFontMetrics();
		final float metricHeight = metrics == null ? 0 : metrics.descent - metrics.ascent;
		if(metricHeight > 0) {
			this.mLineHeight = (float) Math.ceil(metricHeight);
		} else {
			this.mLineHeight = (float) Math.ceil(pSize * ESTIMATED_LINE_HEIGHT);
		}
		// The test is whether ten zeros measure at most a quarter of the font size each. For
		// example, at size 20 the limit is 10 × 0.25 × 20 = 50 px, so a Paint that reports about
		// 10 px counts as not measuring. Each character is then 20 × 0.55 = 11 px wide, and a
		// missing line height becomes ceil(20 × 1.17) = 24.
		this.mEstimateWidths = this.mPaint.measureText(PROBE) <= PROBE.length() * 0.25f * pSize;
	}

	public ITexture getTexture() {
		return this.mTexture;
	}

	public Typeface getTypeface() {
		return this.mTypeface;
	}

	public float getLineHeight() {
		return this.mLineHeight;
	}

	public synchronized float measureText(final CharSequence pText, final int pStart, final int pEnd) {
		if(pEnd <= pStart) {
			return 0;
		}
		if(this.mEstimateWidths) {
			return (pEnd - pStart) * this.mSize * ESTIMATED_CHAR_WIDTH;
		}
		return this.mPaint.measureText(pText, pStart, pEnd);
	}

	public float measureText(final CharSequence pText) {
		return this.measureText(pText, 0, pText.length());
	}

	/** Loads the font's texture too, so a single font.load() is enough. */
	public void load() {
		if(this.mTexture != null) {
			this.mTexture.load();
		}
		if(this.mFontManager != null) {
			this.mFontManager.loadFont(this);
		}
	}

	public void unload() {
		if(this.mTexture != null) {
			this.mTexture.unload();
		}
		if(this.mFontManager != null) {
			this.mFontManager.unloadFont(this);
		}
	}
}
