// Stand-in for AndEngine GLES2's HUD: a scene drawn over the camera's scene in the camera's own
// (unscrolled) coordinates, which gets touches first.
package org.andengine.engine.camera.hud;

import org.andengine.entity.scene.Scene;

public class HUD extends Scene {
	public HUD() {
		this.setBackgroundEnabled(false);
	}
}
