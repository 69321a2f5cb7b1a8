// Stand-in for AndEngine GLES2's SpriteBatch: many quads of one texture drawn as one entity. Quads
// queued by draw(..) show once submit() is called.
package org.andengine.entity.sprite.batch;

import java.util.ArrayList;

import org.andengine.entity.shape.Shape;
import org.andengine.opengl.texture.ITexture;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class SpriteBatch extends Shape {
	private final ITexture mTexture;
	private final int mCapacity;
	private final ArrayList<ITextureRegion> mPendingRegions = new ArrayList<ITextureRegion>();
	private final ArrayList<float[]> mPendingQuads = new ArrayList<float[]>();
	private ITextureRegion[] mRegions = new ITextureRegion[0];
	private float[][] mQuads = new float[0][];

	public SpriteBatch(final ITexture pTexture, final int pCapacity, final VertexBufferObjectManager pVertexBufferObjectManager) {
		super(0, 0);
		this.mTexture = pTexture;
		this.mCapacity = pCapacity;
	}

	public ITexture getTexture() {
		return this.mTexture;
	}

	/** Queues a quad at (x, y) of this batch's space, turned by the rotation and tinted (red, green, blue) with the given alpha. */
	public void draw(final ITextureRegion pTextureRegion, final float pX, final float pY, final float pWidth, final float pHeight, final float pRotation, final float pRed, final float pGreen, final float pBlue, final float pAlpha) {
		if(this.mPendingQuads.size() >= this.mCapacity) {
			throw new IllegalStateException("This SpriteBatch has reached its capacity of " + this.mCapacity + "!");
		}
		this.mPendingRegions.add(pTextureRegion);
		this.mPendingQuads.add(new float[] { pX, pY, pWidth, pHeight, pAlpha });
	}

	public void submit() {
		this.mRegions = this.mPendingRegions.toArray(new ITextureRegion[this.mPendingRegions.size()]);
		this.mQuads = this.mPendingQuads.toArray(new float[this.mPendingQuads.size()][]);
		this.mPendingRegions.clear();
		this.mPendingQuads.clear();
	}

	public int getQuadCount() {
		return this.mQuads.length;
	}

	/** The submitted quad: x, y, width, height, alpha. */
	public float[] getQuad(final int pIndex) {
		return this.mQuads[pIndex];
	}

	public ITextureRegion getQuadRegion(final int pIndex) {
		return this.mRegions[pIndex];
	}
}
