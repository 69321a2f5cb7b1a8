/*
 * Lazily creates one shared shader program that draws textured, coloured vertices whose positions
 * are blended between two position attributes by a mix factor. link ties the attribute names to
 * fixed indices 4, 5, 1 and 3 before linking, then stores the uniform locations in public static
 * fields for callers to read. bind turns attribute 0 off and 4 and 5 on before the base bind, then
 * uploads the matrix and the texture unit; unbind restores that state. reset drops the cached
 * instance so the next instance() call builds a new one.
 */
package com.meldelix.dreamheights.wallpaper;

import android.opengl.GLES20;

import org.andengine.opengl.shader.ShaderProgram;
import org.andengine.opengl.shader.exception.ShaderProgramException;
import org.andengine.opengl.shader.exception.ShaderProgramLinkException;
import org.andengine.opengl.util.GLState;
import org.andengine.opengl.vbo.attribute.VertexBufferObjectAttributes;

public class InterpolatingShaderForLiveWallPaper extends ShaderProgram {
    // ===========================================================
    // Fields
    // ===========================================================

    private static InterpolatingShaderForLiveWallPaper mInstance;

    /**
     * These stay -1 until link runs; because they are static, linking a new instance overwrites
     * them.
     */
    public static int sUniformModelViewPositionMatrixLocation = -1;
    public static int sUniformTexture0Location = -1;
    /**
     * Set in link but never uploaded by bind here, so the mix value has to be set elsewhere; 0
     * gives a_position_0 and 1 gives a_position_1.
     */
    public static int sUniformPositionInterpolationMix0Location = -1;

    // ===========================================================
    // Constructors
    // ===========================================================

    public static InterpolatingShaderForLiveWallPaper instance()
    {
        if(mInstance == null)
        {
            mInstance = new InterpolatingShaderForLiveWallPaper();
        }
        return mInstance;
    }

    /**
     * After this, instance() constructs a fresh program, while the static uniform locations keep
     * their old values until that program links.
     */
    public static void reset()
    {
        mInstance = null;
    }

    private InterpolatingShaderForLiveWallPaper()
    {
        super(VERTEXSHADER, FRAGMENTSHADER);
    }

    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================

    @Override
    protected void link(final GLState pGLState) throws ShaderProgramLinkException {
        // These bindings must come before super.link, because attribute locations only take effect
        // when the program is linked.
        GLES20.glBindAttribLocation(this.mProgramID, 4, "a_position_0");
        GLES20.glBindAttribLocation(this.mProgramID, 5, "a_position_1");
        GLES20.glBindAttribLocation(this.mProgramID, 1, "a_color");
        GLES20.glBindAttribLocation(this.mProgramID, 3, "a_textureCoordinates");

        super.link(pGLState);

        sUniformModelViewPositionMatrixLocation = this.getUniformLocation("u_modelViewProjectionMatrix");
        sUniformTexture0Location = this.getUniformLocation("u_texture_0");
        sUniformPositionInterpolationMix0Location = this.getUniformLocation("u_position_interpolation_mix_0");
    }


    @Override
    public void bind(final GLState pGLState, final VertexBufferObjectAttributes pVertexBufferObjectAttributes) throws ShaderProgramException {
        // Attribute 0 is switched off because the vertex shader reads its positions from
        // attributes 4 and 5 instead.
        GLES20.glDisableVertexAttribArray(0);
        GLES20.glEnableVertexAttribArray(4);
        GLES20.glEnableVertexAttribArray(5);
        super.bind(pGLState, pVertexBufferObjectAttributes);

        GLES20.glUniformMatrix4fv(sUniformModelViewPositionMatrixLocation, 1, false, pGLState.getModelViewProjectionGLMatrix(), 0);
        // Points the sampler at texture unit 0.
        GLES20.glUniform1i(sUniformTexture0Location, 0);
    }

    @Override
    public void unbind(final GLState pGLState) {
        // Reverses the attribute changes made in bind, so the next shader finds attribute 0
        // enabled and attributes 4 and 5 disabled.
        GLES20.glEnableVertexAttribArray(0);
        GLES20.glDisableVertexAttribArray(4);
        GLES20.glDisableVertexAttribArray(5);
        super.unbind(pGLState);
    }

    // Vertex position is interpolated between two position attributes
    private static final String VERTEXSHADER =
            "uniform mat4 u_modelViewProjectionMatrix;\n" +
                    "uniform float u_position_interpolation_mix_0;\n" +
                    "attribute vec4 a_position_0;\n" +
                    "attribute vec4 a_position_1;\n" +
                    "attribute vec4 a_color;\n" +
                    "attribute vec2 a_textureCoordinates;\n" +
                    "varying lowp vec4 v_color;\n" +
                    "varying lowp vec2 v_textureCoordinates;\n" +
                    "void main() {\n" +
                    "\tvec4 position = vec4(0, 0, 0, 1);\n" +
                    "\tposition.xy = mix(a_position_0.xy,a_position_1.xy,u_position_interpolation_mix_0);\n"
                    +
                    "   v_color = a_color;\n" +
                    "   v_textureCoordinates = a_textureCoordinates;\n" +
                    "   gl_Position = u_modelViewProjectionMatrix * position;\n" +
                    "}";

    /**
     * Multiplies the vertex colour by the texel colour and doubles the result, so a white texel
     * with a vertex colour of 0.5 gives 1.0; alpha comes from the texture alone.
     */
    private static final String FRAGMENTSHADER =
            "precision lowp float; \n" +
                    "uniform sampler2D u_texture_0;\n" +
                    "varying lowp vec4 v_color;\n" +
                    "varying lowp vec2 v_textureCoordinates;\n" +
                    "void main() {\n" +
                    "    lowp vec4 textureColor = texture2D(u_texture_0, v_textureCoordinates);\n" +
                    "    vec3 color = v_color.rgb * textureColor.rgb; \n" +
                    "    gl_FragColor = vec4(color + color, textureColor.a); \n" +
                    "}";

}
