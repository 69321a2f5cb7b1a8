// Stand-in for AndEngine's org.andengine.util.Constants: indices into the float[] pairs the
// coordinate conversions return.
package org.andengine.util;

public final class Constants {
	public static final int VERTEX_INDEX_X = 0;
	public static final int VERTEX_INDEX_Y = 1;

	private Constants() {
	}
}
