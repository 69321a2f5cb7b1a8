// Stand-in for AndEngine's org.andengine.opengl.font.FontUtils: measuring text and splitting it
// into lines (at '\n', and at the wrap width by words or by letters). Text uses the same calls, so
// labels and the game's own line counts agree.
package org.andengine.opengl.font;

import java.util.ArrayList;
import java.util.List;

import org.andengine.entity.text.Text.TextOptions.AutoWrap;

public final class FontUtils {
	private FontUtils() {
	}

	public static float measureText(final IFont pFont, final CharSequence pText) {
		return pText == null ? 0 : pFont.measureText(pText, 0, pText.length());
	}

	/**
	 * Asks the font to measure the whole run instead of summing letter advances as AndEngine does.
	 */
	public static float measureText(final IFont pFont, final CharSequence pText, final int pStart, final int pEnd) {
		return pFont.measureText(pText, pStart, pEnd);
	}

	/** Width of the widest of pLines. */
	public static float measureMaximumWidth(final IFont pFont, final List<CharSequence> pLines) {
		float max = 0;
		for(int i = 0; i < pLines.size(); i++) {
			max = Math.max(max, FontUtils.measureText(pFont, pLines.get(i)));
		}
		return max;
	}

	/** Splits at '\n' only. */
	public static <L extends List<CharSequence>> L splitLines(final CharSequence pText, final L pResult) {
		final int length = pText.length();
		int start = 0;
		for(int i = 0; i < length; i++) {
			if(pText.charAt(i) == '\n') {
				pResult.add(pText.subSequence(start, i));
				start = i + 1;
			}
		}
		pResult.add(pText.subSequence(start, length));
		return pResult;
	}

	/**
	 * Appends the lines of pText to pResult: split at '\n', then each paragraph wrapped to
	 * pAutoWrapWidth (WORDS: at spaces, a word longer than the width stands alone on its line;
	 * LETTERS: at any character, at least one per line). AutoWrap NONE or null only splits at '\n'.
	 */
	public static <L extends List<CharSequence>> L splitLines(final IFont pFont, final CharSequence pText, final L pResult, final AutoWrap pAutoWrap, final float pAutoWrapWidth) {
		final ArrayList<CharSequence> paragraphs = FontUtils.splitLines(pText, new ArrayList<CharSequence>());
		for(final CharSequence paragraph : paragraphs) {
			if(pAutoWrap == AutoWrap.WORDS) {
				FontUtils.wrapWords(pFont, paragraph, pResult, pAutoWrapWidth);
			} else if(pAutoWrap == AutoWrap.LETTERS) {
				FontUtils.wrapLetters(pFont, paragraph, pResult, pAutoWrapWidth);
			} else {
				pResult.add(paragraph);
			}
		}
		return pResult;
	}

	private static void wrapWords(final IFont pFont, final CharSequence pText, final List<CharSequence> pResult, final float pWidth) {
		final int length = pText.length();
		int lineStart = -1;
		int lineEnd = -1;
		int i = 0;
		while(i < length) {
			while(i < length && pText.charAt(i) == ' ') {
				i++;
			}
			if(i >= length) {
				break;
			}
			final int wordStart = i;
			while(i < length && pText.charAt(i) != ' ') {
				i++;
			}
			final int wordEnd = i;
			if(lineStart < 0) {
				lineStart = wordStart;
				lineEnd = wordEnd;
			} else if(pFont.measureText(pText, lineStart, wordEnd) <= pWidth) {
				lineEnd = wordEnd;
			} else {
				pResult.add(pText.subSequence(lineStart, lineEnd));
				lineStart = wordStart;
				lineEnd = wordEnd;
			}
		}
		pResult.add(lineStart >= 0 ? pText.subSequence(lineStart, lineEnd) : "");
	}

	private static void wrapLetters(final IFont pFont, final CharSequence pText, final List<CharSequence> pResult, final float pWidth) {
		final int length = pText.length();
		if(length == 0) {
			pResult.add("");
			return;
		}
		int lineStart = 0;
		int i = 1;
		while(i < length) {
			if(pFont.measureText(pText, lineStart, i + 1) > pWidth) {
				FontUtils.addTrimmed(pText, lineStart, i, pResult);
				lineStart = i;
				while(lineStart < length - 1 && pText.charAt(lineStart) == ' ') {
					lineStart++;
				}
				i = lineStart + 1;
			} else {
				i++;
			}
		}
		FontUtils.addTrimmed(pText, lineStart, length, pResult);
	}

	private static void addTrimmed(final CharSequence pText, final int pStart, final int pEnd, final List<CharSequence> pResult) {
		int end = pEnd;
		while(end > pStart + 1 && pText.charAt(end - 1) == ' ') {
			end--;
		}
		pResult.add(pText.subSequence(pStart, end));
	}
}
