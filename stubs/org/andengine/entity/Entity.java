// Stand-in for AndEngine GLES2's Entity: the scene-graph node with children, transform (y-down,
// position = top-left in parent space; scale and rotation about their centres), colour, visibility,
// update handlers and modifiers. Draws nothing: a draw only tells the frame recorder.
package org.andengine.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.andengine.engine.camera.Camera;
import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.engine.handler.UpdateHandlerList;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.opengl.util.GLState;
import org.andengine.opengl.view.FrameRecorder;
import org.andengine.util.Constants;
import org.andengine.util.color.Color;

public class Entity implements IEntity {
	private static final Comparator<IEntity> Z_INDEX_COMPARATOR = new Comparator<IEntity>() {
		@Override
		public int compare(final IEntity pA, final IEntity pB) {
			return pA.getZIndex() - pB.getZIndex();
		}
	};
	private static final float[] VERTICES_TMP = new float[2];

	protected float mX;
	protected float mY;
	protected boolean mVisible = true;
	protected final List<IEntity> mChildren = new ArrayList<IEntity>();

	private IEntity mParent;
	private int mZIndex;
	private boolean mChildrenSortPending;
	private boolean mIgnoreUpdate;
	private boolean mCullingEnabled;

	private float mRotation;
	private float mRotationCenterX;
	private float mRotationCenterY;
	private float mScaleX = 1;
	private float mScaleY = 1;
	private float mScaleCenterX;
	private float mScaleCenterY;

	private float mRed = 1;
	private float mGreen = 1;
	private float mBlue = 1;
	private float mAlpha = 1;

	private final UpdateHandlerList mUpdateHandlers = new UpdateHandlerList();
	private final ArrayList<IEntityModifier> mEntityModifiers = new ArrayList<IEntityModifier>();

	public Entity() {
		this(0, 0);
	}

	public Entity(final float pX, final float pY) {
		this.mX = pX;
		this.mY = pY;
	}

	/* Tree. */

	@Override
	public IEntity getParent() {
		return this.mParent;
	}

	@Override
	public void setParent(final IEntity pEntity) {
		this.mParent = pEntity;
	}

	public boolean hasParent() {
		return this.mParent != null;
	}

	@Override
	public void attachChild(final IEntity pEntity) throws IllegalStateException {
		this.attachChild(pEntity, this.mChildren.size());
	}

	public void attachChild(final IEntity pEntity, final int pIndex) throws IllegalStateException {
		if(pEntity.getParent() != null) {
			throw new IllegalStateException("pEntity already has a parent!");
		}
		this.mChildren.add(Math.max(0, Math.min(pIndex, this.mChildren.size())), pEntity);
		pEntity.setParent(this);
		pEntity.onAttached();
	}

	public int getChildCount() {
		return this.mChildren.size();
	}

	public IEntity getChild(final int pIndex) {
		return this.mChildren.get(pIndex);
	}

	public int getChildIndex(final IEntity pEntity) {
		return this.mChildren.indexOf(pEntity);
	}

	public void swapChildren(final int pIndexA, final int pIndexB) {
		Collections.swap(this.mChildren, pIndexA, pIndexB);
	}

	@Override
	public boolean detachSelf() {
		final IEntity parent = this.mParent;
		if(parent == null) {
			return false;
		}
		return parent.detachChild(this);
	}

	@Override
	public boolean detachChild(final IEntity pEntity) {
		if(pEntity == null || !this.mChildren.remove(pEntity)) {
			return false;
		}
		pEntity.setParent(null);
		pEntity.onDetached();
		return true;
	}

	public IEntity detachChild(final IEntity.IEntityMatcher pEntityMatcher) {
		for(int i = 0; i < this.mChildren.size(); i++) {
			final IEntity child = this.mChildren.get(i);
			if(pEntityMatcher.matches(child)) {
				this.detachChild(child);
				return child;
			}
		}
		return null;
	}

	@Override
	public void detachChildren() {
		final IEntity[] children = this.mChildren.toArray(new IEntity[this.mChildren.size()]);
		this.mChildren.clear();
		for(int i = 0; i < children.length; i++) {
			children[i].setParent(null);
			children[i].onDetached();
		}
	}

