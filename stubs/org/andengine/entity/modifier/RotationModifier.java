// Stand-in for AndEngine GLES2's RotationModifier: turns an entity from one angle (degrees) to another.
package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;

public class RotationModifier extends BaseEntityModifier {
	private final float mFrom;
	private final float mTo;

	public RotationModifier(final float pDuration, final float pFromRotation, final float pToRotation) {
		super(pDuration, null, null);
		this.mFrom = pFromRotation;
		this.mTo = pToRotation;
	}

	@Override
	protected void onStart(final IEntity pItem) {
		pItem.setRotation(this.mFrom);
	}

	@Override
	protected void onValue(final IEntity pItem, final float pPercentage) {
		pItem.setRotation(this.mFrom + (this.mTo - this.mFrom) * pPercentage);
	}
}
