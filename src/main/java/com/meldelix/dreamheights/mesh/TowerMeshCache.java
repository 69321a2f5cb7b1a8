/*
 * Keeps one loaded mesh per name, creating and loading it from assets on the first request and
 * returning the same instance afterwards.
 */
package com.meldelix.dreamheights.mesh;

import java.util.HashMap;

import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class TowerMeshCache {

	private HashMap<String,TowerAnimatedMesh> mMeshCache;
	private VertexBufferObjectManager mVertexBufferObjectManager;
	
	public TowerMeshCache(final VertexBufferObjectManager pVertexBufferObjectManager) {
		
		mVertexBufferObjectManager = pVertexBufferObjectManager;
	}

	public TowerAnimatedMesh GetMesh (final String MESHNAME) {
		TowerAnimatedMesh cachedMesh;
		
		// The map is created lazily, so it is rebuilt on the first call after unload.
		if(mMeshCache == null) {
			mMeshCache = new HashMap<String, TowerAnimatedMesh>();
		}

		cachedMesh = mMeshCache.get(MESHNAME);
		
		if (cachedMesh == null) {
			cachedMesh = new TowerAnimatedMesh();
			cachedMesh.InitMeshWithFile(MESHNAME, mVertexBufferObjectManager);
			
			mMeshCache.put(MESHNAME, cachedMesh);
		}
		
		return cachedMesh;
	}
	
	/**
	 * Drops the map and the manager reference; the meshes themselves are not unloaded here.
	 */
	public void unload() {
		
		if(mMeshCache != null) {
			mMeshCache.clear();
			mMeshCache = null;
			mVertexBufferObjectManager = null;
		}
	}	
}