	public boolean detachChildren(final IEntity.IEntityMatcher pEntityMatcher) {
		boolean removed = false;
		final IEntity[] children = this.mChildren.toArray(new IEntity[this.mChildren.size()]);
		for(int i = 0; i < children.length; i++) {
			if(pEntityMatcher.matches(children[i])) {
				removed |= this.detachChild(children[i]);
			}
		}
		return removed;
	}

	@Override
	public void onAttached() {
	}

	@Override
	public void onDetached() {
	}

	@Override
	public int getZIndex() {
		return this.mZIndex;
	}

	@Override
	public void setZIndex(final int pZIndex) {
		this.mZIndex = pZIndex;
	}

	@Override
	public void sortChildren() {
		this.sortChildren(true);
	}

	@Override
	public void sortChildren(final boolean pImmediate) {
		if(pImmediate) {
			Collections.sort(this.mChildren, Z_INDEX_COMPARATOR);
			this.mChildrenSortPending = false;
		} else {
			this.mChildrenSortPending = true;
		}
	}

	/* Transform. */

	@Override
	public float getX() {
		return this.mX;
	}

	@Override
	public float getY() {
		return this.mY;
	}

	@Override
	public void setPosition(final float pX, final float pY) {
		this.mX = pX;
		this.mY = pY;
	}

	public void setPosition(final IEntity pOtherEntity) {
		this.setPosition(pOtherEntity.getX(), pOtherEntity.getY());
	}

	@Override
	public void setRotation(final float pRotation) {
		this.mRotation = pRotation;
	}

	public void setRotationCenter(final float pRotationCenterX, final float pRotationCenterY) {
		this.mRotationCenterX = pRotationCenterX;
		this.mRotationCenterY = pRotationCenterY;
	}

	public float getScaleX() {
		return this.mScaleX;
	}

	public float getScaleY() {
		return this.mScaleY;
	}

	@Override
	public void setScale(final float pScale) {
		this.mScaleX = pScale;
		this.mScaleY = pScale;
	}

	@Override
	public void setScale(final float pScaleX, final float pScaleY) {
		this.mScaleX = pScaleX;
		this.mScaleY = pScaleY;
	}

	public void setScaleX(final float pScaleX) {
		this.mScaleX = pScaleX;
	}

	public void setScaleY(final float pScaleY) {
		this.mScaleY = pScaleY;
	}

	@Override
	public void setScaleCenter(final float pScaleCenterX, final float pScaleCenterY) {
		this.mScaleCenterX = pScaleCenterX;
		this.mScaleCenterY = pScaleCenterY;
	}

	public void setScaleCenterX(final float pScaleCenterX) {
		this.mScaleCenterX = pScaleCenterX;
	}

	public void setScaleCenterY(final float pScaleCenterY) {
		this.mScaleCenterY = pScaleCenterY;
	}

	/** Maps a point of this entity's space into its parent's space, in place. */
	private void localToParent(final float[] pXY) {
		float x = this.mScaleCenterX + (pXY[0] - this.mScaleCenterX) * this.mScaleX;
		float y = this.mScaleCenterY + (pXY[1] - this.mScaleCenterY) * this.mScaleY;
		if(this.mRotation != 0) {
			final double radians = Math.toRadians(this.mRotation);
			final float cos = (float) Math.cos(radians);
			final float sin = (float) Math.sin(radians);
			final float dx = x - this.mRotationCenterX;
			final float dy = y - this.mRotationCenterY;
			x = this.mRotationCenterX + dx * cos - dy * sin;
			y = this.mRotationCenterY + dx * sin + dy * cos;
		}
		pXY[0] = x + this.mX;
		pXY[1] = y + this.mY;
	}

	/** Maps a point of the parent's space into this entity's space, in place. */
	private void parentToLocal(final float[] pXY) {
		float x = pXY[0] - this.mX;
		float y = pXY[1] - this.mY;
		if(this.mRotation != 0) {
			final double radians = Math.toRadians(-this.mRotation);
			final float cos = (float) Math.cos(radians);
			final float sin = (float) Math.sin(radians);
			final float dx = x - this.mRotationCenterX;
			final float dy = y - this.mRotationCenterY;
			x = this.mRotationCenterX + dx * cos - dy * sin;
			y = this.mRotationCenterY + dx * sin + dy * cos;
		}
		pXY[0] = (this.mScaleX == 0) ? 0 : this.mScaleCenterX + (x - this.mScaleCenterX) / this.mScaleX;
		pXY[1] = (this.mScaleY == 0) ? 0 : this.mScaleCenterY + (y - this.mScaleCenterY) / this.mScaleY;
	}

