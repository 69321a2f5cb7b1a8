/*
 * Defines a singleton AndEngine shader program that draws textured quads whose vertex positions
 * are blended between two position sets. The vertex shader mixes a_position_0 and a_position_1 by
 * the uniform u_position_interpolation_mix_0 and keeps only x and y, with z fixed at 0. The
 * fragment shader multiplies vertex colour by texture colour and doubles it, keeping the texture
 * alpha. link binds the attribute slots and caches the uniform locations in public static fields,
 * and bind/unbind swap the enabled vertex arrays around each draw.
 */
package com.meldelix.dreamheights.view;

import android.opengl.GLES20;

import org.andengine.opengl.shader.ShaderProgram;
import org.andengine.opengl.shader.exception.ShaderProgramException;
import org.andengine.opengl.shader.exception.ShaderProgramLinkException;
import org.andengine.opengl.util.GLState;
import org.andengine.opengl.vbo.attribute.VertexBufferObjectAttributes;

public class InterpolatingOverlayShaderProgram extends ShaderProgram {
	// ===========================================================
	// Constants
	// ===========================================================

	private static final String VERTEXSHADER = ""
			+ "uniform mat4 u_modelViewProjectionMatrix;\n"
			+ "uniform float u_position_interpolation_mix_0;\n"
			+ "attribute vec4 a_position_0;\n"
			+ "attribute vec4 a_position_1;\n"
			+ "attribute vec4 a_color;\n"
			+ "attribute vec2 a_textureCoordinates;\n"
			+ "varying lowp vec4 v_color;\n"
			+ "varying lowp vec2 v_textureCoordinates;\n"
			+ "void main() {\n"
			+ "\tvec4 position = vec4(0, 0, 0, 1);\n"
			+ "\tposition.xy = mix(a_position_0.xy,a_position_1.xy,u_position_interpolation_mix_0);\n"
			+ "   v_color = a_color;\n"
		    + "   v_textureCoordinates = a_textureCoordinates;\n"
			+ "   gl_Position = u_modelViewProjectionMatrix * position;\n"
			+ "}";

	/**
	 * Worked example: v_color.rgb 0.4 times texture 0.5 gives 0.2, written out as 0.4; any channel
	 * product above 0.5 saturates at full intensity in a normalized framebuffer.
	 */
	private static final String FRAGMENTSHADER = ""
			+ "precision lowp float; \n"
			+ "uniform sampler2D u_texture_0;\n"
			+ "varying lowp vec4 v_color;\n"
			+ "varying lowp vec2 v_textureCoordinates;\n"
			+ "void main() {\n"
			+ "    lowp vec4 textureColor = texture2D(u_texture_0, v_textureCoordinates);\n"
			+ "    vec3 color = v_color.rgb * textureColor.rgb; \n"
			+ "    gl_FragColor = vec4(color + color, textureColor.a); \n"
			+ "}";

	// ===========================================================
	// Fields
	// ===========================================================

	private static volatile InterpolatingOverlayShaderProgram mInstance;

	/**
	 * All three stay -1 until link runs and are shared by every instance, so a rebuilt program
	 * overwrites them.
	 */
	public static int sUniformModelViewPositionMatrixLocation = -1;
	public static int sUniformTexture0Location = -1;
	/**
	 * Mix value t moves each vertex from a_position_0 (t = 0) to a_position_1 (t = 1); for t =
	 * 0.25 between (0, 0) and (100, 40) the vertex lands at (25, 10).
	 */
	public static int sUniformPositionInterpolationMix0Location = -1;

	// ===========================================================
	// Constructors
	// ===========================================================

	private InterpolatingOverlayShaderProgram() {
		super(VERTEXSHADER, FRAGMENTSHADER);
	}

	/**
	 * Double-checked locking on the volatile field creates at most one program between resets.
	 */
	public static InterpolatingOverlayShaderProgram instance() {
		if (mInstance == null) {
			synchronized(InterpolatingOverlayShaderProgram.class) {
				if(mInstance == null) {
					mInstance = new InterpolatingOverlayShaderProgram();
				}
			}
		}
		return mInstance;
	}
	
	/**
	 * The next instance() call builds a new program; the static uniform locations keep their old
	 * values until that program links.
	 */
	public static void reset() {
		mInstance = null;
	}

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================

	@Override
	protected void link(final GLState pGLState) throws ShaderProgramLinkException {
		// the two interpolated positions use attribute slots 4 and 5
		GLES20.glBindAttribLocation(this.mProgramID, 4, "a_position_0");
		GLES20.glBindAttribLocation(this.mProgramID, 5, "a_position_1");
		// Colour and texture coordinates take slots 1 and 3, all bound before super.link, since
		// glBindAttribLocation only takes effect at the next link.
		GLES20.glBindAttribLocation(this.mProgramID, 1, "a_color");
		GLES20.glBindAttribLocation(this.mProgramID, 3, "a_textureCoordinates");

		super.link(pGLState);

		// Uniform locations exist only after a successful link, so they are read after super.link.
		InterpolatingOverlayShaderProgram.sUniformModelViewPositionMatrixLocation = this.getUniformLocation("u_modelViewProjectionMatrix");
		InterpolatingOverlayShaderProgram.sUniformTexture0Location = this.getUniformLocation("u_texture_0");
		InterpolatingOverlayShaderProgram.sUniformPositionInterpolationMix0Location = this.getUniformLocation("u_position_interpolation_mix_0");
	}

	@Override
	public void bind(final GLState pGLState, final VertexBufferObjectAttributes pVertexBufferObjectAttributes) throws ShaderProgramException {
		// The shader declares nothing at slot 0, so that array is turned off and the two position
		// slots on. unbind reverses exactly these three so the next program finds slot 0 enabled.
		GLES20.glDisableVertexAttribArray(0);
		GLES20.glEnableVertexAttribArray(4);
		GLES20.glEnableVertexAttribArray(5);

		super.bind(pGLState, pVertexBufferObjectAttributes);

		// Uploads the current model-view-projection matrix and points the sampler at texture unit
		// 0. The mix uniform is not set here and keeps the value last set on this program.
		GLES20.glUniformMatrix4fv(InterpolatingOverlayShaderProgram.sUniformModelViewPositionMatrixLocation, 1, false, pGLState.getModelViewProjectionGLMatrix(), 0);
		GLES20.glUniform1i(InterpolatingOverlayShaderProgram.sUniformTexture0Location, 0);
	}

	@Override
	public void unbind(final GLState pGLState) {
		GLES20.glEnableVertexAttribArray(0);
		GLES20.glDisableVertexAttribArray(4);
		GLES20.glDisableVertexAttribArray(5);

		super.unbind(pGLState);
	}
}
