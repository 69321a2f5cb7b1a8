// Stand-in for AndEngine GLES2's ParallelEntityModifier: runs its modifiers together; done when the
// longest is done.
package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;

public class ParallelEntityModifier implements IEntityModifier {
	private final IEntityModifier[] mModifiers;
	private final IEntityModifierListener mListener;
	private boolean mStarted;
	private boolean mFinished;

	public ParallelEntityModifier(final IEntityModifier... pModifiers) {
		this(null, pModifiers);
	}

	/**
	 * An empty array is accepted here and finishes on the first update, unlike AndEngine, which
	 * throws IllegalArgumentException when no modifiers are given.
	 */
	public ParallelEntityModifier(final IEntityModifierListener pListener, final IEntityModifier... pModifiers) {
		this.mListener = pListener;
		this.mModifiers = pModifiers;
	}

	@Override
	public float getDuration() {
		float duration = 0;
		for(int i = 0; i < this.mModifiers.length; i++) {
			duration = Math.max(duration, this.mModifiers[i].getDuration());
		}
		return duration;
	}

	@Override
	public boolean isFinished() {
		return this.mFinished;
	}

	@Override
	public void reset() {
		this.mStarted = false;
		this.mFinished = false;
		for(int i = 0; i < this.mModifiers.length; i++) {
			this.mModifiers[i].reset();
		}
	}

	@Override
	public float onUpdate(final float pSecondsElapsed, final IEntity pItem) {
		if(this.mFinished) {
			return 0;
		}
		if(!this.mStarted) {
			this.mStarted = true;
			if(this.mListener != null) {
				this.mListener.onModifierStarted(this, pItem);
			}
		}
		float used = 0;
		boolean allFinished = true;
		for(int i = 0; i < this.mModifiers.length; i++) {
			used = Math.max(used, this.mModifiers[i].onUpdate(pSecondsElapsed, pItem));
			allFinished &= this.mModifiers[i].isFinished();
		}
		if(allFinished && !this.mFinished) {
			this.mFinished = true;
			if(this.mListener != null) {
				this.mListener.onModifierFinished(this, pItem);
			}
		}
		return used;
	}
}
