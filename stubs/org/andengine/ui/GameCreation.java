// Part of the AndEngine GLES2 stand-in (no real counterpart): the create pipeline the activity and
// the live wallpaper share. Resources, then the scene (which becomes the engine's), then its
// population, then onGameCreated and onResumeGame, each step started by the game's callback.
package org.andengine.ui;

import org.andengine.engine.Engine;
import org.andengine.entity.scene.Scene;

public final class GameCreation {
	private GameCreation() {
	}

	public static void createGame(final IGameInterface pGame, final Engine pEngine) {
		final IGameInterface.OnPopulateSceneCallback onPopulateSceneCallback = new IGameInterface.OnPopulateSceneCallback() {
			@Override
			public void onPopulateSceneFinished() {
				pGame.onGameCreated();
				pGame.onResumeGame();
			}
		};
		final IGameInterface.OnCreateSceneCallback onCreateSceneCallback = new IGameInterface.OnCreateSceneCallback() {
			@Override
			public void onCreateSceneFinished(final Scene pScene) {
				pEngine.setScene(pScene);
				try {
					pGame.onPopulateScene(pScene, onPopulateSceneCallback);
				} catch(final RuntimeException e) {
					throw e;
				} catch(final Exception e) {
					throw new RuntimeException("onPopulateScene failed", e);
				}
			}
		};
		final IGameInterface.OnCreateResourcesCallback onCreateResourcesCallback = new IGameInterface.OnCreateResourcesCallback() {
			@Override
			public void onCreateResourcesFinished() {
				try {
					pGame.onCreateScene(onCreateSceneCallback);
				} catch(final RuntimeException e) {
					throw e;
				} catch(final Exception e) {
					throw new RuntimeException("onCreateScene failed", e);
				}
			}
		};
		try {
			pGame.onCreateResources(onCreateResourcesCallback);
		} catch(final RuntimeException e) {
			throw e;
		} catch(final Exception e) {
			throw new RuntimeException("onCreateResources failed", e);
		}
	}
}
