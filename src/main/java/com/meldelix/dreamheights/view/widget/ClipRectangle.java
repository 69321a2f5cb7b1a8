/*
 * Draws its children clipped to its own bounds with the GL scissor test when clipping is on, and
 * draws normally otherwise. The bounds are mapped from scene units to screen pixels around a
 * center point: the fixed view center for HUD content, or the camera center. They can also be
 * shifted by a stored offset. A static flag lets nested instances share one scissor test: the
 * outermost turns it on and later off, while inner ones save the current box and restore it after
 * drawing their children.
 */
package com.meldelix.dreamheights.view.widget;

import android.opengl.GLES20;
import android.util.DisplayMetrics;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.DreamheightsApplication;
import com.meldelix.dreamheights.view.TowerView;

import org.andengine.engine.camera.Camera;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.opengl.util.GLState;
import org.andengine.util.color.Color;

/**
 * 
 * A Rectangle to clip the contents be drawn inside it.
 */
public class ClipRectangle extends Rectangle {
	/**
	 * Computed once when the class loads, so TowerView and the app context must be ready before
	 * this class is first used.
	 */
	private static float sHalfViewWidth = TowerView.instance().getViewWidth() / 2.0f;
	private static float sHalfViewHeight = TowerView.instance().getViewHeight() / 2.0f;
	private static int sHalfScreenMetricsWidth;
	private static int sHalfScreenMetricsHeight;
	static
	{
	    DisplayMetrics metrics = DreamheightsApplication.getContext().getResources().getDisplayMetrics();
	    
        sHalfScreenMetricsWidth = metrics.widthPixels / 2;
        sHalfScreenMetricsHeight = metrics.heightPixels / 2;
	}

	// The singleton property. Only enabled once at a time.
	private static boolean sScissorTurnedOn;

	// Saves the parent's scissor box and recovers it after drawing the children.
	private int[] mParentScissorBox = new int[4];
	private float mConvertX;
	private float mConvertY;
	private boolean mEnableConvert;
	private boolean mEnableClip;
	private boolean mIsOnHud;
	
	public ClipRectangle(float x, float y, float width, float height) {
		super(x, y, width, height, DreamheightsActivity.getInstance().getVertexBufferObjectManager());
		this.setBlendingEnabled(true);
		setColor(Color.TRANSPARENT);
		// Clipping stays off until enableClip(true).
		mEnableClip = false;
		mIsOnHud = false;
		mEnableConvert = false;
	}
	
	public void enableClip(boolean enable) {
		mEnableClip = enable;
	}
	
	public void setOnHud(boolean onHud) {
		mIsOnHud = onHud;
	}
	
	public void enableConvert(boolean convert) {
		mEnableConvert = convert;
	}
	
	public void setConverCoord(float deltaX, float deltaY) {
		mConvertX = deltaX;
		mConvertY = deltaY;
	}
	
	@Override
	protected void onManagedDraw(final GLState pGLState, final Camera pCamera) {
		if (mEnableClip) {
			boolean changeScissor = false;
			if (!sScissorTurnedOn) {
				pGLState.enableScissorTest();
				changeScissor = true;
				sScissorTurnedOn = true;
			} else {
				// Save the parent scissor list and recover it after drawing the children.
				GLES20.glGetIntegerv(GLES20.GL_SCISSOR_BOX, mParentScissorBox, 0);
			}
			
			float cx;
			float cy;
			// HUD content does not move with the camera, so the fixed view center is the reference
			// point.
			if (mIsOnHud) {
				cx = sHalfViewWidth;
				cy = sHalfViewHeight;
			} else {
				cx = pCamera.getCenterX();
				cy = pCamera.getCenterY();
			}
			
			float x = this.getX();
			float y = this.getY();
			// Offset from setConverCoord, used when getX/getY are relative to a parent rather than
			// to the scene.
			if (mEnableConvert) {
			    x += mConvertX;
			    y += mConvertY;
			}
			
			float ratio = 1.0f / TowerView.sRatio;
			// Example: ratio 2, cx 240, x 200 and a half screen width of 540 give sx = 540 - 80 =
			// 460. The y term is added because GL scissor coordinates grow upward, which makes sy
			// the top edge, hence sy - height as the box's bottom below. The casts truncate toward
			// zero.
			int sx = sHalfScreenMetricsWidth - (int) ((cx - x) * ratio);
			int sy = sHalfScreenMetricsHeight + (int) ((cy - y) * ratio);
			int width = (int) (getWidth() * ratio);
			int height = (int) (getHeight() * ratio);
			
			GLES20.glScissor(sx, sy - height, width, height);
			
			super.onManagedDraw(pGLState, pCamera);
			
			if (changeScissor) {
				pGLState.disableScissorTest();
				sScissorTurnedOn = false;
			} else {
				// recover the parent's scissor list.
				GLES20.glScissor(mParentScissorBox[0], mParentScissorBox[1], mParentScissorBox[2], mParentScissorBox[3]);
			}
		} else {
			super.onManagedDraw(pGLState, pCamera);
		}
	}
}
