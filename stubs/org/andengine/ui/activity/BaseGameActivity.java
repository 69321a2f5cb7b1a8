// Stand-in for AndEngine GLES2's BaseGameActivity: an Activity that makes the engine and the game's
// view, and calls the game's callbacks in the engine's order: onCreateEngineOptions and
// onCreateEngine in onCreate; once the view's surface is up, onCreateGame (resources, scene,
// population), onGameCreated, onResumeGame, then onSurfaceChanged; later onResumeGame/onPauseGame
// with the activity. Key events reach the game through the Activity's own onKeyDown/onKeyUp.
package org.andengine.ui.activity;

import org.andengine.engine.Engine;
import org.andengine.engine.options.EngineOptions;
import org.andengine.opengl.font.FontManager;
import org.andengine.opengl.shader.ShaderProgramManager;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.opengl.view.RenderSurfaceView;
import org.andengine.ui.GameCreation;
import org.andengine.ui.IGameInterface;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

public abstract class BaseGameActivity extends Activity implements IGameInterface, RenderSurfaceView.IRendererListener {
	protected Engine mEngine;
	protected RenderSurfaceView mRenderSurfaceView;
	private boolean mGameCreated;
	private boolean mCreateGameCalled;
	private boolean mGamePaused = true;

	@Override
	protected void onCreate(final Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);
		final EngineOptions engineOptions = this.onCreateEngineOptions();
		this.mEngine = this.onCreateEngine(engineOptions);
		if(engineOptions.isFullscreen()) {
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		this.setRequestedOrientation((engineOptions.getScreenOrientation() == EngineOptions.ScreenOrientation.PORTRAIT_FIXED) ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		this.mRenderSurfaceView = new RenderSurfaceView(this);
		this.mRenderSurfaceView.setRenderer(this.mEngine, this);
		this.setContentView(this.mRenderSurfaceView);
	}

	public Engine onCreateEngine(final EngineOptions pEngineOptions) {
		return new Engine(pEngineOptions);
	}

	public Engine getEngine() {
		return this.mEngine;
	}

	public VertexBufferObjectManager getVertexBufferObjectManager() {
		return this.mEngine.getVertexBufferObjectManager();
	}

	public TextureManager getTextureManager() {
		return this.mEngine.getTextureManager();
	}

	public FontManager getFontManager() {
		return this.mEngine.getFontManager();
	}

	public ShaderProgramManager getShaderProgramManager() {
		return this.mEngine.getShaderProgramManager();
	}

	public void runOnUpdateThread(final Runnable pRunnable) {
		this.mEngine.runOnUpdateThread(pRunnable);
	}

	/* The surface. */

	@Override
	public synchronized void onSurfaceCreated() {
		if(!this.mCreateGameCalled) {
			this.mCreateGameCalled = true;
			this.onCreateGame();
		}
	}

	@Override
	public void onSurfaceChanged(final int pWidth, final int pHeight) {
		this.mEngine.setSurfaceSize(pWidth, pHeight);
	}

	/* The game. */

	protected void onCreateGame() {
		// Each step's failure is rethrown here; AndEngine's BaseGameActivity catches it and only
		// logs it, and it runs onResumeGame through runOnUiThread.
		GameCreation.createGame(this, this.mEngine);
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

	/* The activity. */

	@Override
	protected void onResume() {
		super.onResume();
		// The game resumes in onResume here; AndEngine's BaseGameActivity waits for window focus
		// in onWindowFocusChanged before calling onResumeGame.
		if(this.mGameCreated && this.mGamePaused) {
			this.onResumeGame();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(this.mGameCreated && !this.mGamePaused) {
			this.onPauseGame();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.mEngine.onDestroy();
		// Rethrown here; AndEngine's logs the failure and then goes on to call onGameDestroyed.
		try {
			this.onDestroyResources();
		} catch(final Exception e) {
			throw new RuntimeException("onDestroyResources failed", e);
		}
	}
}
