// Stand-in for AndEngine GLES2's Engine. Its loop runs on the main Looper: a Handler posts the next
// frame about every 16 ms, so the host's clock drives the game, and this loop is the "update
// thread". A frame dispatches the queued touches (HUD first, then the scene), runs the queued
// runnables, the engine's update handlers, the scene and the camera (with its HUD), then "draws":
// nothing is rendered, the frame recorder notes what would be.
package org.andengine.engine;

import java.util.ArrayList;

import org.andengine.audio.music.MusicManager;
import org.andengine.audio.sound.SoundManager;
import org.andengine.engine.camera.Camera;
import org.andengine.engine.camera.hud.HUD;
import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.engine.handler.UpdateHandlerList;
import org.andengine.engine.options.EngineOptions;
import org.andengine.entity.scene.Scene;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.font.FontManager;
import org.andengine.opengl.shader.ShaderProgramManager;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.util.GLState;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.opengl.view.FrameRecorder;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

public class Engine {
	private static final long FRAME_INTERVAL_MILLISECONDS = 16;

	private final Camera mCamera;
	private Scene mScene;

	private final UpdateHandlerList mUpdateHandlers = new UpdateHandlerList();
	private final ArrayList<Runnable> mUpdateThreadRunnables = new ArrayList<Runnable>();
	private final ArrayList<MotionEvent> mTouchEvents = new ArrayList<MotionEvent>();

	private final VertexBufferObjectManager mVertexBufferObjectManager = new VertexBufferObjectManager();
	private final TextureManager mTextureManager = new TextureManager();
	private final FontManager mFontManager = new FontManager();
	private final ShaderProgramManager mShaderProgramManager = new ShaderProgramManager();
	private MusicManager mMusicManager;
	private SoundManager mSoundManager;
	private final GLState mGLState = new GLState();

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mRunning;
	private long mLastTickMilliseconds;
	private final Runnable mFrameRunnable = new Runnable() {
		@Override
		public void run() {
			Engine.this.onTick();
		}
	};

	public Engine(final EngineOptions pEngineOptions) {
		this.mCamera = pEngineOptions.getCamera();
		if(pEngineOptions.getAudioOptions().needsMusic()) {
			this.mMusicManager = new MusicManager();
		}
		if(pEngineOptions.getAudioOptions().needsSound()) {
			this.mSoundManager = new SoundManager();
		}
	}

	public void setScene(final Scene pScene) {
		this.mScene = pScene;
	}

	public VertexBufferObjectManager getVertexBufferObjectManager() {
		return this.mVertexBufferObjectManager;
	}

	public TextureManager getTextureManager() {
		return this.mTextureManager;
	}

	public FontManager getFontManager() {
		return this.mFontManager;
	}

	public ShaderProgramManager getShaderProgramManager() {
		return this.mShaderProgramManager;
	}

	public MusicManager getMusicManager() throws IllegalStateException {
		if(this.mMusicManager == null) {
			throw new IllegalStateException("To enable the MusicManager, check the EngineOptions!");
		}
		return this.mMusicManager;
	}

	public SoundManager getSoundManager() throws IllegalStateException {
		if(this.mSoundManager == null) {
			throw new IllegalStateException("To enable the SoundManager, check the EngineOptions!");
		}
		return this.mSoundManager;
	}

	/* Update handlers and the update thread; callable from any thread. */

	public void registerUpdateHandler(final IUpdateHandler pUpdateHandler) {
		this.mUpdateHandlers.add(pUpdateHandler);
	}

	public boolean unregisterUpdateHandler(final IUpdateHandler pUpdateHandler) {
		return this.mUpdateHandlers.remove(pUpdateHandler);
	}

	public void clearUpdateHandlers() {
		this.mUpdateHandlers.clear();
	}

	public void runOnUpdateThread(final Runnable pRunnable) {
		synchronized(this.mUpdateThreadRunnables) {
			this.mUpdateThreadRunnables.add(pRunnable);
		}
	}

	/* The loop. */

	protected long getFrameIntervalMilliseconds() {
		return FRAME_INTERVAL_MILLISECONDS;
	}

	public void start() {
		if(!this.mRunning) {
			this.mRunning = true;
			this.mLastTickMilliseconds = SystemClock.uptimeMillis();
			this.mHandler.postDelayed(this.mFrameRunnable, this.getFrameIntervalMilliseconds());
		}
	}

	public void stop() {
		if(this.mRunning) {
			this.mRunning = false;
			this.mHandler.removeCallbacks(this.mFrameRunnable);
		}
	}

	private void onTick() {
		if(!this.mRunning) {
			return;
		}
		final long now = SystemClock.uptimeMillis();
		final float secondsElapsed = (now - this.mLastTickMilliseconds) / 1000f;
		this.mLastTickMilliseconds = now;
		this.mHandler.postDelayed(this.mFrameRunnable, this.getFrameIntervalMilliseconds());
		this.onUpdate(secondsElapsed);
		this.onDrawFrame();
	}

