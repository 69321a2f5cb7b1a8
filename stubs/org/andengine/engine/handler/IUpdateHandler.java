// Stand-in for AndEngine GLES2's IUpdateHandler: something called once a frame on the update loop.
package org.andengine.engine.handler;

public interface IUpdateHandler {
	public void onUpdate(float pSecondsElapsed);
	public void reset();
}
