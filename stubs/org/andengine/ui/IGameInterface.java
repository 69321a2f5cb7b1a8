// Stand-in for AndEngine GLES2's IGameInterface: the game's side of the engine's life cycle.
package org.andengine.ui;

import org.andengine.engine.options.EngineOptions;
import org.andengine.entity.scene.Scene;

/**
 * Lacks onReloadResources and onGameDestroyed, which AndEngine's interface declares.
 */
public interface IGameInterface {
	public EngineOptions onCreateEngineOptions();
	public void onCreateResources(final OnCreateResourcesCallback pOnCreateResourcesCallback) throws Exception;
	public void onCreateScene(final OnCreateSceneCallback pOnCreateSceneCallback) throws Exception;
	public void onPopulateScene(final Scene pScene, final OnPopulateSceneCallback pOnPopulateSceneCallback) throws Exception;
	public void onDestroyResources() throws Exception;
	public void onGameCreated();
	public void onResumeGame();
	public void onPauseGame();

	public static interface OnCreateResourcesCallback {
		public void onCreateResourcesFinished();
	}

	public static interface OnCreateSceneCallback {
		public void onCreateSceneFinished(final Scene pScene);
	}

	public static interface OnPopulateSceneCallback {
		public void onPopulateSceneFinished();
	}
}
