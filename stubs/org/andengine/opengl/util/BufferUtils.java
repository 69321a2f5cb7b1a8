// Stand-in for AndEngine's org.andengine.opengl.util.BufferUtils: copies floats into a direct
// ByteBuffer in native order, leaving its position at 0.
package org.andengine.opengl.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public final class BufferUtils {
	private BufferUtils() {
	}

	public static void put(final ByteBuffer pByteBuffer, final float[] pSource, final int pLength, final int pOffset) {
		pByteBuffer.order(ByteOrder.nativeOrder());
		pByteBuffer.clear();
		final FloatBuffer floats = pByteBuffer.asFloatBuffer();
		floats.put(pSource, pOffset, pLength);
		pByteBuffer.limit(pLength * 4);
		pByteBuffer.position(0);
	}
}
