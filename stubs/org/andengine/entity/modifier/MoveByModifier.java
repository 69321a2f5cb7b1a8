// Stand-in for AndEngine GLES2's MoveByModifier: moves an entity by a distance from where it is.
package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;

public class MoveByModifier extends BaseEntityModifier {
	private final float mDeltaX;
	private final float mDeltaY;
	private float mStartX;
	private float mStartY;

	/**
	 * Recomputes from the start point; AndEngine instead adds each frame's step to the current
	 * position.
	 */
	public MoveByModifier(final float pDuration, final float pDeltaX, final float pDeltaY) {
		super(pDuration, null, null);
		this.mDeltaX = pDeltaX;
		this.mDeltaY = pDeltaY;
	}

	@Override
	protected void onStart(final IEntity pItem) {
		this.mStartX = pItem.getX();
		this.mStartY = pItem.getY();
	}

	@Override
	protected void onValue(final IEntity pItem, final float pPercentage) {
		pItem.setPosition(this.mStartX + this.mDeltaX * pPercentage, this.mStartY + this.mDeltaY * pPercentage);
	}
}
