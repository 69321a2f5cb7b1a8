// Stand-in for AndEngine GLES2's MoveYModifier: moves an entity along Y only.
package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;
import org.andengine.util.modifier.ease.IEaseFunction;

public class MoveYModifier extends BaseEntityModifier {
	private float mFrom;
	private float mTo;

	public MoveYModifier(final float pDuration, final float pFromY, final float pToY) {
		this(pDuration, pFromY, pToY, null, null);
	}

	public MoveYModifier(final float pDuration, final float pFromY, final float pToY, final IEntityModifierListener pListener) {
		this(pDuration, pFromY, pToY, pListener, null);
	}

	public MoveYModifier(final float pDuration, final float pFromY, final float pToY, final IEaseFunction pEaseFunction) {
		this(pDuration, pFromY, pToY, null, pEaseFunction);
	}

	public MoveYModifier(final float pDuration, final float pFromY, final float pToY, final IEntityModifierListener pListener, final IEaseFunction pEaseFunction) {
		super(pDuration, pListener, pEaseFunction);
		this.mFrom = pFromY;
		this.mTo = pToY;
	}

	public void reset(final float pDuration, final float pFromY, final float pToY) {
		this.mDuration = pDuration;
		this.mFrom = pFromY;
		this.mTo = pToY;
		this.reset();
	}

	@Override
	protected void onStart(final IEntity pItem) {
		pItem.setPosition(pItem.getX(), this.mFrom);
	}

	@Override
	protected void onValue(final IEntity pItem, final float pPercentage) {
		pItem.setPosition(pItem.getX(), this.mFrom + (this.mTo - this.mFrom) * pPercentage);
	}
}
