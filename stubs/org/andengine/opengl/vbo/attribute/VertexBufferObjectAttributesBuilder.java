// Stand-in for AndEngine's org.andengine.opengl.vbo.attribute.VertexBufferObjectAttributesBuilder.
package org.andengine.opengl.vbo.attribute;

public class VertexBufferObjectAttributesBuilder {
	private final int[] mLocations;
	private final String[] mNames;
	private final int[] mTypes;
	private int mIndex;

	public VertexBufferObjectAttributesBuilder(final int pCount) {
		this.mLocations = new int[pCount];
		this.mNames = new String[pCount];
		this.mTypes = new int[pCount];
	}

	public VertexBufferObjectAttributesBuilder add(final int pLocation, final String pName, final int pSize, final int pType, final boolean pNormalized) {
		// pSize and pNormalized are ignored here; AndEngine's builder keeps them and sums the
		// sizes into offsets and a stride.
		this.mLocations[this.mIndex] = pLocation;
		this.mNames[this.mIndex] = pName;
		this.mTypes[this.mIndex] = pType;
		this.mIndex++;
		return this;
	}

	public VertexBufferObjectAttributes build() {
		if(this.mIndex != this.mLocations.length) {
			throw new IllegalStateException("Expected " + this.mLocations.length + " attributes, got " + this.mIndex + ".");
		}
		return new VertexBufferObjectAttributes(this.mLocations, this.mNames, this.mTypes);
	}
}