	public void onUpdate(final float pSecondsElapsed) {
		this.onTouchUpdate();

		final Runnable[] runnables;
		synchronized(this.mUpdateThreadRunnables) {
			runnables = this.mUpdateThreadRunnables.toArray(new Runnable[this.mUpdateThreadRunnables.size()]);
			this.mUpdateThreadRunnables.clear();
		}
		for(int i = 0; i < runnables.length; i++) {
			runnables[i].run();
		}

		this.mUpdateHandlers.onUpdate(pSecondsElapsed);
		final Scene scene = this.mScene;
		if(scene != null) {
			scene.onUpdate(pSecondsElapsed);
		}
		this.mCamera.onUpdate(pSecondsElapsed);
	}

	private void onDrawFrame() {
		final Camera camera = this.mCamera;
		final int surfaceWidth = (camera.getSurfaceWidth() > 0) ? camera.getSurfaceWidth() : Math.round(camera.getWidth());
		final int surfaceHeight = (camera.getSurfaceHeight() > 0) ? camera.getSurfaceHeight() : Math.round(camera.getHeight());
		FrameRecorder.beginFrame(camera.getXMin(), camera.getYMin(), camera.getWidth(), camera.getHeight(), surfaceWidth, surfaceHeight);
		this.onDrawScene(this.mGLState, camera);
		FrameRecorder.endFrame();
	}

	/** Draws the scene as the camera shows it, then the camera's HUD over it. */
	protected void onDrawScene(final GLState pGLState, final Camera pCamera) {
		pGLState.resetModelViewGLMatrixStack();
		pGLState.resetProjectionGLMatrixStack();
		pGLState.orthoProjectionGLMatrixf(0, pCamera.getWidth(), pCamera.getHeight(), 0, -1, 1);
		final Scene scene = this.mScene;
		if(scene != null) {
			pGLState.translateModelViewGLMatrixf(-pCamera.getXMin(), -pCamera.getYMin(), 0);
			scene.onDraw(pGLState, pCamera);
			pGLState.loadModelViewGLMatrixIdentity();
		}
		final HUD hud = pCamera.getHUD();
		if(hud != null) {
			FrameRecorder.beginHud();
			hud.onDraw(pGLState, pCamera);
		}
	}

	/* Input: touches arrive on the main thread and are dispatched at the start of the next frame. */

	public boolean onTouch(final MotionEvent pMotionEvent) {
		synchronized(this.mTouchEvents) {
			this.mTouchEvents.add(MotionEvent.obtain(pMotionEvent));
		}
		// Queues the event and returns true even while the loop is stopped, where AndEngine's
		// Engine returns false when it is not running.
		return true;
	}

	private void onTouchUpdate() {
		final MotionEvent[] events;
		synchronized(this.mTouchEvents) {
			if(this.mTouchEvents.isEmpty()) {
				return;
			}
			events = this.mTouchEvents.toArray(new MotionEvent[this.mTouchEvents.size()]);
			this.mTouchEvents.clear();
		}
		for(int i = 0; i < events.length; i++) {
			this.onTouchEvent(events[i]);
		}
	}

	private void onTouchEvent(final MotionEvent pMotionEvent) {
		final int action = pMotionEvent.getActionMasked();
		if(action != TouchEvent.ACTION_DOWN && action != TouchEvent.ACTION_MOVE && action != TouchEvent.ACTION_UP && action != TouchEvent.ACTION_CANCEL) {
			return;
		}
		final Camera camera = this.mCamera;
		final float x = camera.convertSurfaceToCameraX(pMotionEvent.getX());
		final float y = camera.convertSurfaceToCameraY(pMotionEvent.getY());
		final int pointerID = pMotionEvent.getPointerId(0);
		final HUD hud = camera.getHUD();
		if(hud != null && hud.onSceneTouchEvent(TouchEvent.obtain(x, y, action, pointerID, pMotionEvent))) {
			return;
		}
		final Scene scene = this.mScene;
		if(scene != null) {
			scene.onSceneTouchEvent(TouchEvent.obtain(x + camera.getXMin(), y + camera.getYMin(), action, pointerID, pMotionEvent));
		}
	}

	/* Surface and life cycle. */

	public void setSurfaceSize(final int pSurfaceWidth, final int pSurfaceHeight) {
		this.mCamera.setSurfaceSize(0, 0, pSurfaceWidth, pSurfaceHeight);
	}

	public void onDestroy() {
		this.stop();
		if(this.mSoundManager != null) {
			this.mSoundManager.releaseAll();
		}
		if(this.mMusicManager != null) {
			this.mMusicManager.releaseAll();
		}
	}
}
