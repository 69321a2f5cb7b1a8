// Stand-in for AndEngine GLES2's Line: a coloured line from (x1, y1) to (x2, y2) of the parent's space.
package org.andengine.entity.primitive;

import org.andengine.entity.shape.Shape;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class Line extends Shape {
	private final float mDeltaX;
	private final float mDeltaY;

	public Line(final float pX1, final float pY1, final float pX2, final float pY2, final VertexBufferObjectManager pVertexBufferObjectManager) {
		this(pX1, pY1, pX2, pY2, 1, pVertexBufferObjectManager);
	}

	public Line(final float pX1, final float pY1, final float pX2, final float pY2, final float pLineWidth, final VertexBufferObjectManager pVertexBufferObjectManager) {
		// The line width is ignored here, while AndEngine's Line keeps it and draws the line with
		// that width.
		super(pX1, pY1);
		this.mDeltaX = pX2 - pX1;
		this.mDeltaY = pY2 - pY1;
	}

	/** The end point, relative to the start. */
	public float getDeltaX() {
		return this.mDeltaX;
	}

	public float getDeltaY() {
		return this.mDeltaY;
	}
}
