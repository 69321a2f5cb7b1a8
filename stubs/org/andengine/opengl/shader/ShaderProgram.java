// Stand-in for AndEngine's org.andengine.opengl.shader.ShaderProgram. Nothing is compiled on a GPU:
// the program gets a made-up id before link() runs, link() marks it linked, bind() links lazily,
// and uniform locations are handed out per name and kept.
package org.andengine.opengl.shader;

import java.util.HashMap;

import org.andengine.opengl.shader.exception.ShaderProgramException;
import org.andengine.opengl.shader.exception.ShaderProgramLinkException;
import org.andengine.opengl.util.GLState;
import org.andengine.opengl.vbo.attribute.VertexBufferObjectAttributes;

public class ShaderProgram {
	private static int sNextProgramID = 1;

	protected int mProgramID = -1;
	protected boolean mCompiled;

	private final HashMap<String, Integer> mUniformLocations = new HashMap<String, Integer>();

	/** The sources are not compiled: there is no GPU. */
	public ShaderProgram(final String pVertexShaderSource, final String pFragmentShaderSource) {
	}

	/** Creates the (made-up) program id, then lets link() run; subclasses bind attributes first. */
	protected void compile(final GLState pGLState) throws ShaderProgramException {
		synchronized(ShaderProgram.class) {
			this.mProgramID = sNextProgramID++;
		}
		this.mUniformLocations.clear();
		this.link(pGLState);
		this.mCompiled = true;
	}

	protected void link(final GLState pGLState) throws ShaderProgramLinkException {
		if(this.mProgramID < 0) {
			throw new ShaderProgramLinkException("No program to link.");
		}
	}

	public void bind(final GLState pGLState, final VertexBufferObjectAttributes pVertexBufferObjectAttributes) throws ShaderProgramException {
		// Only compiles on first use. No program is made current and no vertex attributes are set,
		// unlike AndEngine's bind.
		if(!this.mCompiled) {
			this.compile(pGLState);
		}
	}

	public void unbind(final GLState pGLState) throws ShaderProgramException {
	}

	/**
	 * Any name gets the next free index (the first name 0, the second 1), where AndEngine only
	 * knows uniforms found at link time.
	 */
	public int getUniformLocation(final String pUniformName) {
		synchronized(this.mUniformLocations) {
			Integer location = this.mUniformLocations.get(pUniformName);
			if(location == null) {
				location = Integer.valueOf(this.mUniformLocations.size());
				this.mUniformLocations.put(pUniformName, location);
			}
			return location.intValue();
		}
	}
}
