// Stand-in for AndEngine GLES2's IEntityModifier: a modifier run on an entity.
package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;
import org.andengine.util.modifier.IModifier;

public interface IEntityModifier extends IModifier<IEntity> {
	public static interface IEntityModifierListener {
		public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem);
		public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem);
	}
}
