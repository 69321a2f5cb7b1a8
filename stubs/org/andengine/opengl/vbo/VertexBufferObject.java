// Stand-in for AndEngine's org.andengine.opengl.vbo.VertexBufferObject. There is no GPU buffer:
// binding gives the buffer a made-up id, clears its dirty flag and binds the shader program with
// this buffer's attributes.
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

	private static int sNextBufferID = 1;

	protected final VertexBufferObjectManager mVertexBufferObjectManager;
	protected final int mCapacity;
	protected final DrawType mDrawType;
	protected final boolean mAutoDispose;
	protected final VertexBufferObjectAttributes mVertexBufferObjectAttributes;
	protected int mHardwareBufferID = -1;
	protected boolean mDirtyOnHardware = true;

	public VertexBufferObject(final VertexBufferObjectManager pVertexBufferObjectManager, final int pCapacity, final DrawType pDrawType, final boolean pAutoDispose, final VertexBufferObjectAttributes pVertexBufferObjectAttributes) {
		this.mVertexBufferObjectManager = pVertexBufferObjectManager;
		this.mCapacity = pCapacity;
		this.mDrawType = pDrawType;
		this.mAutoDispose = pAutoDispose;
		this.mVertexBufferObjectAttributes = pVertexBufferObjectAttributes;
	}

	public int getCapacity() {
		return this.mCapacity;
	}

	public DrawType getDrawType() {
		return this.mDrawType;
	}

	public boolean isAutoDispose() {
		return this.mAutoDispose;
	}

	public VertexBufferObjectAttributes getVertexBufferObjectAttributes() {
		return this.mVertexBufferObjectAttributes;
	}

	public boolean isLoadedToHardware() {
		return this.mHardwareBufferID != -1;
	}

	public boolean isDirtyOnHardware() {
		return this.mDirtyOnHardware;
	}

	public void setDirtyOnHardware() {
		this.mDirtyOnHardware = true;
	}

	public void bind(final GLState pGLState) {
		if(this.mHardwareBufferID == -1) {
			synchronized(VertexBufferObject.class) {
				this.mHardwareBufferID = sNextBufferID++;
			}
		}
		pGLState.bindArrayBuffer(this.mHardwareBufferID);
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
		this.mHardwareBufferID = -1;
		this.mDirtyOnHardware = true;
	}

	/** Would upload the buffer's data; nothing to upload to here. */
	protected abstract void onBufferData();
}
