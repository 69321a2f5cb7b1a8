// Stand-in for AndEngine GLES2's IMenuItem: an entity of a MenuScene with an id, told when a finger
// is on it.
package org.andengine.entity.scene.menu.item;

import org.andengine.entity.IEntity;

public interface IMenuItem extends IEntity {
	public int getID();
	public void onSelected();
	public void onUnselected();
}
