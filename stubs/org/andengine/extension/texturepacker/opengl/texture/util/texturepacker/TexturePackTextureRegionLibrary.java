// Stand-in for the AndEngine TexturePacker extension's TexturePackTextureRegionLibrary: a sheet's
// regions by id and by source image name (null when absent).
package org.andengine.extension.texturepacker.opengl.texture.util.texturepacker;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class TexturePackTextureRegionLibrary {
	private final HashMap<Integer, TexturePackTextureRegion> mIDMapping = new HashMap<Integer, TexturePackTextureRegion>();
	private final LinkedHashMap<String, TexturePackTextureRegion> mSourceMapping = new LinkedHashMap<String, TexturePackTextureRegion>();

	/**
	 * The capacity argument is ignored here, while AndEngine uses it to presize the library's
	 * storage.
	 */
	public TexturePackTextureRegionLibrary(final int pInitialCapacity) {
	}

	public void put(final TexturePackTextureRegion pTexturePackTextureRegion) {
		this.mIDMapping.put(Integer.valueOf(pTexturePackTextureRegion.getID()), pTexturePackTextureRegion);
		this.mSourceMapping.put(pTexturePackTextureRegion.getSource(), pTexturePackTextureRegion);
	}

	public TexturePackTextureRegion get(final int pID) {
		return this.mIDMapping.get(Integer.valueOf(pID));
	}

	public TexturePackTextureRegion get(final String pSource) {
		return this.mSourceMapping.get(pSource);
	}

	public int size() {
		return this.mSourceMapping.size();
	}
}
