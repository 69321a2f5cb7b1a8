// Stand-in for AndEngine GLES2's AnimatedSprite: a sprite that steps through the frames of a tiled
// region on the update loop, once, a number of times, or forever.
package org.andengine.entity.sprite;

import org.andengine.opengl.shader.ShaderProgram;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObject;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class AnimatedSprite extends Sprite {
	private static final int LOOP_CONTINUOUS = -1;

	public static interface IAnimationListener {
		public void onAnimationStarted(final AnimatedSprite pAnimatedSprite, final int pInitialLoopCount);
		public void onAnimationFrameChanged(final AnimatedSprite pAnimatedSprite, final int pOldFrameIndex, final int pNewFrameIndex);
		public void onAnimationLoopFinished(final AnimatedSprite pAnimatedSprite, final int pRemainingLoopCount, final int pInitialLoopCount);
		public void onAnimationFinished(final AnimatedSprite pAnimatedSprite);
	}

	private final TiledTextureRegion mTiledTextureRegion;
	private int mCurrentTileIndex;
	private boolean mAnimationRunning;
	private boolean mAnimationStartedPending;
	private float mFrameDurationMs;
	private float mAnimationProgressMs;
	private int mInitialLoopCount;
	private int mRemainingLoopCount;
	private IAnimationListener mAnimationListener;

	public AnimatedSprite(final float pX, final float pY, final TiledTextureRegion pTiledTextureRegion, final VertexBufferObjectManager pVertexBufferObjectManager) {
		this(pX, pY, pTiledTextureRegion, pVertexBufferObjectManager, null);
	}

	public AnimatedSprite(final float pX, final float pY, final TiledTextureRegion pTiledTextureRegion, final VertexBufferObjectManager pVertexBufferObjectManager, final ShaderProgram pShaderProgram) {
		super(pX, pY, pTiledTextureRegion, pVertexBufferObjectManager, VertexBufferObject.DrawType.DYNAMIC, pShaderProgram);
		this.mTiledTextureRegion = pTiledTextureRegion;
		/* Sized by the first frame. */
		if(pTiledTextureRegion.getTileCount() > 0) {
			this.mWidth = pTiledTextureRegion.getWidth(0);
			this.mHeight = pTiledTextureRegion.getHeight(0);
		}
	}

	@Override
	public TiledTextureRegion getTextureRegion() {
		return this.mTiledTextureRegion;
	}

	public int getCurrentTileIndex() {
		return this.mCurrentTileIndex;
	}

	public boolean isAnimationRunning() {
		return this.mAnimationRunning;
	}

	public void animate(final long pFrameDurationEach) {
		this.animate(pFrameDurationEach, true);
	}

	public void animate(final long pFrameDurationEach, final boolean pLoop) {
		this.animate(pFrameDurationEach, pLoop ? LOOP_CONTINUOUS : 0, null);
	}

	public void animate(final long pFrameDurationEach, final boolean pLoop, final IAnimationListener pAnimationListener) {
		this.animate(pFrameDurationEach, pLoop ? LOOP_CONTINUOUS : 0, pAnimationListener);
	}

	/** A loop count of 0 plays the frames once. */
	public void animate(final long pFrameDurationEach, final int pLoopCount, final IAnimationListener pAnimationListener) {
		this.mFrameDurationMs = Math.max(1, pFrameDurationEach);
		this.mInitialLoopCount = pLoopCount;
		this.mRemainingLoopCount = pLoopCount;
		this.mAnimationListener = pAnimationListener;
		this.mAnimationProgressMs = 0;
		this.mCurrentTileIndex = 0;
		this.mAnimationStartedPending = true;
		this.mAnimationRunning = this.mTiledTextureRegion.getTileCount() > 0;
	}

	public void stopAnimation() {
		this.mAnimationRunning = false;
	}

	@Override
	protected void onManagedUpdate(final float pSecondsElapsed) {
		if(this.mAnimationRunning) {
			this.onAnimationUpdate(pSecondsElapsed);
		}
		super.onManagedUpdate(pSecondsElapsed);
	}

	private void onAnimationUpdate(final float pSecondsElapsed) {
		final IAnimationListener listener = this.mAnimationListener;
		if(this.mAnimationStartedPending) {
			this.mAnimationStartedPending = false;
			if(listener != null) {
				listener.onAnimationStarted(this, this.mInitialLoopCount);
			}
		}
		final int frameCount = this.mTiledTextureRegion.getTileCount();
		final float loopDurationMs = this.mFrameDurationMs * frameCount;
		this.mAnimationProgressMs += pSecondsElapsed * 1000;
		while(this.mAnimationProgressMs >= loopDurationMs) {
			if(this.mRemainingLoopCount == 0) {
				this.mAnimationRunning = false;
				this.setFrame(frameCount - 1, listener);
				if(listener != null) {
					listener.onAnimationFinished(this);
				}
				return;
			}
			if(this.mRemainingLoopCount != LOOP_CONTINUOUS) {
				this.mRemainingLoopCount--;
			}
			this.mAnimationProgressMs -= loopDurationMs;
			if(listener != null) {
				listener.onAnimationLoopFinished(this, this.mRemainingLoopCount, this.mInitialLoopCount);
			}
			if(!this.mAnimationRunning) {
				return;
			}
		}
		this.setFrame((int) (this.mAnimationProgressMs / this.mFrameDurationMs), listener);
	}

	private void setFrame(final int pFrameIndex, final IAnimationListener pListener) {
		final int oldFrameIndex = this.mCurrentTileIndex;
		if(pFrameIndex != oldFrameIndex) {
			// Only the index is recorded here, whereas in AndEngine changing the current tile also
			// changes which tile of the region the sprite shows.
			this.mCurrentTileIndex = pFrameIndex;
			if(pListener != null) {
				pListener.onAnimationFrameChanged(this, oldFrameIndex, pFrameIndex);
			}
		}
	}
}
