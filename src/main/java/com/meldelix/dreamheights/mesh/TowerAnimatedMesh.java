/*
 * Loads a vertex-animated mesh from a binary asset into AndEngine vertex buffers and draws it by
 * blending two keyframes in the shader. InitMeshWithFile parses indices, texture coordinates and
 * every frame's positions. It packs all frames back to back in one position buffer and stores one
 * UV per vertex in a second buffer. BuildMiddleFrame picks the two frames around a time and the
 * blend fraction between them, and DrawMesh passes those to the GPU as a uniform and as two
 * attribute pointers into the shared position buffer. The GLState seen in the last draw is kept so
 * finalize can free both buffers.
 */
package com.meldelix.dreamheights.mesh;

import android.opengl.GLES20;
import android.util.Log;

import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.view.ContentScale;
import com.meldelix.dreamheights.view.InterpolatingOverlayShaderProgram;
import com.meldelix.dreamheights.view.OverlayShaderProgram;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import org.andengine.opengl.GLES20Fix;
import org.andengine.opengl.shader.ShaderProgram;
import org.andengine.opengl.texture.ITexture;
import org.andengine.opengl.util.BufferUtils;
import org.andengine.opengl.util.GLState;
import org.andengine.opengl.vbo.HighPerformanceVertexBufferObject;
import org.andengine.opengl.vbo.VertexBufferObject;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.opengl.vbo.attribute.VertexBufferObjectAttributes;
import org.andengine.opengl.vbo.attribute.VertexBufferObjectAttributesBuilder;

public class TowerAnimatedMesh {
    
    /**
     * Holds an x, y, z triple, used for the bounds tracked while loading.
     */
    public static final class Demensions {
        public float x;
        public float y;
        public float z;
        public Demensions() {
            this.x = 0.0f;
            this.y = 0.0f;
            this.z = 0.0f;
        }
    }
    
    /**
     * Only the frame's timestamp is kept here; its positions live in the shared vertex buffer,
     * starting at mFrameOffset for that frame's index.
     */
    public static final class Frame {
 
        public float mTimeInMS;
    }
    
    /**
     * Declares no attributes, so binding the position buffer sets no pointers by itself; DrawMesh
     * sets locations 4 and 5 by hand.
     */
    public static final VertexBufferObjectAttributes VERTEXBUFFEROBJECTATTRIBUTES_DEFAULT = new VertexBufferObjectAttributesBuilder(0).build();
    /**
     * One attribute at location 3 holding two floats per vertex for the UVs.
     */
    public static final VertexBufferObjectAttributes VERTEXBUFFEROBJECTATTRIBUTES_TEXTURE = new VertexBufferObjectAttributesBuilder(1).add(3, "a_textureCoordinates", 2, GLES20.GL_FLOAT, false).build();

    HighPerformanceVertexBufferObject mVertexBufferObject;
    HighPerformanceVertexBufferObject mTextureBufferObject;
    private ShortBuffer mIndices;
    private int mIndexCount;
    /**
     * Content scale read once in the constructor and multiplied into every loaded x and y.
     */
    private float scaleFactor;
    private Demensions mMinDemension;
    private Demensions mMaxDemension;
    private Demensions mCenterDemension;
    
    private String mMeshName;
    
    private Frame[] mFrames;    
    private int mFrameCount;
    private int mVerticesCount;
    /**
     * Stays null until a DrawMesh call, so finalize frees nothing for a mesh that was never drawn.
     */
    private GLState mGlState;
    
    /**
     * Frame indices and blend fraction written by BuildMiddleFrame and read by the interpolating
     * DrawMesh; until the first BuildMiddleFrame call they are 0, 0 and 0.0.
     */
    int mFrameA;
    int mFrameB;
    float mUniformPositionInterpolationMix0;

    /**
     * Float offset of each frame's first position; frame i starts at i * mVerticesCount * 3.
     */
    int[] mFrameOffset;

