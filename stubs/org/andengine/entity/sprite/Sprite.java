// Stand-in for AndEngine GLES2's Sprite: a rectangle showing a texture region, sized by the region.
package org.andengine.entity.sprite;

import org.andengine.entity.shape.RectangularShape;
import org.andengine.opengl.shader.ShaderProgram;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.util.GLState;
import org.andengine.engine.camera.Camera;
import org.andengine.opengl.vbo.HighPerformanceVertexBufferObject;
import org.andengine.opengl.vbo.VertexBufferObject;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.opengl.vbo.attribute.VertexBufferObjectAttributes;
import org.andengine.opengl.vbo.attribute.VertexBufferObjectAttributesBuilder;

import android.opengl.GLES20;

public class Sprite extends RectangularShape {
	public static final VertexBufferObjectAttributes VERTEXBUFFEROBJECTATTRIBUTES_DEFAULT = new VertexBufferObjectAttributesBuilder(3)
		.add(0, "a_position", 2, GLES20.GL_FLOAT, false)
		.add(1, "a_color", 4, GLES20.GL_UNSIGNED_BYTE, true)
		.add(3, "a_textureCoordinates", 2, GLES20.GL_FLOAT, false)
		.build();

	/** The sprite's vertices: 4 of [x, y, packed colour, u, v] as a triangle strip. */
	public static class HighPerformanceSpriteVertexBufferObject extends HighPerformanceVertexBufferObject {
		public HighPerformanceSpriteVertexBufferObject(final VertexBufferObjectManager pVertexBufferObjectManager, final int pCapacity, final VertexBufferObject.DrawType pDrawType, final boolean pAutoDispose, final VertexBufferObjectAttributes pVertexBufferObjectAttributes) {
			super(pVertexBufferObjectManager, pCapacity, pDrawType, pAutoDispose, pVertexBufferObjectAttributes);
		}

		public void onUpdateVertices(final Sprite pSprite) {
			final float[] bufferData = this.mBufferData;
			final float width = pSprite.getWidth();
			final float height = pSprite.getHeight();
			bufferData[0] = 0;
			bufferData[1] = 0;
			bufferData[5] = 0;
			bufferData[6] = height;
			bufferData[10] = width;
			bufferData[11] = 0;
			bufferData[15] = width;
			bufferData[16] = height;
			this.setDirtyOnHardware();
		}
	}

	private final ITextureRegion mTextureRegion;
	private final HighPerformanceSpriteVertexBufferObject mSpriteVertexBufferObject;
	private boolean mFlippedHorizontal;
	private boolean mVerticesDirty = true;

	public Sprite(final float pX, final float pY, final ITextureRegion pTextureRegion, final VertexBufferObjectManager pVertexBufferObjectManager) {
		// The shader program is left null here, whereas AndEngine's Sprite falls back to
		// PositionColorTextureCoordinatesShaderProgram when none is given.
		this(pX, pY, pTextureRegion, pVertexBufferObjectManager, VertexBufferObject.DrawType.DYNAMIC, null);
	}

	public Sprite(final float pX, final float pY, final ITextureRegion pTextureRegion, final VertexBufferObjectManager pVertexBufferObjectManager, final VertexBufferObject.DrawType pDrawType, final ShaderProgram pShaderProgram) {
		this(pX, pY, pTextureRegion, new HighPerformanceSpriteVertexBufferObject(pVertexBufferObjectManager, 20, pDrawType, true, VERTEXBUFFEROBJECTATTRIBUTES_DEFAULT), pShaderProgram);
	}

	public Sprite(final float pX, final float pY, final ITextureRegion pTextureRegion, final HighPerformanceSpriteVertexBufferObject pSpriteVertexBufferObject, final ShaderProgram pShaderProgram) {
		super(pX, pY, pTextureRegion.getWidth(), pTextureRegion.getHeight());
		this.mTextureRegion = pTextureRegion;
		this.mSpriteVertexBufferObject = pSpriteVertexBufferObject;
		this.setShaderProgram(pShaderProgram);
	}

	public ITextureRegion getTextureRegion() {
		return this.mTextureRegion;
	}

	public void setFlippedHorizontal(final boolean pFlippedHorizontal) {
		// Only the flag is stored here, whereas AndEngine's Sprite also recomputes its texture
		// coordinates so that the region is drawn mirrored.
		this.mFlippedHorizontal = pFlippedHorizontal;
	}

	@Override
	public void setWidth(final float pWidth) {
		super.setWidth(pWidth);
		this.mVerticesDirty = true;
	}

	@Override
	public void setHeight(final float pHeight) {
		super.setHeight(pHeight);
		this.mVerticesDirty = true;
	}

	@Override
	protected void preDraw(final GLState pGLState, final Camera pCamera) {
		if(this.mVerticesDirty) {
			this.mVerticesDirty = false;
			this.mSpriteVertexBufferObject.onUpdateVertices(this);
		}
	}
}
