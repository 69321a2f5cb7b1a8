// Stand-in for AndEngine GLES2's MenuScene: a scene of menu items. A finger down on an item selects
// it, moving off or lifting unselects it, and lifting on it clicks it.
package org.andengine.entity.scene.menu;

import java.util.ArrayList;

import org.andengine.engine.camera.Camera;
import org.andengine.entity.Entity;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.scene.menu.item.IMenuItem;
import org.andengine.entity.shape.RectangularShape;
import org.andengine.input.touch.TouchEvent;

public class MenuScene extends Scene {
	public static interface IOnMenuItemClickListener {
		public boolean onMenuItemClicked(final MenuScene pMenuScene, final IMenuItem pMenuItem, final float pMenuItemLocalX, final float pMenuItemLocalY);
	}

	private final ArrayList<IMenuItem> mMenuItems = new ArrayList<IMenuItem>();
	private IOnMenuItemClickListener mOnMenuItemClickListener;
	private IMenuItem mSelectedMenuItem;
	private final float[] mLocal = new float[2];

	/**
	 * The camera is ignored here, while AndEngine's MenuScene keeps it and returns it from
	 * getCamera().
	 */
	public MenuScene(final Camera pCamera) {
	}

	public void addMenuItem(final IMenuItem pMenuItem) {
		this.mMenuItems.add(pMenuItem);
		this.attachChild(pMenuItem);
	}

	public void setOnMenuItemClickListener(final IOnMenuItemClickListener pOnMenuItemClickListener) {
		this.mOnMenuItemClickListener = pOnMenuItemClickListener;
	}

	/** The topmost item under the point, its local coordinates left in mLocal. */
	private IMenuItem getMenuItemAt(final float pX, final float pY) {
		for(int i = this.mMenuItems.size() - 1; i >= 0; i--) {
			final IMenuItem item = this.mMenuItems.get(i);
			if(item instanceof RectangularShape) {
				final RectangularShape shape = (RectangularShape) item;
				this.mLocal[0] = pX;
				this.mLocal[1] = pY;
				((Entity) shape).convertSceneToLocalCoordinates(this.mLocal, this.mLocal);
				if(this.mLocal[0] >= 0 && this.mLocal[0] <= shape.getWidth() && this.mLocal[1] >= 0 && this.mLocal[1] <= shape.getHeight()) {
					return item;
				}
			}
		}
		return null;
	}

	private void unselect() {
		final IMenuItem selected = this.mSelectedMenuItem;
		if(selected != null) {
			this.mSelectedMenuItem = null;
			selected.onUnselected();
		}
	}

	@Override
	public boolean onSceneTouchEvent(final TouchEvent pSceneTouchEvent) {
		final IMenuItem item = this.getMenuItemAt(pSceneTouchEvent.getX(), pSceneTouchEvent.getY());
		switch(pSceneTouchEvent.getAction()) {
			case TouchEvent.ACTION_DOWN:
			case TouchEvent.ACTION_MOVE:
				if(item != this.mSelectedMenuItem) {
					this.unselect();
					if(item != null) {
						this.mSelectedMenuItem = item;
						item.onSelected();
					}
				}
				break;
			case TouchEvent.ACTION_UP:
				final boolean click = item != null && item == this.mSelectedMenuItem;
				this.unselect();
				if(click && this.mOnMenuItemClickListener != null) {
					return this.mOnMenuItemClickListener.onMenuItemClicked(this, item, this.mLocal[0], this.mLocal[1]);
				}
				break;
			default:
				this.unselect();
				break;
		}
		if(item != null) {
			return true;
		}
		return super.onSceneTouchEvent(pSceneTouchEvent);
	}
}
