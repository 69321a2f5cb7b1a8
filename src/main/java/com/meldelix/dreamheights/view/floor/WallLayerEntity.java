/*
 * Draws a floor's wall layer by rendering its children into a snapshot taken from SnapshotCache,
 * then drawing only a sprite of that snapshot. createCacheLayer claims the snapshot for mFloor.
 * The next onManagedDraw draws the children, renders them again into the snapshot, hides them and
 * attaches the snapshot sprite. freeCacheLayer undoes this: it detaches the sprite, shows the
 * children and returns the slot to the cache. When the snapshot reports that it needs a hardware
 * refresh, it is refreshed and retaken in that same frame.
 */
package com.meldelix.dreamheights.view.floor;

import android.graphics.Point;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.view.ContentScale;
import com.meldelix.dreamheights.view.Snapshot;

import org.andengine.engine.camera.Camera;
import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;
import org.andengine.entity.shape.Shape;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.util.GLState;

public class WallLayerEntity extends Entity {
	private Snapshot mSharedSnapshot;
	private Sprite mSharedSnapshotSprite;
	/**
	 * False makes the next draw rebuild the snapshot; it is set true only after a snapshot has
	 * been rendered.
	 */
	boolean mSnapshotTaken = false;
	Point mFloorPosition;
	int mResumeTime;
	int mFloor;
	public WallLayerEntity(Point fp,  int floor){
		super();
		mFloorPosition = fp;
		mResumeTime = DreamheightsActivity.sResumeTimes;
		mFloor = floor;
	}
	
	public void unload()
	{

	}
	
	/**
	 * Also works when no snapshot was claimed, because the sprite detach is skipped and
	 * removeSnapshot ignores floors that hold no slot.
	 */
	public void freeCacheLayer()
	{
		if(mSharedSnapshotSprite != null)
		{
			mSharedSnapshotSprite.detachSelf();
		}
		for(int i = 0; i < getChildCount(); i ++) {
			IEntity childEntity = getChild(i);
			childEntity.setVisible(true);
			if(childEntity instanceof Shape)
			{
				Shape childShape = (Shape)childEntity;
				childShape.setCullingEnabled(true);
			}
		}
		
		SnapshotCache.getInstance().removeSnapshot(mFloor); 
		mSharedSnapshot = null;
		mSharedSnapshotSprite = null;
		mSnapshotTaken = false;
	}
	
	/**
	 * Keeps an already claimed snapshot. The cache returns null when all slots are taken, and then
	 * every frame draws the children directly with culling off.
	 */
	public void createCacheLayer()
	{
		if(mSharedSnapshot == null)
		{
			mSharedSnapshot = SnapshotCache.getInstance().getAvailableSnapshot(mFloor);
		}
	}
	
	@Override
	protected void onManagedDraw(GLState pGLState, Camera pCamera) {
		// refresh cached layers if needed
		if(mSharedSnapshot != null && mSharedSnapshot.needRefreshHardware()) {
			if(mSharedSnapshot != null) {
				mSharedSnapshot.refreshHardware(pGLState);
			}

			mSharedSnapshot.updateResumeTimes();
			mSnapshotTaken = false;
		}
		
		if(!mSnapshotTaken) {
			if(mSharedSnapshotSprite != null) {
				mSharedSnapshotSprite.detachSelf();
				mSharedSnapshotSprite = null;
			}
			
			for(int i = 0; i < getChildCount(); i ++) {
				IEntity childEntity = getChild(i);
				childEntity.setVisible(true);
				if(childEntity instanceof Shape) {
					((Shape)childEntity).setCullingEnabled(false);
				}
			}			
			// The children are drawn to the screen first, so this frame shows them even while the
			// snapshot is taken.
			super.onManagedDraw(pGLState, pCamera);
			
			if(mSharedSnapshot != null) {
				mSharedSnapshot.beginSnapshot(pGLState, false, true);
				
				float previousScaleX = getScaleX();
				float previousScaleY = getScaleY();
				
				float previousX = getX();
				float previousY = getY();
				
				// Moves the layer up by the ContentScale offset for the floor position; the sprite
				// is later placed at the opposite offset so the image lands where the floor was
				// drawn.
				int newY = -(int) ContentScale.instance().yh(mFloorPosition.y, SnapshotCache.FLOOR_HEIGHT);		
				setPosition(0.0f, newY);
				// Unit scale makes the snapshot independent of the layer's current scale; the old
				// scale is restored right after.
				setScale(1.0f, 1.0f);
				
				super.onManagedDraw(pGLState, pCamera);
				
				mSharedSnapshot.endSnapShot();
				mSnapshotTaken = true;
				
				// put the floor back to where it was
				setPosition(previousX, previousY);
				setScale(previousScaleX, previousScaleY);
				
				if(mSharedSnapshotSprite == null) {
					mSharedSnapshotSprite = mSharedSnapshot.getSprite();
				}
				// position the sprite opposite to the offset used while taking the snapshot
				mSharedSnapshotSprite.setPosition(0.0f, -newY);
				
				// this will make the rest of the children in this layer invisible
				for(int i = 0; i < getChildCount(); i ++) {
					IEntity childEntity = getChild(i);	
					childEntity.setVisible(false);
					
					if(childEntity instanceof Shape) {
						((Shape)childEntity).setCullingEnabled(true);
					}
				}
				
				// Attached after the hiding loop, so the sprite stays visible, and later frames
				// draw only it.
				attachChild(mSharedSnapshotSprite);
			}	
		} else {
			super.onManagedDraw(pGLState, pCamera);
		}
	}
}
