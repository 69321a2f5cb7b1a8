// Stand-in for AndEngine GLES2's Shape: an entity drawn with a shader program and blending. The
// settings are only kept (no GL).
package org.andengine.entity.shape;

import org.andengine.entity.Entity;
import org.andengine.opengl.shader.ShaderProgram;

public abstract class Shape extends Entity {
	private boolean mBlendingEnabled;
	/**
	 * The blend function starts at 0 and 0 here, whereas AndEngine's Shape starts with
	 * GL_SRC_ALPHA and GL_ONE_MINUS_SRC_ALPHA.
	 */
	private int mBlendFunctionSource;
	private int mBlendFunctionDestination;
	private ShaderProgram mShaderProgram;

	public Shape(final float pX, final float pY) {
		super(pX, pY);
	}

	public void setBlendingEnabled(final boolean pBlendingEnabled) {
		this.mBlendingEnabled = pBlendingEnabled;
	}

	public void setBlendFunction(final int pBlendFunctionSource, final int pBlendFunctionDestination) {
		this.mBlendFunctionSource = pBlendFunctionSource;
		this.mBlendFunctionDestination = pBlendFunctionDestination;
	}

	public void setShaderProgram(final ShaderProgram pShaderProgram) {
		this.mShaderProgram = pShaderProgram;
	}
}
