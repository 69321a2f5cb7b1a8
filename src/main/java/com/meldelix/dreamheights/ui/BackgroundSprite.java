/*
 * A sprite whose drawn Y is kept apart from the Y it is asked for: each requested Y is cached and
 * returned by getY, while the drawn Y moves only during a bounce. Once a request climbs past the
 * starting Y, every further change moves the sprite 2.5 times as far the opposite way, until
 * requests fall back to the start and the sprite snaps there. setPosition never moves X, and the
 * reported height is zero, so the inner vertex buffer sizes the quad from the texture region.
 */
package com.meldelix.dreamheights.ui;

import com.meldelix.dreamheights.DreamheightsActivity;

import org.andengine.entity.IEntity;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.shader.PositionColorTextureCoordinatesShaderProgram;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.vbo.VertexBufferObject;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.opengl.vbo.attribute.VertexBufferObjectAttributes;

// The background with own shape
public class BackgroundSprite extends Sprite {

	//===========================================================
	// Fields
	//===========================================================
	private float mCacheY;	  
	private boolean mBouncingY;
	private float mInitialY;
	
	//===========================================================
	// Constructors
	//===========================================================

	public BackgroundSprite(final float pX, final float pY, final TextureRegion pTextureRegion) {
		// Capacity 20 is four vertices of five floats each, matching the offsets 0, 5, 10 and 15
		// written in onUpdateVertices.
		super(pX, pY, pTextureRegion, new HighPerformanceBackgroundSpriteVertexBufferObject(DreamheightsActivity.getInstance().getVertexBufferObjectManager(), 20, VertexBufferObject.DrawType.STATIC, true, Sprite.VERTEXBUFFEROBJECTATTRIBUTES_DEFAULT), PositionColorTextureCoordinatesShaderProgram.getInstance());
		mCacheY = pY;
		mInitialY = pY;
		mBouncingY = false;
	}

	//===========================================================
	// Getter & Setter
	//===========================================================
	
	@Override
	public float getHeight() {
		// Any caller measuring this sprite gets zero height.
		return 0;
	}
	
	/**
	 * Returns the last requested Y, not the drawn one.
	 */
	@Override
	public float getY() {
		return mCacheY;
	}
	
	//===========================================================
	// Methods for/from SuperClass/Interfaces
	//===========================================================

	@Override
	public void setPosition(final IEntity pOtherEntity) {
		// Only records the other entity's Y; the drawn position stays put and no bounce starts.
		mCacheY = pOtherEntity.getY();
	}

	/**
	 * Example with start 100: requests 110, 105 and 99 give diffs +10, -5 and -6; the drawn Y goes
	 * to 75, then 87.5, then snaps to 100 because 99 is below the start.
	 */
	@Override
	public void setPosition(final float pX, final float pY) {
		float diffY = pY - mCacheY;
		// A bounce starts only on an upward request past the start; requests at or below it never
		// move the sprite.
		if(diffY > 0f && pY > mInitialY){
			if(!mBouncingY)
				mBouncingY = true;
		}
		
		if(diffY > 0f && mBouncingY){
			mY -= 2.5f*diffY;
		}
		
		if(diffY < 0f && mBouncingY){
			mY -= 2.5f*diffY;
			// Within 1 of the start, or below it, ends the bounce and restores the exact start,
			// clearing drift left by the 2.5 factor.
			if(Math.abs(pY-mInitialY) < 1f || pY < mInitialY){
				mBouncingY = false;
				mY = mInitialY;
			}
		}
			
		
		mCacheY = pY;
		
	}
	
	//===========================================================
	// Methods
	//===========================================================
	/* Keep the Sprite always visible, whatever is requested. */
	@Override
	public void setVisible(boolean pVisible) {
		mVisible = true;
	}
	
	//===========================================================
	// Inner and Anonymous Classes
	//===========================================================
	
	public static class HighPerformanceBackgroundSpriteVertexBufferObject extends HighPerformanceSpriteVertexBufferObject
	{
		public HighPerformanceBackgroundSpriteVertexBufferObject(VertexBufferObjectManager pVertexBufferObjectManager, int pCapacity, VertexBufferObject.DrawType pDrawType, boolean pManaged, VertexBufferObjectAttributes pVertexBufferObjectAttributes) {
			super(pVertexBufferObjectManager, pCapacity, pDrawType, pManaged, pVertexBufferObjectAttributes);
		}
		
		/**
		 * @param pSprite The {@link Sprite} that is to be rendered when this is flushed/drawn.
		 */
		@Override
		public void onUpdateVertices(final Sprite pSprite) {
			final float[] bufferData = this.mBufferData;

			final float spriteWidth = pSprite.getWidth();
			// Texture region height, because the overridden getHeight returns 0 and would flatten
			// the quad.
			final float spriteHeight = pSprite.getTextureRegion().getHeight();

			// Only the X and Y of each corner are written, at a five-float stride; the remaining
			// floats of each vertex are left as they are.
			bufferData[0] = 0;
			bufferData[1] = 0;
			
			bufferData[5] = 0;
			bufferData[6] = spriteHeight;

			bufferData[10] = spriteWidth;
			bufferData[11] = 0;

			bufferData[15] = spriteWidth;
			bufferData[16] = spriteHeight;

			this.setDirtyOnHardware();
		}
	}
}
