// Stand-in for AndEngine GLES2's AlphaModifier: fades an entity's alpha from one value to another.
package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;

public class AlphaModifier extends BaseEntityModifier {
	private float mFrom;
	private float mTo;

	public AlphaModifier(final float pDuration, final float pFromAlpha, final float pToAlpha) {
		this(pDuration, pFromAlpha, pToAlpha, null);
	}

	public AlphaModifier(final float pDuration, final float pFromAlpha, final float pToAlpha, final IEntityModifierListener pListener) {
		super(pDuration, pListener, null);
		this.mFrom = pFromAlpha;
		this.mTo = pToAlpha;
	}

	public void reset(final float pDuration, final float pFromAlpha, final float pToAlpha) {
		this.mDuration = pDuration;
		this.mFrom = pFromAlpha;
		this.mTo = pToAlpha;
		this.reset();
	}

	@Override
	protected void onStart(final IEntity pItem) {
		pItem.setAlpha(this.mFrom);
	}

	@Override
	protected void onValue(final IEntity pItem, final float pPercentage) {
		pItem.setAlpha(this.mFrom + (this.mTo - this.mFrom) * pPercentage);
	}
}
