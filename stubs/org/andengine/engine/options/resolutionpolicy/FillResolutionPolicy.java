// Stand-in for AndEngine GLES2's FillResolutionPolicy: the surface fills the whole view and the
// camera is stretched over it.
package org.andengine.engine.options.resolutionpolicy;

/**
 * Measures nothing here, unlike AndEngine's onMeasure, which fills the view.
 */
public class FillResolutionPolicy implements IResolutionPolicy {
	public FillResolutionPolicy() {
	}
}
