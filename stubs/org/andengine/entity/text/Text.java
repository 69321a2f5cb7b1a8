// Stand-in for AndEngine GLES2's Text: a block of text in a font, split into lines at '\n' and,
// if asked, wrapped to a width; as wide as its widest line and as high as its lines.
package org.andengine.entity.text;

import java.util.ArrayList;

import org.andengine.entity.shape.RectangularShape;
import org.andengine.opengl.font.FontUtils;
import org.andengine.opengl.font.IFont;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;

public class Text extends RectangularShape {
	public static class TextOptions {
		public enum AutoWrap {
			NONE,
			WORDS,
			LETTERS
		}

		private final AutoWrap mAutoWrap;
		private final float mAutoWrapWidth;
		private final float mLeading;
		private final HorizontalAlign mHorizontalAlign;

		public TextOptions(final HorizontalAlign pHorizontalAlign) {
			this(AutoWrap.NONE, 0, 0, pHorizontalAlign);
		}

		public TextOptions(final AutoWrap pAutoWrap, final float pAutoWrapWidth, final float pLeading, final HorizontalAlign pHorizontalAlign) {
			this.mAutoWrap = pAutoWrap;
			this.mAutoWrapWidth = pAutoWrapWidth;
			this.mLeading = pLeading;
			this.mHorizontalAlign = pHorizontalAlign;
		}
	}

	private final IFont mFont;
	private final TextOptions mTextOptions;
	private CharSequence mText;
	private int mCharactersMaximum;
	private final ArrayList<CharSequence> mLines = new ArrayList<CharSequence>();

	public Text(final float pX, final float pY, final IFont pFont, final CharSequence pText, final TextOptions pTextOptions, final VertexBufferObjectManager pVertexBufferObjectManager) {
		this(pX, pY, pFont, pText, pText.length(), pTextOptions, pVertexBufferObjectManager);
	}

	public Text(final float pX, final float pY, final IFont pFont, final CharSequence pText, final int pCharactersMaximum, final TextOptions pTextOptions, final VertexBufferObjectManager pVertexBufferObjectManager) {
		super(pX, pY, 0, 0);
		this.mFont = pFont;
		this.mTextOptions = pTextOptions;
		this.mCharactersMaximum = pCharactersMaximum;
		this.updateText(pText);
	}

	public CharSequence getText() {
		return this.mText;
	}

	public ArrayList<CharSequence> getLines() {
		return this.mLines;
	}

	/** Sets the text and its size at once. A text over the capacity grows it. */
	public void setText(final CharSequence pText) {
		this.updateText(pText);
	}

	private void updateText(final CharSequence pText) {
		final CharSequence text = (pText == null) ? "" : pText;
		this.mText = text;
		if(text.length() > this.mCharactersMaximum) {
			// AndEngine's Text does not grow its maximum and throws OutOfCharactersException when
			// the text is too long.
			this.mCharactersMaximum = text.length();
		}
		this.mLines.clear();
		FontUtils.splitLines(this.mFont, text, this.mLines, this.mTextOptions.mAutoWrap, this.mTextOptions.mAutoWrapWidth);
		this.mWidth = FontUtils.measureMaximumWidth(this.mFont, this.mLines);
		final int lineCount = this.mLines.size();
		this.mHeight = lineCount * this.mFont.getLineHeight() + Math.max(0, lineCount - 1) * this.mTextOptions.mLeading;
	}
}
