// Stand-in for AndEngine GLES2's IModifier: a change of a value over time, run on the update loop.
package org.andengine.util.modifier;

/**
 * Lacks AndEngine's listener, deep-copy, elapsed-seconds and auto-unregister methods.
 */
public interface IModifier<T> {
	public void reset();
	public boolean isFinished();
	public float getDuration();
	/** Runs the modifier for up to the given seconds and returns the seconds it used. */
	public float onUpdate(final float pSecondsElapsed, final T pItem);
}
