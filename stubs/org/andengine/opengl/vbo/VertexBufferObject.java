// Stand-in for AndEngine's org.andengine.opengl.vbo.VertexBufferObject. There is no GPU buffer:
// binding clears its dirty flag and binds the shader program with this buffer's attributes.
package org.andengine.opengl.vbo;

import org.andengine.opengl.shader.ShaderProgram;
import org.andengine.opengl.util.GLState;
import org.andengine.opengl.vbo.attribute.VertexBufferObjectAttributes;

public abstract class VertexBufferObject {
	public enum DrawType {
		STATIC,
		DYNAMIC,
		STREAM
	}

	protected final VertexBufferObjectManager mVertexBufferObjectManager;
	protected final VertexBufferObjectAttributes mVertexBufferObjectAttributes;
	protected boolean mDirtyOnHardware = true;

	public VertexBufferObject(final VertexBufferObjectManager pVertexBufferObjectManager, final int pCapacity, final DrawType pDrawType, final boolean pAutoDispose, final VertexBufferObjectAttributes pVertexBufferObjectAttributes) {
		// Capacity, draw type and auto-dispose are ignored here; AndEngine's constructor allocates
		// a direct buffer for the capacity.
		this.mVertexBufferObjectManager = pVertexBufferObjectManager;
		this.mVertexBufferObjectAttributes = pVertexBufferObjectAttributes;
	}

	public void setDirtyOnHardware() {
		this.mDirtyOnHardware = true;
	}

	public void bind(final GLState pGLState) {
		// No GL buffer is generated or bound here; AndEngine's bind does both before uploading
		// dirty data.
		if(this.mDirtyOnHardware) {
			this.onBufferData();
			this.mDirtyOnHardware = false;
		}
	}

	public void bind(final GLState pGLState, final ShaderProgram pShaderProgram) {
		this.bind(pGLState);
		pShaderProgram.bind(pGLState, this.mVertexBufferObjectAttributes);
	}

	public void unbind(final GLState pGLState, final ShaderProgram pShaderProgram) {
		pShaderProgram.unbind(pGLState);
	}

	public void unloadFromHardware(final GLState pGLState) {
		this.mDirtyOnHardware = true;
	}

	/** Would upload the buffer's data; nothing to upload to here. */
	protected abstract void onBufferData();
}