	@Override
	public float[] convertLocalToSceneCoordinates(final float pX, final float pY) {
		final float[] xy = new float[2];
		xy[Constants.VERTEX_INDEX_X] = pX;
		xy[Constants.VERTEX_INDEX_Y] = pY;
		IEntity entity = this;
		while(entity instanceof Entity && entity.getParent() != null) {
			((Entity) entity).localToParent(xy);
			entity = entity.getParent();
		}
		return xy;
	}

	public float[] convertSceneToLocalCoordinates(final float pX, final float pY) {
		VERTICES_TMP[Constants.VERTEX_INDEX_X] = pX;
		VERTICES_TMP[Constants.VERTEX_INDEX_Y] = pY;
		return this.convertSceneToLocalCoordinates(VERTICES_TMP, VERTICES_TMP);
	}

	public float[] convertSceneToLocalCoordinates(final float[] pSceneCoordinates) {
		return this.convertSceneToLocalCoordinates(pSceneCoordinates, new float[2]);
	}

	public float[] convertSceneToLocalCoordinates(final float[] pSceneCoordinates, final float[] pReuse) {
		pReuse[Constants.VERTEX_INDEX_X] = pSceneCoordinates[Constants.VERTEX_INDEX_X];
		pReuse[Constants.VERTEX_INDEX_Y] = pSceneCoordinates[Constants.VERTEX_INDEX_Y];
		final ArrayList<Entity> chain = new ArrayList<Entity>();
		IEntity entity = this;
		while(entity instanceof Entity && entity.getParent() != null) {
			chain.add((Entity) entity);
			entity = entity.getParent();
		}
		for(int i = chain.size() - 1; i >= 0; i--) {
			chain.get(i).parentToLocal(pReuse);
		}
		return pReuse;
	}

	/* Look. */

	@Override
	public boolean isVisible() {
		return this.mVisible;
	}

	@Override
	public void setVisible(final boolean pVisible) {
		this.mVisible = pVisible;
	}

	public float getAlpha() {
		return this.mAlpha;
	}

	@Override
	public void setAlpha(final float pAlpha) {
		this.mAlpha = pAlpha;
	}

	/**
	 * Returns a new Color on every call in this stub, unlike AndEngine, which returns the entity's
	 * own Color object; so changing the returned Color here leaves the entity unchanged.
	 */
	public Color getColor() {
		return new Color(this.mRed, this.mGreen, this.mBlue, this.mAlpha);
	}

	public void setColor(final Color pColor) {
		this.setColor(pColor.getRed(), pColor.getGreen(), pColor.getBlue(), pColor.getAlpha());
	}

	public void setColor(final float pRed, final float pGreen, final float pBlue) {
		this.mRed = pRed;
		this.mGreen = pGreen;
		this.mBlue = pBlue;
	}

	public void setColor(final float pRed, final float pGreen, final float pBlue, final float pAlpha) {
		this.setColor(pRed, pGreen, pBlue);
		this.mAlpha = pAlpha;
	}

	public void setCullingEnabled(final boolean pCullingEnabled) {
		this.mCullingEnabled = pCullingEnabled;
	}

	public boolean isCulled(final Camera pCamera) {
		return false;
	}

	public void setIgnoreUpdate(final boolean pIgnoreUpdate) {
		this.mIgnoreUpdate = pIgnoreUpdate;
	}

	/* Update. */

	@Override
	public void registerUpdateHandler(final IUpdateHandler pUpdateHandler) {
		this.mUpdateHandlers.add(pUpdateHandler);
	}

	@Override
	public boolean unregisterUpdateHandler(final IUpdateHandler pUpdateHandler) {
		return this.mUpdateHandlers.remove(pUpdateHandler);
	}

	public void clearUpdateHandlers() {
		this.mUpdateHandlers.clear();
	}

	@Override
	public void registerEntityModifier(final IEntityModifier pEntityModifier) {
		if(pEntityModifier != null && !this.mEntityModifiers.contains(pEntityModifier)) {
			this.mEntityModifiers.add(pEntityModifier);
		}
	}

