// Stand-in for AndEngine GLES2's IEntity: a node of the scene graph.
package org.andengine.entity;

import org.andengine.engine.camera.Camera;
import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.opengl.util.GLState;

public interface IEntity {
	public static interface IEntityMatcher {
		public boolean matches(final IEntity pEntity);
	}

	public IEntity getParent();
	public void setParent(final IEntity pEntity);
	public void attachChild(final IEntity pEntity) throws IllegalStateException;
	public boolean detachChild(final IEntity pEntity);
	public void detachChildren();
	public boolean detachSelf();
	public void onAttached();
	public void onDetached();
	public void sortChildren();
	public void sortChildren(final boolean pImmediate);
	public int getZIndex();
	public void setZIndex(final int pZIndex);

	public float getX();
	public float getY();
	public void setPosition(final float pX, final float pY);
	public void setRotation(final float pRotation);
	public void setScale(final float pScale);
	public void setScale(final float pScaleX, final float pScaleY);
	public void setScaleCenter(final float pScaleCenterX, final float pScaleCenterY);
	public void setAlpha(final float pAlpha);
	public boolean isVisible();
	public void setVisible(final boolean pVisible);
	public void setIgnoreUpdate(final boolean pIgnoreUpdate);

	public void registerUpdateHandler(final IUpdateHandler pUpdateHandler);
	public boolean unregisterUpdateHandler(final IUpdateHandler pUpdateHandler);
	public void registerEntityModifier(final IEntityModifier pEntityModifier);
	public void clearEntityModifiers();

	/** Runs this entity's frame (handlers, modifiers, children) unless it ignores updates. */
	public void onUpdate(final float pSecondsElapsed);
	/** Draws this entity and its children if visible and not culled. */
	public void onDraw(final GLState pGLState, final Camera pCamera);
	/** Maps a point of this entity's own space to the space of the root of its tree. */
	public float[] convertLocalToSceneCoordinates(final float pX, final float pY);
}
