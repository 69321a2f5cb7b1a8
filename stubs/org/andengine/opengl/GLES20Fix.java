// Stand-in for AndEngine's org.andengine.opengl.GLES20Fix (the offset-into-bound-buffer
// glVertexAttribPointer). Nothing is drawn here, so the call does nothing.
package org.andengine.opengl;

public final class GLES20Fix {
	private GLES20Fix() {
	}

	public static void glVertexAttribPointer(final int pIndex, final int pSize, final int pType, final boolean pNormalized, final int pStride, final int pOffset) {
	}
}
