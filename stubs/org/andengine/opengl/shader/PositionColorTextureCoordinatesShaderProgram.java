// Stand-in for AndEngine's org.andengine.opengl.shader.PositionColorTextureCoordinatesShaderProgram:
// the default sprite program (position, colour, texture coordinates).
package org.andengine.opengl.shader;

/**
 * Neither link nor bind is overridden, so no attribute locations are bound and no matrix or
 * texture uniform is set, unlike AndEngine.
 */
public class PositionColorTextureCoordinatesShaderProgram extends ShaderProgram {
	public static final String VERTEXSHADER = ""
			+ "uniform mat4 u_modelViewProjectionMatrix;\n"
			+ "attribute vec4 a_position;\n"
			+ "attribute vec4 a_color;\n"
			+ "attribute vec2 a_textureCoordinates;\n"
			+ "varying vec4 v_color;\n"
			+ "varying vec2 v_textureCoordinates;\n"
			+ "void main() {\n"
			+ "	v_color = a_color;\n"
			+ "	v_textureCoordinates = a_textureCoordinates;\n"
			+ "	gl_Position = u_modelViewProjectionMatrix * a_position;\n"
			+ "}";

	public static final String FRAGMENTSHADER = ""
			+ "precision lowp float;\n"
			+ "uniform sampler2D u_texture_0;\n"
			+ "varying lowp vec4 v_color;\n"
			+ "varying mediump vec2 v_textureCoordinates;\n"
			+ "void main() {\n"
			+ "	gl_FragColor = v_color * texture2D(u_texture_0, v_textureCoordinates);\n"
			+ "}";

	private static PositionColorTextureCoordinatesShaderProgram sInstance;

	private PositionColorTextureCoordinatesShaderProgram() {
		super(VERTEXSHADER, FRAGMENTSHADER);
	}

	public static synchronized PositionColorTextureCoordinatesShaderProgram getInstance() {
		if(sInstance == null) {
			sInstance = new PositionColorTextureCoordinatesShaderProgram();
		}
		return sInstance;
	}
}
