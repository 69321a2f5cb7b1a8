// Stand-in for AndEngine GLES2's MoveXModifier: moves an entity along X only.
package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;
import org.andengine.util.modifier.ease.IEaseFunction;

public class MoveXModifier extends BaseEntityModifier {
	private float mFrom;
	private float mTo;

	public MoveXModifier(final float pDuration, final float pFromX, final float pToX) {
		this(pDuration, pFromX, pToX, null, null);
	}

	public MoveXModifier(final float pDuration, final float pFromX, final float pToX, final IEntityModifierListener pListener) {
		this(pDuration, pFromX, pToX, pListener, null);
	}

	public MoveXModifier(final float pDuration, final float pFromX, final float pToX, final IEaseFunction pEaseFunction) {
		this(pDuration, pFromX, pToX, null, pEaseFunction);
	}

	public MoveXModifier(final float pDuration, final float pFromX, final float pToX, final IEntityModifierListener pListener, final IEaseFunction pEaseFunction) {
		super(pDuration, pListener, pEaseFunction);
		this.mFrom = pFromX;
		this.mTo = pToX;
	}

	public void reset(final float pDuration, final float pFromX, final float pToX) {
		this.mDuration = pDuration;
		this.mFrom = pFromX;
		this.mTo = pToX;
		this.reset();
	}

	@Override
	protected void onStart(final IEntity pItem) {
		pItem.setPosition(this.mFrom, pItem.getY());
	}

	@Override
	protected void onValue(final IEntity pItem, final float pPercentage) {
		pItem.setPosition(this.mFrom + (this.mTo - this.mFrom) * pPercentage, pItem.getY());
	}
}
