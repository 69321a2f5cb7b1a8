// Stand-in for AndEngine's org.andengine.opengl.shader.exception.ShaderProgramException (unchecked here).
package org.andengine.opengl.shader.exception;

public class ShaderProgramException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ShaderProgramException(final String pMessage) {
		super(pMessage);
	}

	public ShaderProgramException(final String pMessage, final Throwable pCause) {
		super(pMessage, pCause);
	}
}