	public boolean unregisterEntityModifier(final IEntityModifier pEntityModifier) {
		return pEntityModifier != null && this.mEntityModifiers.remove(pEntityModifier);
	}

	@Override
	public void clearEntityModifiers() {
		this.mEntityModifiers.clear();
	}

	/**
	 * Does nothing in this stub, unlike AndEngine, where reset restores visibility, culling,
	 * rotation, scale and colour to their defaults and also resets the entity modifiers and every
	 * child.
	 */
	public void reset() {
	}

	@Override
	public void onUpdate(final float pSecondsElapsed) {
		if(!this.mIgnoreUpdate) {
			this.onManagedUpdate(pSecondsElapsed);
		}
	}

	protected void onManagedUpdate(final float pSecondsElapsed) {
		this.mUpdateHandlers.onUpdate(pSecondsElapsed);

		if(!this.mEntityModifiers.isEmpty()) {
			final IEntityModifier[] modifiers = this.mEntityModifiers.toArray(new IEntityModifier[this.mEntityModifiers.size()]);
			for(int i = 0; i < modifiers.length; i++) {
				final IEntityModifier modifier = modifiers[i];
				if(this.mEntityModifiers.contains(modifier)) {
					modifier.onUpdate(pSecondsElapsed, this);
					/* A listener may have reset it to run again; only a finished one goes. */
					if(modifier.isFinished()) {
						this.mEntityModifiers.remove(modifier);
					}
				}
			}
		}

		if(this.mChildrenSortPending) {
			this.sortChildren(true);
		}
		if(!this.mChildren.isEmpty()) {
			final IEntity[] children = this.mChildren.toArray(new IEntity[this.mChildren.size()]);
			for(int i = 0; i < children.length; i++) {
				if(children[i].getParent() == this) {
					children[i].onUpdate(pSecondsElapsed);
				}
			}
		}
	}

	/* Draw. */

	@Override
	public void onDraw(final GLState pGLState, final Camera pCamera) {
		if(this.mVisible && !(this.mCullingEnabled && this.isCulled(pCamera))) {
			this.onManagedDraw(pGLState, pCamera);
		}
	}

	protected void onManagedDraw(final GLState pGLState, final Camera pCamera) {
		pGLState.pushModelViewGLMatrix();
		this.onApplyTransformations(pGLState);
		this.preDraw(pGLState, pCamera);
		this.draw(pGLState, pCamera);
		this.postDraw(pGLState, pCamera);
		FrameRecorder.record(this);

		if(this.mChildrenSortPending) {
			this.sortChildren(true);
		}
		// Here every child is drawn after this entity's own draw, unlike AndEngine, which draws
		// children with a negative z-index before the entity draws itself and the rest after it.
		if(!this.mChildren.isEmpty()) {
			final IEntity[] children = this.mChildren.toArray(new IEntity[this.mChildren.size()]);
			for(int i = 0; i < children.length; i++) {
				children[i].onDraw(pGLState, pCamera);
			}
		}
		pGLState.popModelViewGLMatrix();
	}

	private void onApplyTransformations(final GLState pGLState) {
		pGLState.translateModelViewGLMatrixf(this.mX, this.mY, 0);
		if(this.mRotation != 0) {
			pGLState.translateModelViewGLMatrixf(this.mRotationCenterX, this.mRotationCenterY, 0);
			pGLState.rotateModelViewGLMatrixf(this.mRotation, 0, 0, 1);
			pGLState.translateModelViewGLMatrixf(-this.mRotationCenterX, -this.mRotationCenterY, 0);
		}
		if(this.mScaleX != 1 || this.mScaleY != 1) {
			pGLState.translateModelViewGLMatrixf(this.mScaleCenterX, this.mScaleCenterY, 0);
			pGLState.scaleModelViewGLMatrixf(this.mScaleX, this.mScaleY, 1);
			pGLState.translateModelViewGLMatrixf(-this.mScaleCenterX, -this.mScaleCenterY, 0);
		}
	}

	protected void preDraw(final GLState pGLState, final Camera pCamera) {
	}

	protected void draw(final GLState pGLState, final Camera pCamera) {
	}

	protected void postDraw(final GLState pGLState, final Camera pCamera) {
	}
}
