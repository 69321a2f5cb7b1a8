// Stand-in for AndEngine GLES2's DelayModifier: waits its duration, changing nothing.
package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;

public class DelayModifier extends BaseEntityModifier {
	public DelayModifier(final float pDuration) {
		super(pDuration, null, null);
	}

	public DelayModifier(final float pDuration, final IEntityModifierListener pListener) {
		super(pDuration, pListener, null);
	}

	@Override
	protected void onStart(final IEntity pItem) {
	}

	@Override
	protected void onValue(final IEntity pItem, final float pPercentage) {
	}
}
