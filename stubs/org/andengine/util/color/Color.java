// Stand-in for AndEngine's org.andengine.util.color.Color: an RGBA colour with components 0..1.
package org.andengine.util.color;

/**
 * An RGBA colour whose setters store each component as given, with no clamping. Only the packed
 * float and the hash clamp each component to 0..1 and round it to a byte, so 0.5 becomes 128 and
 * 1.2 becomes 255.
 */
public class Color {
	public static final Color WHITE = new Color(1, 1, 1, 1);
	public static final Color BLACK = new Color(0, 0, 0, 1);
	public static final Color RED = new Color(1, 0, 0, 1);
	public static final Color GREEN = new Color(0, 1, 0, 1);
	public static final Color BLUE = new Color(0, 0, 1, 1);
	public static final Color TRANSPARENT = new Color(0, 0, 0, 0);

	private float mRed;
	private float mGreen;
	private float mBlue;
	private float mAlpha;

	public Color(final Color pColor) {
		this(pColor.mRed, pColor.mGreen, pColor.mBlue, pColor.mAlpha);
	}

	public Color(final float pRed, final float pGreen, final float pBlue) {
		this(pRed, pGreen, pBlue, 1);
	}

	public Color(final float pRed, final float pGreen, final float pBlue, final float pAlpha) {
		this.set(pRed, pGreen, pBlue, pAlpha);
	}

	public float getRed() {
		return this.mRed;
	}

	public float getGreen() {
		return this.mGreen;
	}

	public float getBlue() {
		return this.mBlue;
	}

	public float getAlpha() {
		return this.mAlpha;
	}

	public void setAlpha(final float pAlpha) {
		this.mAlpha = pAlpha;
	}

	public void set(final float pRed, final float pGreen, final float pBlue) {
		this.mRed = pRed;
		this.mGreen = pGreen;
		this.mBlue = pBlue;
	}

	public void set(final float pRed, final float pGreen, final float pBlue, final float pAlpha) {
		this.set(pRed, pGreen, pBlue);
		this.mAlpha = pAlpha;
	}

	public void set(final Color pColor) {
		this.set(pColor.mRed, pColor.mGreen, pColor.mBlue, pColor.mAlpha);
	}

	/** Bytes 0..255 packed as a<<24|b<<16|g<<8|r, so little-endian memory reads R,G,B,A. */
	public float getABGRPackedFloat() {
		return Float.intBitsToFloat((Color.toByte(this.mAlpha) << 24) | (Color.toByte(this.mBlue) << 16) | (Color.toByte(this.mGreen) << 8) | Color.toByte(this.mRed));
	}

	private static int toByte(final float pValue) {
		final float clamped = pValue < 0 ? 0 : (pValue > 1 ? 1 : pValue);
		return ((int) (clamped * 255 + 0.5f)) & 0xFF;
	}

	@Override
	public boolean equals(final Object pOther) {
		if(!(pOther instanceof Color)) {
			return false;
		}
		final Color other = (Color) pOther;
		return this.mRed == other.mRed && this.mGreen == other.mGreen && this.mBlue == other.mBlue && this.mAlpha == other.mAlpha;
	}

	@Override
	public int hashCode() {
		return (Color.toByte(this.mAlpha) << 24) | (Color.toByte(this.mRed) << 16) | (Color.toByte(this.mGreen) << 8) | Color.toByte(this.mBlue);
	}

	@Override
	public String toString() {
		return "[Color " + this.mRed + ", " + this.mGreen + ", " + this.mBlue + ", " + this.mAlpha + "]";
	}
}
