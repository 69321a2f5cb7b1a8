/*
 * Keeps a running estimate, in megabytes, of texture memory. addTexture adds and removeTexture
 * subtracts width/1024 × height/1024 × bytes per pixel for each non-null texture, so adding and
 * then removing the same unchanged texture cancels out.
 */
package com.meldelix.dreamheights.controller;

import org.andengine.opengl.texture.ITexture;
import org.andengine.opengl.texture.PixelFormat;

public class GPUTracker {

	private float mTotalGPUMemory = 0;

	private static GPUTracker sInstanceGpuTracker = null;
	
	 private GPUTracker() {
		 
	}
	
	public static GPUTracker instance() {
        if (sInstanceGpuTracker == null) {
            sInstanceGpuTracker = new GPUTracker();
        }
        return sInstanceGpuTracker;
    }

    public void addTexture(ITexture texture, String fileName) {
    	if (texture != null) {
    		PixelFormat pixelFormat = texture.getPixelFormat();
    		// Bits are divided by 8 in integer arithmetic, so 32 bits gives 4 bytes. A 2048×1024
    		// texture at 4 bytes adds 2 × 1 × 4 = 8.
    		int bytesCountPerPixel = (pixelFormat.getBitsPerPixel() / 8);		
    		float memorySize = (texture.getWidth() / 1024f) * (texture.getHeight() / 1024f) * bytesCountPerPixel;
    		
    		mTotalGPUMemory += memorySize;
    	}
    }

	public void removeTexture(ITexture texture, String fileName) {
		if (texture != null) {
			PixelFormat pixelFormat = texture.getPixelFormat();
			
			int bytesCountPerPixel = (pixelFormat.getBitsPerPixel() / 8);		
			// The same formula as addTexture, so removing a texture takes off exactly what adding
			// it put on, as long as its size and format have not changed.
			float memorySize = (texture.getWidth() / 1024f) * (texture.getHeight() / 1024f) * bytesCountPerPixel;
			
			mTotalGPUMemory -= memorySize;
		}
	}

}
