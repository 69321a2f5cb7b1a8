// Stand-in for AndEngine's org.andengine.opengl.vbo.VertexBufferObjectManager; with no GPU buffers
// there is nothing to manage, it is only passed to constructors.
package org.andengine.opengl.vbo;

public class VertexBufferObjectManager {
	/**
	 * AndEngine's manager keeps lists of loaded buffers and of buffers waiting to be deleted.
	 */
	public VertexBufferObjectManager() {
	}
}
