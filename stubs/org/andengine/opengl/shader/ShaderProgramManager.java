// Stand-in for AndEngine's org.andengine.opengl.shader.ShaderProgramManager: keeps the loaded
// programs; each links (without a GPU) on its first bind.
package org.andengine.opengl.shader;

import java.util.ArrayList;

public class ShaderProgramManager {
	private final ArrayList<ShaderProgram> mShaderPrograms = new ArrayList<ShaderProgram>();

	public ShaderProgramManager() {
		this.mShaderPrograms.add(PositionColorTextureCoordinatesShaderProgram.getInstance());
	}

	public synchronized void loadShaderProgram(final ShaderProgram pShaderProgram) {
		if(!this.mShaderPrograms.contains(pShaderProgram)) {
			this.mShaderPrograms.add(pShaderProgram);
		}
	}
}
