/*
 * Text entity that keeps a fixed horizontal anchor at the constructor's x and moves itself so the
 * anchor is its left edge, centre or right edge, depending on the given HorizontalAlign. Each
 * constructor records the anchor and the alignment, then aligns once. setText realigns after every
 * change of content, because the width follows the text. Two constructors also turn on auto
 * wrapping at a given width.
 */
package com.meldelix.dreamheights.view;

import com.meldelix.dreamheights.DreamheightsActivity;

import org.andengine.entity.text.Text;
import org.andengine.opengl.font.IFont;
import org.andengine.util.HorizontalAlign;

public class AlignedText extends Text {
    public AlignedText(float pX, float pY, IFont pFont, String pText, int pCharactersMaximum,
        HorizontalAlign pHorizontalAlign) {
        // mAlignment is still null while the super constructor runs, so any alignText call made
        // from there does nothing; the explicit call at the end of the body does the real
        // alignment.
        super(pX, pY, pFont, pText, pCharactersMaximum, new TextOptions(pHorizontalAlign),
            DreamheightsActivity.getInstance().getVertexBufferObjectManager());
        mAlignment = pHorizontalAlign;
        mInitialX = pX;
        alignText();
    }

    public AlignedText(float pX, float pY, IFont pFont, String pText,
        HorizontalAlign pHorizontalAlign) {
        super(pX, pY, pFont, pText, new TextOptions(pHorizontalAlign), DreamheightsActivity
            .getInstance().getVertexBufferObjectManager());
        mAlignment = pHorizontalAlign;
        mInitialX = pX;
        alignText();
    }
    
    public AlignedText(float pX, float pY, IFont pFont, String pText,
        HorizontalAlign pHorizontalAlign, float pAutoWordWrapWidth) {
        super(
            pX,
            pY,
            pFont,
            pText,
            new TextOptions(
                ResourceLocator.instance().isCJKLocale() ? TextOptions.AutoWrap.LETTERS
                    : TextOptions.AutoWrap.WORDS, pAutoWordWrapWidth, 0, pHorizontalAlign),
            DreamheightsActivity.getInstance().getVertexBufferObjectManager());
        mAlignment = pHorizontalAlign;
        mInitialX = pX;
        alignText();
    }

    public AlignedText(float pX, float pY, IFont pFont, String pText, int pCharatersMaximum,
        HorizontalAlign pHorizontalAlign,
        float pAutoWordWrapWidth) {
        super(pX, pY, pFont, pText, pCharatersMaximum,
            new TextOptions(
            ResourceLocator.instance().isCJKLocale() ? TextOptions.AutoWrap.LETTERS
            : TextOptions.AutoWrap.WORDS, pAutoWordWrapWidth, 0, pHorizontalAlign),
            DreamheightsActivity
            .getInstance().getVertexBufferObjectManager());
        mAlignment = pHorizontalAlign;
        mInitialX = pX;
        alignText();
    }

    public void setTextWithFormatedNumber(int number) {
        // Values below 1000, including every negative value, are printed plainly. Others use
        // default-locale grouping, so 12345 becomes 12,345 where the comma is the separator.
        String numberString = (number < 1000 ? String.valueOf(number)
            : String.format("%,d", number));
        setText(numberString);
    }

    @Override
    public void setText(CharSequence pText) {
        super.setText(pText);
        alignText();
    }

    private void alignText() {
        if (mAlignment != null) {
            switch (mAlignment) {
                case CENTER:
                    // The anchor is mInitialX, not the current x, so repeated calls don't drift.
                    // With anchor 200 and width 80, x becomes 160 here and 120 for RIGHT; y is
                    // kept.
                    this.setPosition(mInitialX - getWidth() / 2, mY);
                    break;
                case RIGHT:
                    this.setPosition(mInitialX - getWidth(), mY);
                    break;
                default:
                    break;
            }
        }
    }
    
    private HorizontalAlign mAlignment;
    private float mInitialX;
}
