// Stand-in for AndEngine's org.andengine.opengl.texture.render.RenderTexture: an off-screen target.
// Nothing is rendered; begin() sets up GLState's matrices as for drawing into a w x h target
// (ortho projection, identity model-view) and end() restores them.
package org.andengine.opengl.texture.render;

import org.andengine.opengl.texture.PixelFormat;
import org.andengine.opengl.texture.Texture;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.texture.TextureOptions;
import org.andengine.opengl.util.GLState;
import org.andengine.opengl.view.FrameRecorder;

public class RenderTexture extends Texture {
	private boolean mCapturing;
	private final float[] mClearColor = new float[4];

	public RenderTexture(final TextureManager pTextureManager, final int pWidth, final int pHeight, final PixelFormat pPixelFormat) {
		this(pTextureManager, pWidth, pHeight, pPixelFormat, TextureOptions.NEAREST);
	}

	public RenderTexture(final TextureManager pTextureManager, final int pWidth, final int pHeight, final PixelFormat pPixelFormat, final TextureOptions pTextureOptions) {
		super(pTextureManager, pPixelFormat, pTextureOptions, null);
		this.mWidth = pWidth;
		this.mHeight = pHeight;
		this.mName = "RenderTexture";
	}

	public void init(final GLState pGLState) {
		// Only loads here; AndEngine's init also generates the framebuffer object that the texture
		// is drawn into.
		this.load();
	}

	public void begin(final GLState pGLState, final boolean pFlipX, final boolean pFlipY) {
		pGLState.pushProjectionGLMatrix();
		pGLState.loadProjectionGLMatrixIdentity();
		final float left = pFlipX ? this.mWidth : 0;
		final float right = pFlipX ? 0 : this.mWidth;
		final float bottom = pFlipY ? this.mHeight : 0;
		final float top = pFlipY ? 0 : this.mHeight;
		pGLState.orthoProjectionGLMatrixf(left, right, bottom, top, -1, 1);
		pGLState.pushModelViewGLMatrix();
		pGLState.loadModelViewGLMatrixIdentity();
		this.mCapturing = true;
		FrameRecorder.beginOffscreen();
	}

	public void begin(final GLState pGLState, final boolean pFlipX, final boolean pFlipY, final float pRed, final float pGreen, final float pBlue, final float pAlpha) {
		this.begin(pGLState, pFlipX, pFlipY);
		this.clear(pGLState, pRed, pGreen, pBlue, pAlpha);
	}

	private void clear(final GLState pGLState, final float pRed, final float pGreen, final float pBlue, final float pAlpha) {
		// Only stores the colour here; AndEngine's clear sets glClearColor and clears the bound
		// framebuffer.
		this.mClearColor[0] = pRed;
		this.mClearColor[1] = pGreen;
		this.mClearColor[2] = pBlue;
		this.mClearColor[3] = pAlpha;
	}

	public void end(final GLState pGLState) {
		if(!this.mCapturing) {
			return;
		}
		this.mCapturing = false;
		FrameRecorder.endOffscreen();
		pGLState.popModelViewGLMatrix();
		pGLState.popProjectionGLMatrix();
	}
}
