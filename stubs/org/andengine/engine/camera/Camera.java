// Stand-in for AndEngine GLES2's Camera: the part of the scene shown (y-down, x/y min = top-left
// corner), the HUD drawn over it, and the surface it is shown on.
package org.andengine.engine.camera;

import org.andengine.engine.camera.hud.HUD;
import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.engine.handler.UpdateHandlerList;

public class Camera implements IUpdateHandler {
	private float mXMin;
	private float mXMax;
	private float mYMin;
	private float mYMax;
	private HUD mHUD;
	private final UpdateHandlerList mUpdateHandlers = new UpdateHandlerList();

	protected int mSurfaceX;
	protected int mSurfaceY;
	protected int mSurfaceWidth;
	protected int mSurfaceHeight;

	public Camera(final float pX, final float pY, final float pWidth, final float pHeight) {
		this.mXMin = pX;
		this.mXMax = pX + pWidth;
		this.mYMin = pY;
		this.mYMax = pY + pHeight;
	}

	public float getXMin() {
		return this.mXMin;
	}

	public float getXMax() {
		return this.mXMax;
	}

	public float getYMin() {
		return this.mYMin;
	}

	public float getYMax() {
		return this.mYMax;
	}

	public float getWidth() {
		return this.mXMax - this.mXMin;
	}

	public float getHeight() {
		return this.mYMax - this.mYMin;
	}

	public float getCenterX() {
		return (this.mXMin + this.mXMax) * 0.5f;
	}

	public float getCenterY() {
		return (this.mYMin + this.mYMax) * 0.5f;
	}

	public void set(final float pXMin, final float pYMin, final float pXMax, final float pYMax) {
		this.mXMin = pXMin;
		this.mYMin = pYMin;
		this.mXMax = pXMax;
		this.mYMax = pYMax;
	}

	public void setCenter(final float pCenterX, final float pCenterY) {
		final float dX = pCenterX - this.getCenterX();
		final float dY = pCenterY - this.getCenterY();
		this.mXMin += dX;
		this.mXMax += dX;
		this.mYMin += dY;
		this.mYMax += dY;
	}

	public HUD getHUD() {
		return this.mHUD;
	}

	public void setHUD(final HUD pHUD) {
		this.mHUD = pHUD;
	}

	public void clearUpdateHandlers() {
		this.mUpdateHandlers.clear();
	}

	/** Runs the camera's handlers and updates its HUD, once a frame. */
	@Override
	public void onUpdate(final float pSecondsElapsed) {
		// AndEngine's Camera also moves toward its chase entity each frame; this stub updates only
		// the handlers and the HUD.
		this.mUpdateHandlers.onUpdate(pSecondsElapsed);
		final HUD hud = this.mHUD;
		if(hud != null) {
			hud.onUpdate(pSecondsElapsed);
		}
	}

	@Override
	public void reset() {
	}

	public int getSurfaceWidth() {
		return this.mSurfaceWidth;
	}

	public int getSurfaceHeight() {
		return this.mSurfaceHeight;
	}

	/**
	 * Calls onSurfaceSizeChanged on every call, even the first or with an unchanged size.
	 * AndEngine's Camera sends the first size to onSurfaceSizeInitialized and skips calls that do
	 * not change the size.
	 */
	public void setSurfaceSize(final int pSurfaceX, final int pSurfaceY, final int pSurfaceWidth, final int pSurfaceHeight) {
		this.onSurfaceSizeChanged(this.mSurfaceX, this.mSurfaceY, this.mSurfaceWidth, this.mSurfaceHeight, pSurfaceX, pSurfaceY, pSurfaceWidth, pSurfaceHeight);
	}

	protected void onSurfaceSizeChanged(final int pOldSurfaceX, final int pOldSurfaceY, final int pOldSurfaceWidth, final int pOldSurfaceHeight, final int pNewSurfaceX, final int pNewSurfaceY, final int pNewSurfaceWidth, final int pNewSurfaceHeight) {
		this.mSurfaceX = pNewSurfaceX;
		this.mSurfaceY = pNewSurfaceY;
		this.mSurfaceWidth = pNewSurfaceWidth;
		this.mSurfaceHeight = pNewSurfaceHeight;
	}

	/** Camera coordinates (relative to the view's top-left) of a surface pixel. */
	public float convertSurfaceToCameraX(final float pSurfaceX) {
		return (this.mSurfaceWidth == 0) ? pSurfaceX : (pSurfaceX - this.mSurfaceX) * this.getWidth() / this.mSurfaceWidth;
	}

	public float convertSurfaceToCameraY(final float pSurfaceY) {
		return (this.mSurfaceHeight == 0) ? pSurfaceY : (pSurfaceY - this.mSurfaceY) * this.getHeight() / this.mSurfaceHeight;
	}
}
