// Stand-in for AndEngine GLES2's IResolutionPolicy: how the render surface is sized in its view.
package org.andengine.engine.options.resolutionpolicy;

/**
 * Declares no onMeasure here, unlike AndEngine's interface.
 */
public interface IResolutionPolicy {
}
