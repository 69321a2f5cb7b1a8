// Stand-in for AndEngine's org.andengine.opengl.vbo.attribute.VertexBufferObjectAttributes: the
// vertex layout of a buffer (location, name, GL type).
package org.andengine.opengl.vbo.attribute;

public class VertexBufferObjectAttributes {
	/**
	 * Size and normalized flag are dropped here; AndEngine's keeps them along with a stride.
	 */
	private final int[] mLocations;
	private final String[] mNames;
	private final int[] mTypes;

	VertexBufferObjectAttributes(final int[] pLocations, final String[] pNames, final int[] pTypes) {
		this.mLocations = pLocations;
		this.mNames = pNames;
		this.mTypes = pTypes;
	}

	public int getLocation(final int pIndex) {
		return this.mLocations[pIndex];
	}

	public String getName(final int pIndex) {
		return this.mNames[pIndex];
	}

	public int getType(final int pIndex) {
		return this.mTypes[pIndex];
	}
}