    public TowerAnimatedMesh() {
        scaleFactor = ContentScale.instance().getScaleFactor();
        mMinDemension = new Demensions();
        mMaxDemension = new Demensions();
        mCenterDemension = new Demensions();
    }

    @Override
    public void finalize() {
        if (mGlState != null) {
            mVertexBufferObject.unloadFromHardware(mGlState);
            mTextureBufferObject.unloadFromHardware(mGlState);                             
        }
    }

    public int GetVertexCount() {
        return mVerticesCount;
    }

    /**
     * Resets the counts and bounds so each load starts from zero, which means the bounds always
     * include the origin.
     */
    public void init() {    
        mVerticesCount = 0;

        mCenterDemension.x = 0.0f;
        mCenterDemension.y = 0.0f;
        mCenterDemension.z = 0.0f;
        
        mMinDemension.x = 0.0f;
        mMinDemension.y = 0.0f;
        mMinDemension.z = 0.0f;
        
        mMaxDemension.x = 0.0f;
        mMaxDemension.y = 0.0f;
        mMaxDemension.z = 0.0f;
    }
    
    private static String GetFullMeshFilePath(final String MESHNAME) {
        return "gfx/avatar/" + MESHNAME + ".t";    
    }
    
    /**
     * Reads the whole asset into memory and parses it in order: a type byte, the index count and
     * indices, one texture index per index, the UV table, then the frame count, the per-frame
     * vertex count, and each frame's time and positions. An asset that cannot be opened is logged
     * and leaves the mesh unloaded, and an empty file leaves the buffers null.
     */
    public void InitMeshWithFile(final String MESHNAME, final VertexBufferObjectManager pVertexBufferObjectManager) {
        
        init();
        mMeshName = MESHNAME;

        final String FULLFILEPATH = TowerAnimatedMesh.GetFullMeshFilePath(mMeshName);
        int nextByte;
        InputStream is;

        try {
            is = DreamheightsApplication.getContext().getAssets().open(FULLFILEPATH);
        } catch (IOException e2) {
            e2.printStackTrace();
            return;
        }
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            nextByte = is.read();
            while (nextByte != -1) {
                baos.write(nextByte);
                nextByte = is.read();
            }
            
            byte[] buf = baos.toByteArray();
            int fileLength = baos.size();
                
            if (fileLength > 0) {
                int offset = 0;
                /* skip animation data type */
                MeshHelper.GetUnsignedByteFromByteBuffer(buf, offset);
                offset += 1;  
                
                /* get index count */
                short numIndices = MeshHelper.GetUnsignedShortFromByteBuffer(buf, offset);  
                mIndexCount = numIndices;                         
                offset += 2;    
                
                /* get index list */
                short indices[] = new short[mIndexCount];
                for (int i=0; i<mIndexCount; i++) {
                    indices[i] = MeshHelper.GetUnsignedShortFromByteBuffer(buf, offset);
                    // Indices in the file start at 1; shifting them to 0-based makes them usable
                    // as GL element indices and as slots in the texture buffer below.
                    indices[i]--;
                    offset += 2;
                }                
                
                /* set mesh indices */
                mIndices = MeshHelper.SetShortBuffer(indices);
                
                /* get texture index list */
                int pIndexList2[] = new int[mIndexCount];
                for (int i= 0; i< mIndexCount; i++) {
                    pIndexList2[i] = MeshHelper.GetUnsignedIntFromByteBuffer(buf, offset);
                    pIndexList2[i]--;
                    offset += 4;
                }                  
                
                /* get uv list */
                int ulNumberVerts = MeshHelper.GetUnsignedIntFromByteBuffer(buf, offset);
                offset += 4;
                // Two floats are kept per UV entry, but each entry takes three 4-byte values in
                // the file.
                float fTextureVerts[] = new float[ulNumberVerts * 2];
                for (int i= 0; i< ulNumberVerts; i++) {
                    int itemp = MeshHelper.GetUnsignedIntFromByteBuffer(buf, offset);
                    fTextureVerts[i * 2] = Float.intBitsToFloat(itemp);
                    offset += 4;
                    itemp = MeshHelper.GetUnsignedIntFromByteBuffer(buf, offset);
                    fTextureVerts[i * 2 + 1] = Float.intBitsToFloat(itemp);
                    
                    // Negative U values are mirrored to positive.
                    if (fTextureVerts[i * 2] < 0 ) {
                         fTextureVerts[i * 2] = -fTextureVerts[i * 2];
                    }
                    // V conversion depends on the texture format: for PVR, a negative V wraps by
                    // adding 1 (-0.25 becomes 0.75) and other values are kept; otherwise a
                    // negative V is negated and a non-negative one becomes 1 - V (0.25 becomes
                    // 0.75).
                    if (TowerMeshTextureCache.bPvr) {
                        if (fTextureVerts[i * 2 + 1] < -0.0f) {
                            fTextureVerts[i * 2 + 1] = 1.0f + fTextureVerts[i * 2 + 1];
                        }                                         
                    }
                    else {
                        if (fTextureVerts[i * 2 + 1] < -0.0f) {
                            fTextureVerts[i * 2 + 1] = -fTextureVerts[i * 2 + 1];
                        }   
                        else {
                            fTextureVerts[i * 2 + 1] = 1.0f - fTextureVerts[i * 2 + 1];
                        }
                    }
                    offset += 4;

                    // skip the unused third texture value
                    offset += 4;                   
                }              

                /* get frame count */
                mFrameCount = MeshHelper.GetUnsignedByteFromByteBuffer(buf, offset);                                  
                offset += 1;
                
                /* get single frame vertex count */
                mVerticesCount = MeshHelper.GetUnsignedShortFromByteBuffer(buf, offset);                     
                offset += 2;
                
                mFrames = new Frame[mFrameCount];

                // All frames are packed in one buffer of vertices * 3 floats per frame; for
                // example, 100 vertices and 4 frames give 1200 floats.
                int totalVertexCount = mVerticesCount * 3 * mFrameCount;
                mVertexBufferObject =  new HighPerformanceVertexBufferObject(pVertexBufferObjectManager, totalVertexCount, VertexBufferObject.DrawType.STATIC, true, VERTEXBUFFEROBJECTATTRIBUTES_DEFAULT);
                float[] vertexBufferObjectData = mVertexBufferObject.getBufferData();                

                // start offset of each frame in the vertex buffer
                mFrameOffset = new int[mFrameCount];

                /*  For each frame */
                for (int i = 0; i < mFrameCount; i++) {
                    Frame f = new Frame();

                    int timeMS = MeshHelper.GetUnsignedIntFromByteBuffer(buf, offset);
                    offset += 4;   
                    
                    f.mTimeInMS = timeMS;    
                    mFrameOffset[i] = i * mVerticesCount * 3;                    

                    /* load vertex positions for each vertex */
                    for (int j = 0; j < mVerticesCount; j++) {
                                           
                        int iTemp = MeshHelper.GetUnsignedIntFromByteBuffer(buf, offset);
                        offset += 4;
                        // Only x and y are read from the file, and both are scaled by the content
                        // scale. Bounds span all frames, and because they start at 0, an x range
                        // of 2 to 5 still reports a minimum x of 0.
                        vertexBufferObjectData[j * 3 + (mFrameOffset[i])] = scaleFactor * Float.intBitsToFloat(iTemp);
                        
                        if (vertexBufferObjectData[j * 3 + (mFrameOffset[i])] < mMinDemension.x) {
                            mMinDemension.x = vertexBufferObjectData[j * 3 + (mFrameOffset[i])]; 
                        }
                        if (vertexBufferObjectData[j * 3 + (mFrameOffset[i])] > mMaxDemension.x) {
                            mMaxDemension.x = vertexBufferObjectData[j * 3 + (mFrameOffset[i])]; 
                        }                        
                       
                        iTemp = MeshHelper.GetUnsignedIntFromByteBuffer(buf, offset);
                        offset += 4;
                        // y is negated as well as scaled.
                        vertexBufferObjectData[j * 3 + (mFrameOffset[i]) + 1] = -scaleFactor * Float.intBitsToFloat(iTemp);
                        
                        if (vertexBufferObjectData[j * 3 + (mFrameOffset[i]) +1] < mMinDemension.y) {
                            mMinDemension.y = vertexBufferObjectData[j * 3 + (mFrameOffset[i]) +1]; 
                        }
                        if (vertexBufferObjectData[j * 3 + (mFrameOffset[i]) +1] > mMaxDemension.y) {
                            mMaxDemension.y = vertexBufferObjectData[j * 3 + (mFrameOffset[i]) +1]; 
                        }
                        
                        // z is not stored in the file, so every frame lies in the z = 0 plane.
                        vertexBufferObjectData[j * 3 + (mFrameOffset[i]) + 2] = 0;

                    }
                    mFrames[i]  = f;    
                }

                // Marks the filled data for upload on the next bind.
                mVertexBufferObject.setDirtyOnHardware();

                // UVs do not change between frames, so one set of two floats per vertex serves
                // every frame.
                int totalTextureCount = mVerticesCount * 2;
                mTextureBufferObject = new HighPerformanceVertexBufferObject(pVertexBufferObjectManager, totalTextureCount, VertexBufferObject.DrawType.STATIC, true, VERTEXBUFFEROBJECTATTRIBUTES_TEXTURE);
                float[] textureBufferObjectData = mTextureBufferObject.getBufferData();   

                // texture coords are per vertex, we're going to turn them from per indice to per vertex
                for (int j = 0; j < mIndexCount; j++) {
                    // Each index writes the UV selected by its texture index into the slot of the
                    // vertex it references; when one vertex is referenced with different texture
                    // indices, the last one in the list wins.
                    textureBufferObjectData[mIndices.get(j) * 2] = fTextureVerts[pIndexList2[j] * 2];
                    textureBufferObjectData[mIndices.get(j) * 2 + 1] = fTextureVerts[pIndexList2[j] * 2 + 1];
                }
            
            }
        } catch (IOException e) {
            Log.d("TowerView", "Exception");
            e.printStackTrace();
        }       
    }
    
    /**
     * Copies only frame 0 (mVerticesCount * 3 floats of 4 bytes each) into a new direct buffer in
     * native byte order; requires a completed load.
     */
    public FloatBuffer getFirstFrameVertices() {
        
        ByteBuffer firstFrameBytes = ByteBuffer.allocateDirect(mVerticesCount * 3 * 4); // Float.SIZE / Byte.SIZE = 4
        firstFrameBytes.order(ByteOrder.nativeOrder());
        BufferUtils.put(firstFrameBytes, mVertexBufferObject.getBufferData(), mVerticesCount*3, 0); // only one frame
        return firstFrameBytes.asFloatBuffer();
    }
    
    /**
     * Uses the last frame's timestamp as the animation length; needs at least one loaded frame.
     */
    public float GetFramesTotalTime() {
        return mFrames[mFrameCount - 1].mTimeInMS;
    }

    /**
     * Finds the first frame whose time is later than fTimeInMS and blends toward it from the frame
     * before. With frames at 0, 100 and 200 ms and a time of 150, frames 1 and 2 are chosen with a
     * fraction of (150 - 100) / (200 - 100) = 0.5.
     */
    public void BuildMiddleFrame(float fTimeInMS) {

       int lowerFrame = -1;
       int higherFrame= -1;
       
       for (int i = 0; i < mFrameCount; i++) {
           if (fTimeInMS < mFrames[i].mTimeInMS) {
               lowerFrame = i - 1;
               higherFrame  = i;
               break;
           }
       }

       // Reached when the time is before the first frame's time, or at or past the last frame's
       // time; both cases show frame 0 alone.
       if (lowerFrame < 0) {
           mFrameA = 0;
           mFrameB = 0;
           mUniformPositionInterpolationMix0 = 1.0f;
       } else {
           mFrameA = lowerFrame;
           mFrameB = higherFrame;
           
           float fmix0 = (fTimeInMS - mFrames[lowerFrame].mTimeInMS) / (mFrames[higherFrame].mTimeInMS - mFrames[lowerFrame].mTimeInMS);
           
           // Keeps the fraction within 0 to 1.
           if (fmix0 < 0.0f) fmix0 = 0.0f;
           if (fmix0 > 1.0f) fmix0 = 1.0f;
           
           mUniformPositionInterpolationMix0 = fmix0;
       }
    }

    /**
     * Draws with position interpolation: it sets the blend uniform, points attribute locations 4
     * and 5 at frames A and B of the shared buffer, binds texture, colours and UVs, then draws the
     * indexed triangles. It needs a completed load so mFrameOffset exists, and BuildMiddleFrame
     * should run first to choose the frames.
     */
    public void DrawMesh(final GLState pGLState, final VertexBufferObject colorBufferObject, final ITexture texture, final ShaderProgram shaderProgram) {

        mGlState = pGLState;
        
        GLES20.glUniform1f(InterpolatingOverlayShaderProgram.sUniformPositionInterpolationMix0Location, mUniformPositionInterpolationMix0);

        // The pointers below take byte offsets into the currently bound buffer, so this bind must
        // come first. The stride is 12 bytes (three floats), and the offset is the frame's float
        // offset * 4; for example, frame 2 of a 100-vertex mesh starts at 600 floats, which is
        // 2400 bytes.
        mVertexBufferObject.bind(pGLState, shaderProgram);
        // position attributes of the two frames to interpolate between
        GLES20Fix.glVertexAttribPointer(4, 3, GLES20.GL_FLOAT, false, 12,  mFrameOffset[mFrameA]*4);
        GLES20Fix.glVertexAttribPointer(5, 3, GLES20.GL_FLOAT, false, 12,  mFrameOffset[mFrameB]*4);

        texture.bind(pGLState);
        colorBufferObject.bind(pGLState, shaderProgram);    
        mTextureBufferObject.bind(pGLState, shaderProgram);

        // The indices are passed straight from the ShortBuffer in memory.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, mIndexCount, GLES20.GL_UNSIGNED_SHORT, mIndices);

        mVertexBufferObject.unbind(pGLState, shaderProgram);
        mTextureBufferObject.unbind(pGLState, shaderProgram);
        colorBufferObject.unbind(pGLState, shaderProgram);
        
    }
    
    
    /**
     * Draws the same triangles and UVs with positions from the caller's vertex buffer instead of
     * this mesh's frames; no interpolation uniform or frame pointers are set.
     */
    public void DrawMesh(final GLState pGLState, final VertexBufferObject colorBufferObject, final ITexture texture, final OverlayShaderProgram pOverlayShaderProgram, final VertexBufferObject vertexBufferObject) {

        mGlState = pGLState;
        
        texture.bind(pGLState);   
        colorBufferObject.bind(pGLState, pOverlayShaderProgram);
        vertexBufferObject.bind(pGLState, pOverlayShaderProgram);   
        mTextureBufferObject.bind(pGLState, pOverlayShaderProgram);

        GLES20.glDrawElements(GLES20.GL_TRIANGLES, mIndexCount, GLES20.GL_UNSIGNED_SHORT, mIndices);

        vertexBufferObject.unbind(pGLState, pOverlayShaderProgram);
        mTextureBufferObject.unbind(pGLState, pOverlayShaderProgram);
        colorBufferObject.unbind(pGLState, pOverlayShaderProgram);
        
    }
    
    /**
     * Returns the live bounds object itself, so changes by the caller affect this mesh.
     */
    public Demensions GetMin() {
        return mMinDemension;
    }

    public Demensions GetMax() {
        return mMaxDemension;
    }
}
