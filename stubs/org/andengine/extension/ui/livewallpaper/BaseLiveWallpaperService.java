// Stand-in for AndEngine's live wallpaper extension BaseLiveWallpaperService: a WallpaperService
// whose wallpaper engine runs the game engine. Same create pipeline as BaseGameActivity (options and
// engine in onCreate; resources, scene, population, onGameCreated, onResumeGame once a surface is
// up); visibility resumes and pauses the game; touches and home-screen offsets are passed on.
package org.andengine.extension.ui.livewallpaper;

import org.andengine.engine.options.EngineOptions;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.ui.GameCreation;
import org.andengine.ui.IGameInterface;

import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

public abstract class BaseLiveWallpaperService extends WallpaperService implements IGameInterface {
	protected org.andengine.engine.Engine mEngine;
	private boolean mCreateGameCalled;
	private boolean mGameCreated;
	private boolean mGamePaused = true;

	@Override
	public void onCreate() {
		super.onCreate();
		this.mEngine = this.onCreateEngine(this.onCreateEngineOptions());
	}

	public org.andengine.engine.Engine onCreateEngine(final EngineOptions pEngineOptions) {
		return new org.andengine.engine.Engine(pEngineOptions);
	}

	@Override
	public WallpaperService.Engine onCreateEngine() {
		return new GameWallpaperEngine();
	}

	public org.andengine.engine.Engine getEngine() {
		return this.mEngine;
	}

	public TextureManager getTextureManager() {
		return this.mEngine.getTextureManager();
	}

	public VertexBufferObjectManager getVertexBufferObjectManager() {
		return this.mEngine.getVertexBufferObjectManager();
	}

	@Override
	public synchronized void onGameCreated() {
		this.mGameCreated = true;
	}

	@Override
	public void onResumeGame() {
		this.mGamePaused = false;
		this.mEngine.start();
	}

	@Override
	public void onPauseGame() {
		this.mGamePaused = true;
		this.mEngine.stop();
	}

	@Override
	public void onDestroyResources() throws Exception {
	}

	/** Home-screen paging: xOffset runs 0..1 across the pages. */
	protected void onOffsetsChanged(final float pXOffset, final float pYOffset, final float pXOffsetStep, final float pYOffsetStep, final int pXPixelOffset, final int pYPixelOffset) {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		this.mEngine.onDestroy();
		try {
			this.onDestroyResources();
		} catch(final Exception e) {
			throw new RuntimeException("onDestroyResources failed", e);
		}
	}

	private synchronized void onSurfaceCreated() {
		if(!this.mCreateGameCalled) {
			this.mCreateGameCalled = true;
			GameCreation.createGame(this, this.mEngine);
		}
	}

	private void onVisibilityChanged(final boolean pVisible) {
		if(!this.mGameCreated) {
			return;
		}
		if(pVisible && this.mGamePaused) {
			this.onResumeGame();
		} else if(!pVisible && !this.mGamePaused) {
			this.onPauseGame();
		}
	}

	/**
	 * No GL surface or render thread is set up, unlike AndEngine's wallpaper engine, which draws
	 * the scene; this engine only passes size, visibility, touches and offsets on to the game
	 * engine.
	 */
	private class GameWallpaperEngine extends WallpaperService.Engine {
		@Override
		public void onCreate(final SurfaceHolder pSurfaceHolder) {
			super.onCreate(pSurfaceHolder);
			this.setTouchEventsEnabled(true);
		}

		@Override
		public void onSurfaceCreated(final SurfaceHolder pSurfaceHolder) {
			super.onSurfaceCreated(pSurfaceHolder);
			BaseLiveWallpaperService.this.onSurfaceCreated();
		}

		@Override
		public void onSurfaceChanged(final SurfaceHolder pSurfaceHolder, final int pFormat, final int pWidth, final int pHeight) {
			super.onSurfaceChanged(pSurfaceHolder, pFormat, pWidth, pHeight);
			BaseLiveWallpaperService.this.mEngine.setSurfaceSize(pWidth, pHeight);
		}

		@Override
		public void onVisibilityChanged(final boolean pVisible) {
			super.onVisibilityChanged(pVisible);
			BaseLiveWallpaperService.this.onVisibilityChanged(pVisible);
		}

		@Override
		public void onTouchEvent(final MotionEvent pMotionEvent) {
			super.onTouchEvent(pMotionEvent);
			BaseLiveWallpaperService.this.mEngine.onTouch(pMotionEvent);
		}

		@Override
		public void onOffsetsChanged(final float pXOffset, final float pYOffset, final float pXOffsetStep, final float pYOffsetStep, final int pXPixelOffset, final int pYPixelOffset) {
			super.onOffsetsChanged(pXOffset, pYOffset, pXOffsetStep, pYOffsetStep, pXPixelOffset, pYPixelOffset);
			BaseLiveWallpaperService.this.onOffsetsChanged(pXOffset, pYOffset, pXOffsetStep, pYOffsetStep, pXPixelOffset, pYPixelOffset);
		}
	}
}
