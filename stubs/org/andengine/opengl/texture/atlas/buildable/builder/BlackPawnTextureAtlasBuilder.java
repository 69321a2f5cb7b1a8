// Stand-in for AndEngine's org.andengine.opengl.texture.atlas.buildable.builder.BlackPawnTextureAtlasBuilder:
// packs sources, largest first, by splitting free rectangles (binary-tree packing).
package org.andengine.opengl.texture.atlas.buildable.builder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.andengine.opengl.texture.atlas.bitmap.source.IBitmapTextureAtlasSource;

public class BlackPawnTextureAtlasBuilder<S extends IBitmapTextureAtlasSource, A> implements ITextureAtlasBuilder<S, A> {
	private final int mTextureAtlasBorderSpacing;
	private final int mTextureAtlasSourceSpacing;
	private final int mTextureAtlasSourcePadding;

	public BlackPawnTextureAtlasBuilder(final int pTextureAtlasBorderSpacing, final int pTextureAtlasSourceSpacing, final int pTextureAtlasSourcePadding) {
		this.mTextureAtlasBorderSpacing = pTextureAtlasBorderSpacing;
		this.mTextureAtlasSourceSpacing = pTextureAtlasSourceSpacing;
		this.mTextureAtlasSourcePadding = pTextureAtlasSourcePadding;
	}

	public void build(final int pTextureWidth, final int pTextureHeight, final List<S> pSources) throws TextureAtlasBuilderException {
		final ArrayList<S> sorted = new ArrayList<S>(pSources);
		// Sources are ordered by their longer side, largest first; AndEngine's builder orders by
		// width and then by height, widest first, so the two may place sources differently.
		Collections.sort(sorted, new Comparator<S>() {
			public int compare(final S pA, final S pB) {
				final int a = Math.max(pA.getTextureWidth(), pA.getTextureHeight());
				final int b = Math.max(pB.getTextureWidth(), pB.getTextureHeight());
				return b - a;
			}
		});

		final int border = this.mTextureAtlasBorderSpacing;
		// The spacing sits right/below each source, so the free area may run one spacing past the border.
		final Node root = new Node(border, border, pTextureWidth - 2 * border + this.mTextureAtlasSourceSpacing, pTextureHeight - 2 * border + this.mTextureAtlasSourceSpacing);
		final int padding = this.mTextureAtlasSourcePadding;
		for(final S source : sorted) {
			final int width = source.getTextureWidth() + 2 * padding + this.mTextureAtlasSourceSpacing;
			final int height = source.getTextureHeight() + 2 * padding + this.mTextureAtlasSourceSpacing;
			final Node node = root.insert(width, height);
			if(node == null) {
				throw new TextureAtlasBuilderException("Could not place " + source + " into the " + pTextureWidth + "x" + pTextureHeight + " atlas.");
			}
			source.setTextureX(node.mX + padding);
			source.setTextureY(node.mY + padding);
		}
	}

	private static class Node {
		final int mX;
		final int mY;
		final int mWidth;
		final int mHeight;
		Node mChildA;
		Node mChildB;
		boolean mUsed;

		Node(final int pX, final int pY, final int pWidth, final int pHeight) {
			this.mX = pX;
			this.mY = pY;
			this.mWidth = pWidth;
			this.mHeight = pHeight;
		}

		Node insert(final int pWidth, final int pHeight) {
			if(this.mChildA != null) {
				final Node placed = this.mChildA.insert(pWidth, pHeight);
				return placed != null ? placed : this.mChildB.insert(pWidth, pHeight);
			}
			if(this.mUsed || pWidth > this.mWidth || pHeight > this.mHeight) {
				return null;
			}
			if(pWidth == this.mWidth && pHeight == this.mHeight) {
				this.mUsed = true;
				return this;
			}
			final int restWidth = this.mWidth - pWidth;
			final int restHeight = this.mHeight - pHeight;
			if(restWidth > restHeight) {
				this.mChildA = new Node(this.mX, this.mY, pWidth, this.mHeight);
				this.mChildB = new Node(this.mX + pWidth, this.mY, restWidth, this.mHeight);
			} else {
				this.mChildA = new Node(this.mX, this.mY, this.mWidth, pHeight);
				this.mChildB = new Node(this.mX, this.mY + pHeight, this.mWidth, restHeight);
			}
			return this.mChildA.insert(pWidth, pHeight);
		}
	}
}
