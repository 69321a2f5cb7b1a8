// Part of the AndEngine GLES2 stand-in (no real counterpart): the renderer's record of what each
// frame would draw. Every entity drawn (visible, not culled) is noted in draw order with its box;
// the last complete frame is kept for the start harness to print. Draws into a render texture
// (snapshots) are not on screen and are left out.
package org.andengine.opengl.view;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;
import org.andengine.entity.primitive.Line;
import org.andengine.entity.shape.RectangularShape;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.sprite.batch.SpriteBatch;
import org.andengine.entity.text.Text;
import org.andengine.opengl.texture.region.ITextureRegion;

public final class FrameRecorder {
	/** One drawn entity (or one quad of a SpriteBatch). */
	public static class Item {
		/** The entity's class (getClass().getName()). */
		public String className;
		/** True when drawn as part of the camera's HUD (coordinates relative to the camera). */
		public boolean hud;
		/** Depth below the scene or HUD (its direct children are 1). */
		public int depth;
		/** Position of the entity's local origin in scene (or HUD) coordinates. */
		public float x;
		public float y;
		/** Unscaled size; 0 for entities that have none. */
		public float width;
		public float height;
		/** Bounding box of the transformed entity in scene (or HUD) coordinates. */
		public float left;
		public float top;
		public float right;
		public float bottom;
		/** The same box in surface pixels, as a touch would give them. */
		public int screenLeft;
		public int screenTop;
		public int screenRight;
		public int screenBottom;
		/** The entity's own alpha (0 draws nothing of it, though its children show). */
		public float alpha;
		/** Name of the texture region shown (the current frame of an animation), else null. */
		public String region;
		/** The text of a Text, else null. */
		public String text;

		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder();
			for(int i = 1; i < this.depth; i++) {
				sb.append("  ");
			}
			sb.append(this.hud ? "hud " : "scene ").append(this.className)
				.append(" [").append(this.screenLeft).append(',').append(this.screenTop).append(" - ")
				.append(this.screenRight).append(',').append(this.screenBottom).append(']');
			if(this.alpha != 1) {
				sb.append(" alpha=").append(this.alpha);
			}
			if(this.region != null) {
				sb.append(" region=").append(this.region);
			}
			if(this.text != null) {
				sb.append(" text=\"").append(this.text).append('"');
			}
			return sb.toString();
		}
	}

	private static final Object sLock = new Object();
	private static List<Item> sLastFrame = Collections.emptyList();
	private static int sFrameCount;

	private static ArrayList<Item> sCurrent;
	private static boolean sHud;
	private static int sOffscreen;
	private static float sCameraXMin;
	private static float sCameraYMin;
	private static float sPixelsPerUnitX = 1;
	private static float sPixelsPerUnitY = 1;

	private FrameRecorder() {
	}

	/** The last complete frame, in draw order (unmodifiable). */
	public static List<Item> getLastFrame() {
		synchronized(sLock) {
			return sLastFrame;
		}
	}

	/** How many frames have been recorded so far. */
	public static int getFrameCount() {
		synchronized(sLock) {
			return sFrameCount;
		}
	}

	/** Starts a frame: the camera's view (xMin, yMin, width, height) shown on a surface of the given pixels. */
	public static void beginFrame(final float pCameraXMin, final float pCameraYMin, final float pCameraWidth, final float pCameraHeight, final int pSurfaceWidth, final int pSurfaceHeight) {
		sCurrent = new ArrayList<Item>();
		sHud = false;
		sOffscreen = 0;
		sCameraXMin = pCameraXMin;
		sCameraYMin = pCameraYMin;
		sPixelsPerUnitX = (pCameraWidth == 0) ? 1 : pSurfaceWidth / pCameraWidth;
		sPixelsPerUnitY = (pCameraHeight == 0) ? 1 : pSurfaceHeight / pCameraHeight;
	}

	/** What is drawn from now on belongs to the HUD. */
	public static void beginHud() {
		sHud = true;
	}

	public static void endFrame() {
		final ArrayList<Item> frame = sCurrent;
		sCurrent = null;
		if(frame != null) {
			synchronized(sLock) {
				sLastFrame = Collections.unmodifiableList(frame);
				sFrameCount++;
			}
		}
	}

	/** Draws between these go into a render texture, not to the screen. */
	public static void beginOffscreen() {
		sOffscreen++;
	}

	public static void endOffscreen() {
		if(sOffscreen > 0) {
			sOffscreen--;
		}
	}

	/** Notes an entity being drawn; called by the entity's draw. */
	public static void record(final IEntity pEntity) {
		if(sCurrent == null || sOffscreen > 0) {
			return;
		}
		if(pEntity instanceof SpriteBatch) {
			final SpriteBatch batch = (SpriteBatch) pEntity;
			for(int i = 0; i < batch.getQuadCount(); i++) {
				final float[] quad = batch.getQuad(i);
				if(quad[4] > 0) {
					FrameRecorder.add(pEntity, quad[0], quad[1], quad[2], quad[3], quad[4], batch.getQuadRegion(i).getName(), null);
				}
			}
			return;
		}
		float width = 0;
		float height = 0;
		String region = null;
		String text = null;
		if(pEntity instanceof RectangularShape) {
			width = ((RectangularShape) pEntity).getWidth();
			height = ((RectangularShape) pEntity).getHeight();
		} else if(pEntity instanceof Line) {
			width = ((Line) pEntity).getDeltaX();
			height = ((Line) pEntity).getDeltaY();
		}
		if(pEntity instanceof AnimatedSprite) {
			final AnimatedSprite sprite = (AnimatedSprite) pEntity;
			region = sprite.getTextureRegion().getName(sprite.getCurrentTileIndex());
		} else if(pEntity instanceof Sprite) {
			final ITextureRegion textureRegion = ((Sprite) pEntity).getTextureRegion();
			region = (textureRegion == null) ? null : textureRegion.getName();
		}
		if(pEntity instanceof Text) {
			final CharSequence chars = ((Text) pEntity).getText();
			text = (chars == null) ? null : chars.toString();
		}
		FrameRecorder.add(pEntity, 0, 0, width, height, ((Entity) pEntity).getAlpha(), region, text);
	}

	private static void add(final IEntity pEntity, final float pLocalX, final float pLocalY, final float pWidth, final float pHeight, final float pAlpha, final String pRegion, final String pText) {
		final Item item = new Item();
		item.className = pEntity.getClass().getName();
		item.hud = sHud;
		int depth = 0;
		for(IEntity parent = pEntity.getParent(); parent != null; parent = parent.getParent()) {
			depth++;
		}
		item.depth = depth;
		item.width = pWidth;
		item.height = pHeight;
		item.alpha = pAlpha;
		item.region = pRegion;
		item.text = pText;
		float left = Float.MAX_VALUE, top = Float.MAX_VALUE, right = -Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
		for(int i = 0; i < 4; i++) {
			final float[] corner = pEntity.convertLocalToSceneCoordinates(pLocalX + (i % 2) * pWidth, pLocalY + (i / 2) * pHeight);
			left = Math.min(left, corner[0]);
			right = Math.max(right, corner[0]);
			top = Math.min(top, corner[1]);
			bottom = Math.max(bottom, corner[1]);
			if(i == 0) {
				item.x = corner[0];
				item.y = corner[1];
			}
		}
		item.left = left;
		item.top = top;
		item.right = right;
		item.bottom = bottom;
		final float offsetX = sHud ? 0 : sCameraXMin;
		final float offsetY = sHud ? 0 : sCameraYMin;
		item.screenLeft = Math.round((left - offsetX) * sPixelsPerUnitX);
		item.screenTop = Math.round((top - offsetY) * sPixelsPerUnitY);
		item.screenRight = Math.round((right - offsetX) * sPixelsPerUnitX);
		item.screenBottom = Math.round((bottom - offsetY) * sPixelsPerUnitY);
		sCurrent.add(item);
	}
}
