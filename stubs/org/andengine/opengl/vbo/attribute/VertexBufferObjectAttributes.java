// Stand-in for AndEngine's org.andengine.opengl.vbo.attribute.VertexBufferObjectAttributes: the
// vertex layout of a buffer (location, name, size, GL type, normalised) and its stride in bytes.
package org.andengine.opengl.vbo.attribute;

public class VertexBufferObjectAttributes {
	private final int[] mLocations;
	private final String[] mNames;
	private final int[] mSizes;
	private final int[] mTypes;
	private final boolean[] mNormalized;
	private final int mStride;

	VertexBufferObjectAttributes(final int[] pLocations, final String[] pNames, final int[] pSizes, final int[] pTypes, final boolean[] pNormalized, final int pStride) {
		this.mLocations = pLocations;
		this.mNames = pNames;
		this.mSizes = pSizes;
		this.mTypes = pTypes;
		this.mNormalized = pNormalized;
		this.mStride = pStride;
	}

	public int getAttributeCount() {
		return this.mLocations.length;
	}

	public int getLocation(final int pIndex) {
		return this.mLocations[pIndex];
	}

	public String getName(final int pIndex) {
		return this.mNames[pIndex];
	}

	public int getSize(final int pIndex) {
		return this.mSizes[pIndex];
	}

	public int getType(final int pIndex) {
		return this.mTypes[pIndex];
	}

	public boolean isNormalized(final int pIndex) {
		return this.mNormalized[pIndex];
	}

	public int getStride() {
		return this.mStride;
	}
}
