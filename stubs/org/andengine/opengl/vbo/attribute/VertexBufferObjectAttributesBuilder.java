// Stand-in for AndEngine's org.andengine.opengl.vbo.attribute.VertexBufferObjectAttributesBuilder.
package org.andengine.opengl.vbo.attribute;

public class VertexBufferObjectAttributesBuilder {
	private static final int GL_BYTE = 0x1400;
	private static final int GL_UNSIGNED_BYTE = 0x1401;
	private static final int GL_SHORT = 0x1402;
	private static final int GL_UNSIGNED_SHORT = 0x1403;

	private final int[] mLocations;
	private final String[] mNames;
	private final int[] mSizes;
	private final int[] mTypes;
	private final boolean[] mNormalized;
	private int mIndex;
	private int mStride;

	public VertexBufferObjectAttributesBuilder(final int pCount) {
		this.mLocations = new int[pCount];
		this.mNames = new String[pCount];
		this.mSizes = new int[pCount];
		this.mTypes = new int[pCount];
		this.mNormalized = new boolean[pCount];
	}

	public VertexBufferObjectAttributesBuilder add(final int pLocation, final String pName, final int pSize, final int pType, final boolean pNormalized) {
		this.mLocations[this.mIndex] = pLocation;
		this.mNames[this.mIndex] = pName;
		this.mSizes[this.mIndex] = pSize;
		this.mTypes[this.mIndex] = pType;
		this.mNormalized[this.mIndex] = pNormalized;
		this.mIndex++;
		this.mStride += pSize * VertexBufferObjectAttributesBuilder.getTypeBytes(pType);
		return this;
	}

	public VertexBufferObjectAttributes build() {
		if(this.mIndex != this.mLocations.length) {
			throw new IllegalStateException("Expected " + this.mLocations.length + " attributes, got " + this.mIndex + ".");
		}
		return new VertexBufferObjectAttributes(this.mLocations, this.mNames, this.mSizes, this.mTypes, this.mNormalized, this.mStride);
	}

	private static int getTypeBytes(final int pType) {
		switch(pType) {
			case GL_BYTE:
			case GL_UNSIGNED_BYTE:
				return 1;
			case GL_SHORT:
			case GL_UNSIGNED_SHORT:
				return 2;
			default:
				return 4;
		}
	}
}
