// Stand-in for AndEngine GLES2's SequenceEntityModifier: runs its modifiers one after another.
package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;
import org.andengine.util.modifier.IModifier;

public class SequenceEntityModifier implements IEntityModifier {
	public static interface ISubSequenceShapeModifierListener {
		public void onSubSequenceStarted(final IModifier<IEntity> pModifier, final IEntity pItem, final int pIndex);
		public void onSubSequenceFinished(final IModifier<IEntity> pModifier, final IEntity pItem, final int pIndex);
	}

	private final IEntityModifier[] mModifiers;
	private final IEntityModifierListener mListener;
	private ISubSequenceShapeModifierListener mSubSequenceListener;
	private int mIndex;
	private boolean mStarted;
	private boolean mSubStarted;
	private boolean mFinished;

	public SequenceEntityModifier(final IEntityModifier... pModifiers) {
		this(null, pModifiers);
	}

	public SequenceEntityModifier(final IEntityModifierListener pListener, final IEntityModifier... pModifiers) {
		this.mListener = pListener;
		// An empty list is accepted here and finishes the sequence on its first update, whereas
		// AndEngine's SequenceModifier throws IllegalArgumentException when given no modifiers.
		this.mModifiers = pModifiers;
	}

	public void setSubSequenceModifierListener(final ISubSequenceShapeModifierListener pListener) {
		this.mSubSequenceListener = pListener;
	}

	@Override
	public float getDuration() {
		float duration = 0;
		for(int i = 0; i < this.mModifiers.length; i++) {
			duration += this.mModifiers[i].getDuration();
		}
		return duration;
	}

	@Override
	public boolean isFinished() {
		return this.mFinished;
	}

	@Override
	public void reset() {
		this.mIndex = 0;
		this.mStarted = false;
		this.mSubStarted = false;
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
		while(!this.mFinished) {
			if(this.mIndex >= this.mModifiers.length) {
				this.finish(pItem);
				break;
			}
			final IEntityModifier current = this.mModifiers[this.mIndex];
			if(!this.mSubStarted) {
				this.mSubStarted = true;
				if(this.mSubSequenceListener != null) {
					this.mSubSequenceListener.onSubSequenceStarted(current, pItem, this.mIndex);
				}
			}
			used += current.onUpdate(pSecondsElapsed - used, pItem);
			if(!current.isFinished()) {
				break;
			}
			if(this.mSubSequenceListener != null) {
				this.mSubSequenceListener.onSubSequenceFinished(current, pItem, this.mIndex);
			}
			this.mIndex++;
			this.mSubStarted = false;
		}
		return used;
	}

	private void finish(final IEntity pItem) {
		this.mFinished = true;
		if(this.mListener != null) {
			this.mListener.onModifierFinished(this, pItem);
		}
	}
}
