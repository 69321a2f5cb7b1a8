/*
 * Singleton GLSL program that tints each texel by its vertex colour and doubles the result,
 * brightening the texture. Uniform locations found at link time go into static fields, and bind
 * uploads the matrix and sampler unit each time it is used.
 */
package com.meldelix.dreamheights.view;

import android.opengl.GLES20;

import org.andengine.opengl.shader.ShaderProgram;
import org.andengine.opengl.shader.exception.ShaderProgramException;
import org.andengine.opengl.shader.exception.ShaderProgramLinkException;
import org.andengine.opengl.util.GLState;
import org.andengine.opengl.vbo.attribute.VertexBufferObjectAttributes;

public class OverlayShaderProgram extends ShaderProgram
{

    public static OverlayShaderProgram instance()
    {
        checkCreated();
        return mInstance;
    }

	/**
	 * Volatile so the double-checked creation in checkCreated publishes a fully built instance.
	 */
	private volatile static OverlayShaderProgram mInstance;
	
	/**
	 * Both stay -1 until link runs, and all users share them.
	 */
	public static int sUniformModelViewPositionMatrixLocation = -1;
	public static int sUniformTexture0Location = -1;
	
	static private final String VERTEXSHADER =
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
	 * Output is twice vertex colour times texel with the texel's own alpha: texel 0.4 under white
	 * gives 0.8, while 0.6 gives 1.2, which an 8-bit framebuffer shows as full.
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
	
	private static void checkCreated()
	{
        if(null == mInstance)
        {
            synchronized (OverlayShaderProgram.class)
            {
                if(null == mInstance)
                {
                	mInstance = new OverlayShaderProgram();
                }
            }
        }
	}
	
	/**
	 * Drops the instance so the next instance() call builds and later links a new program.
	 */
	public static void reset()
	{
		mInstance = null;
	}
	
    private OverlayShaderProgram()
    {
        super(VERTEXSHADER, FRAGMENTSHADER);        
    }
    
    @Override
    protected void link(GLState pGLState) throws ShaderProgramLinkException
    {
        // Attribute locations only take effect if bound before linking; positions 0, 1 and 3 must
        // match the locations used by the vertex buffer attributes.
        GLES20.glBindAttribLocation(this.mProgramID, 0, "a_position");
        GLES20.glBindAttribLocation(this.mProgramID, 1, "a_color");
        GLES20.glBindAttribLocation(this.mProgramID, 3, "a_textureCoordinates");

        super.link(pGLState);

        OverlayShaderProgram.sUniformModelViewPositionMatrixLocation = this.getUniformLocation("u_modelViewProjectionMatrix");
        OverlayShaderProgram.sUniformTexture0Location = this.getUniformLocation("u_texture_0");
    }
    
    @Override
    public void bind(GLState pGLState, VertexBufferObjectAttributes pVertexBufferObjectAttributes) throws ShaderProgramException
    {
        super.bind(pGLState, pVertexBufferObjectAttributes);

        // Sets the sampler to texture unit 0.
        GLES20.glUniformMatrix4fv(sUniformModelViewPositionMatrixLocation, 1, false, pGLState.getModelViewProjectionGLMatrix(), 0);
        GLES20.glUniform1i(OverlayShaderProgram.sUniformTexture0Location, 0);
    }    
}
