// Stand-in for AndEngine's org.andengine.opengl.vbo.HighPerformanceVertexBufferObject: a VBO whose
// vertex data lives in a plain float[] that callers write directly.
package org.andengine.opengl.vbo;

import org.andengine.opengl.vbo.attribute.VertexBufferObjectAttributes;

public class HighPerformanceVertexBufferObject extends VertexBufferObject {
	protected final float[] mBufferData;

	public HighPerformanceVertexBufferObject(final VertexBufferObjectManager pVertexBufferObjectManager, final int pCapacity, final DrawType pDrawType, final boolean pAutoDispose, final VertexBufferObjectAttributes pVertexBufferObjectAttributes) {
		super(pVertexBufferObjectManager, pCapacity, pDrawType, pAutoDispose, pVertexBufferObjectAttributes);
		this.mBufferData = new float[pCapacity];
	}

	public float[] getBufferData() {
		return this.mBufferData;
	}

	/**
	 * Empty here; AndEngine's copies mBufferData into its byte buffer and uploads it with
	 * glBufferData.
	 */
	@Override
	protected void onBufferData() {
	}
}
