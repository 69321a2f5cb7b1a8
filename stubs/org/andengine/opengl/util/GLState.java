// Stand-in for AndEngine's org.andengine.opengl.util.GLState. No GL is driven: the state flags
// and the model-view / projection matrix stacks are only kept, so draw hooks can read them.
package org.andengine.opengl.util;

import java.util.ArrayList;

public class GLState {
	private final float[] mModelView = new float[16];
	private final float[] mProjection = new float[16];
	private final float[] mModelViewProjection = new float[16];
	private final ArrayList<float[]> mModelViewStack = new ArrayList<float[]>();
	private final ArrayList<float[]> mProjectionStack = new ArrayList<float[]>();

	private boolean mBlendEnabled;
	private boolean mScissorTestEnabled;
	private int mBlendSourceFactor = 1; // GL_ONE
	private int mBlendDestinationFactor = 0x0303; // GL_ONE_MINUS_SRC_ALPHA

	public GLState() {
		GLState.setIdentity(this.mModelView);
		GLState.setIdentity(this.mProjection);
	}

	public boolean enableBlend() {
		// Only the flag changes here, for blend and scissor alike; AndEngine's GLState also calls
		// glEnable or glDisable when the state actually changes.
		final boolean was = this.mBlendEnabled;
		this.mBlendEnabled = true;
		return was;
	}

	public boolean disableBlend() {
		final boolean was = this.mBlendEnabled;
		this.mBlendEnabled = false;
		return was;
	}

	public void blendFunction(final int pSourceFactor, final int pDestinationFactor) {
		// Only stored here; AndEngine's passes a changed pair on to glBlendFunc.
		this.mBlendSourceFactor = pSourceFactor;
		this.mBlendDestinationFactor = pDestinationFactor;
	}

	public boolean enableScissorTest() {
		final boolean was = this.mScissorTestEnabled;
		this.mScissorTestEnabled = true;
		return was;
	}

	public boolean disableScissorTest() {
		final boolean was = this.mScissorTestEnabled;
		this.mScissorTestEnabled = false;
		return was;
	}

	/* Model-view matrix (column-major, like GL). */

	public void pushModelViewGLMatrix() {
		// This stack grows without limit; AndEngine's matrix stacks have a fixed depth, throw on
		// overflow, and throw their own underflow exception rather than IllegalStateException.
		this.mModelViewStack.add(this.mModelView.clone());
	}

	public void popModelViewGLMatrix() {
		if(this.mModelViewStack.isEmpty()) {
			throw new IllegalStateException("Model-view matrix stack underflow.");
		}
		System.arraycopy(this.mModelViewStack.remove(this.mModelViewStack.size() - 1), 0, this.mModelView, 0, 16);
	}

	public void loadModelViewGLMatrixIdentity() {
		GLState.setIdentity(this.mModelView);
	}

	public void translateModelViewGLMatrixf(final float pX, final float pY, final float pZ) {
		GLState.translate(this.mModelView, pX, pY, pZ);
	}

	public void rotateModelViewGLMatrixf(final float pAngle, final float pX, final float pY, final float pZ) {
		GLState.rotate(this.mModelView, pAngle, pX, pY, pZ);
	}

	public void scaleModelViewGLMatrixf(final float pScaleX, final float pScaleY, final float pScaleZ) {
		GLState.scale(this.mModelView, pScaleX, pScaleY, pScaleZ);
	}

	/* Projection matrix. */

	public void pushProjectionGLMatrix() {
		this.mProjectionStack.add(this.mProjection.clone());
	}

	public void popProjectionGLMatrix() {
		if(this.mProjectionStack.isEmpty()) {
			throw new IllegalStateException("Projection matrix stack underflow.");
		}
		System.arraycopy(this.mProjectionStack.remove(this.mProjectionStack.size() - 1), 0, this.mProjection, 0, 16);
	}

	public void loadProjectionGLMatrixIdentity() {
		GLState.setIdentity(this.mProjection);
	}

	public void orthoProjectionGLMatrixf(final float pLeft, final float pRight, final float pBottom, final float pTop, final float pZNear, final float pZFar) {
		final float[] ortho = new float[16];
		ortho[0] = 2 / (pRight - pLeft);
		ortho[5] = 2 / (pTop - pBottom);
		ortho[10] = -2 / (pZFar - pZNear);
		ortho[12] = -(pRight + pLeft) / (pRight - pLeft);
		ortho[13] = -(pTop + pBottom) / (pTop - pBottom);
		ortho[14] = -(pZFar + pZNear) / (pZFar - pZNear);
		ortho[15] = 1;
		GLState.multiply(this.mProjection, this.mProjection.clone(), ortho);
	}

	public float[] getModelViewProjectionGLMatrix() {
		GLState.multiply(this.mModelViewProjection, this.mProjection, this.mModelView);
		return this.mModelViewProjection;
	}

	public void resetModelViewGLMatrixStack() {
		this.mModelViewStack.clear();
		GLState.setIdentity(this.mModelView);
	}

	public void resetProjectionGLMatrixStack() {
		this.mProjectionStack.clear();
		GLState.setIdentity(this.mProjection);
	}

	/* 4x4 column-major helpers. */

	private static void setIdentity(final float[] pMatrix) {
		for(int i = 0; i < 16; i++) {
			pMatrix[i] = (i % 5 == 0) ? 1 : 0;
		}
	}

	/** pResult = pLeft * pRight; pResult may not be pRight. */
	private static void multiply(final float[] pResult, final float[] pLeft, final float[] pRight) {
		final float[] tmp = new float[16];
		for(int col = 0; col < 4; col++) {
			for(int row = 0; row < 4; row++) {
				float sum = 0;
				for(int k = 0; k < 4; k++) {
					sum += pLeft[k * 4 + row] * pRight[col * 4 + k];
				}
				tmp[col * 4 + row] = sum;
			}
		}
		System.arraycopy(tmp, 0, pResult, 0, 16);
	}

	private static void translate(final float[] pMatrix, final float pX, final float pY, final float pZ) {
		for(int row = 0; row < 4; row++) {
			pMatrix[12 + row] += pMatrix[row] * pX + pMatrix[4 + row] * pY + pMatrix[8 + row] * pZ;
		}
	}

	private static void scale(final float[] pMatrix, final float pX, final float pY, final float pZ) {
		for(int row = 0; row < 4; row++) {
			pMatrix[row] *= pX;
			pMatrix[4 + row] *= pY;
			pMatrix[8 + row] *= pZ;
		}
	}

	private static void rotate(final float[] pMatrix, final float pAngle, final float pX, final float pY, final float pZ) {
		final float length = (float) Math.sqrt(pX * pX + pY * pY + pZ * pZ);
		if(length == 0) {
			return;
		}
		final float x = pX / length;
		final float y = pY / length;
		final float z = pZ / length;
		final double radians = Math.toRadians(pAngle);
		final float c = (float) Math.cos(radians);
		final float s = (float) Math.sin(radians);
		final float t = 1 - c;
		final float[] r = new float[16];
		r[0] = t * x * x + c;
		r[1] = t * x * y + s * z;
		r[2] = t * x * z - s * y;
		r[4] = t * x * y - s * z;
		r[5] = t * y * y + c;
		r[6] = t * y * z + s * x;
		r[8] = t * x * z + s * y;
		r[9] = t * y * z - s * x;
		r[10] = t * z * z + c;
		r[15] = 1;
		GLState.multiply(pMatrix, pMatrix.clone(), r);
	}
}
