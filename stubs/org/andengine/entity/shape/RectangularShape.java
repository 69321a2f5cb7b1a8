// Stand-in for AndEngine GLES2's RectangularShape: a shape with an unscaled width and height,
// culled when its box lies outside the camera.
package org.andengine.entity.shape;

import org.andengine.engine.camera.Camera;
import org.andengine.engine.camera.hud.HUD;
import org.andengine.entity.IEntity;

public abstract class RectangularShape extends Shape {
	protected float mWidth;
	protected float mHeight;

	public RectangularShape(final float pX, final float pY, final float pWidth, final float pHeight) {
		super(pX, pY);
		this.mWidth = pWidth;
		this.mHeight = pHeight;
	}

	public float getWidth() {
		return this.mWidth;
	}

	public float getHeight() {
		return this.mHeight;
	}

	public void setWidth(final float pWidth) {
		this.mWidth = pWidth;
	}

	public void setHeight(final float pHeight) {
		this.mHeight = pHeight;
	}

	/**
	 * This returns the current height, so it follows setHeight, whereas AndEngine's
	 * RectangularShape returns the base height set at construction.
	 */
	public float getBaseHeight() {
		return this.mHeight;
	}

	public float getWidthScaled() {
		return this.getWidth() * this.getScaleX();
	}

	@Override
	public boolean isCulled(final Camera pCamera) {
		float xMin = Float.MAX_VALUE, yMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE, yMax = -Float.MAX_VALUE;
		for(int i = 0; i < 4; i++) {
			final float[] corner = this.convertLocalToSceneCoordinates((i % 2) * this.mWidth, (i / 2) * this.mHeight);
			xMin = Math.min(xMin, corner[0]);
			xMax = Math.max(xMax, corner[0]);
			yMin = Math.min(yMin, corner[1]);
			yMax = Math.max(yMax, corner[1]);
		}
		IEntity root = this;
		while(root.getParent() != null) {
			root = root.getParent();
		}
		/* A HUD's space is the camera's own view. */
		final float left = (root instanceof HUD) ? 0 : pCamera.getXMin();
		final float top = (root instanceof HUD) ? 0 : pCamera.getYMin();
		return xMax < left || xMin > left + pCamera.getWidth() || yMax < top || yMin > top + pCamera.getHeight();
	}
}
