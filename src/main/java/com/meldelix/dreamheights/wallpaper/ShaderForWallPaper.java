/*
 * A lazily created singleton sprite shader. link fixes the attribute slots before linking and then
 * caches the uniform locations in static fields. bind reads those fields on each use, so link must
 * already have run. The fragment stage multiplies vertex colour by the texel and doubles the
 * result.
 */
package com.meldelix.dreamheights.wallpaper;

import android.opengl.GLES20;

import org.andengine.opengl.shader.ShaderProgram;
import org.andengine.opengl.shader.exception.ShaderProgramException;
import org.andengine.opengl.shader.exception.ShaderProgramLinkException;
import org.andengine.opengl.util.GLState;
import org.andengine.opengl.vbo.attribute.VertexBufferObjectAttributes;

/**
 * The wallpaper's own copy of the game's overlay sprite shader (view.OverlayShaderProgram), kept
 * apart like InterpolatingShaderForLiveWallPaper so the wallpaper's GL context links its own
 * program.
 */
public class ShaderForWallPaper extends ShaderProgram {

    /**
     * Created on the first getInstance call; later calls return the same program.
     */
    private static ShaderForWallPaper mInstance;

    /**
     * Stay -1 until link runs; static, so they hold the last linked program's locations.
     */
    public static int sUniformModelViewPositionMatrixLocation = -1;
    public static int sUniformTexture0Location = -1;

    public static ShaderForWallPaper getInstance()
    {
        if(mInstance == null)
        {
            mInstance = new ShaderForWallPaper();
        }
        return mInstance;
    }

    private ShaderForWallPaper()
    {
        super(VERTEXSHADER, FRAGMENTSHADER);
    }

    /**
     * The bindings apply only at the next link, which is why they precede super.link.
     */
    @Override
    protected void link(final GLState pGLState) throws ShaderProgramLinkException {
        // Sprite attribute slots, bound before linking
        GLES20.glBindAttribLocation(this.mProgramID, 0, "a_position");
        GLES20.glBindAttribLocation(this.mProgramID, 1, "a_color");
        // Texture coordinates use slot 3, leaving slot 2 unbound.
        GLES20.glBindAttribLocation(this.mProgramID, 3, "a_textureCoordinates");

        super.link(pGLState);

        // Uniform locations are only valid once the program is linked.
        sUniformModelViewPositionMatrixLocation = this.getUniformLocation("u_modelViewProjectionMatrix");
        sUniformTexture0Location = this.getUniformLocation("u_texture_0");
    }

    @Override
    public void bind(final GLState pGLState, final VertexBufferObjectAttributes pVertexBufferObjectAttributes) throws ShaderProgramException {
        super.bind(pGLState, pVertexBufferObjectAttributes);

        // Uploaded on every bind because the matrix changes between draws.
        GLES20.glUniformMatrix4fv(sUniformModelViewPositionMatrixLocation, 1, false, pGLState.getModelViewProjectionGLMatrix(), 0);
        // The sampler always reads texture unit 0.
        GLES20.glUniform1i(sUniformTexture0Location, 0);
    }

    /**
     * Passes colour and texture coordinates through unchanged and transforms the position only.
     */
    private static final String VERTEXSHADER =
            "uniform mat4 u_modelViewProjectionMatrix;\n" +
                    "attribute vec4 a_position;\n" +
                    "attribute vec4 a_color;\n" +
                    "attribute vec2 a_textureCoordinates;\n" +
                    "varying lowp vec4 v_color;\n" +
                    "varying lowp vec2 v_textureCoordinates;\n" +
                    "void main() {\n" +
                    "   gl_Position = u_modelViewProjectionMatrix * a_position;\n" +
                    "   v_color = a_color;\n" +
                    "   v_textureCoordinates = a_textureCoordinates;\n" +
                    "}";

    /**
     * color + color doubles the tinted texel. A 0.5 vertex colour on a 0.8 texel gives 0.4, then
     * 0.8, and results above 1 are clamped on output. Alpha comes from the texture alone.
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
