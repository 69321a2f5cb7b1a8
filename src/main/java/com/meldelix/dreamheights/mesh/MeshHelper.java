/*
 * Static helpers for mesh data. They read little-endian unsigned values out of raw byte arrays,
 * and they copy Java arrays into direct, native-order NIO buffers rewound to position zero.
 */
package com.meldelix.dreamheights.mesh;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

public class MeshHelper {
	
    /**
     * Masking with 0xFF turns a signed byte such as -1 into 255.
     */
    public static int GetUnsignedByteFromByteBuffer(byte[] buf, int position) {
		return (buf[ position ] & 0xFF);
	}
	
    /**
     * buf[position] is the low byte and buf[position + 1] the high byte, so the bytes 0x34, 0x12
     * give 0x1234. Results of 0x8000 and up come back negative because the return type is short.
     */
    public static short GetUnsignedShortFromByteBuffer(byte[] buf, int position) {
    	short tmp = 0;
    	tmp = (short)( 
    			(tmp << 8 ) | 
    			(buf[ position + 1 ] & 0xFF)
    			);
    	tmp = (short)( 
    			(tmp << 8 ) | 
    			(buf[ position ] & 0xFF)
    			);
    	return tmp;
	}
    
    /**
     * Uses the same little-endian layout over four bytes, with the lowest address holding the
     * lowest byte. A set top bit makes the int negative.
     */
    public static int GetUnsignedIntFromByteBuffer(byte[] buf, int position) {
    	int tmp = 0;
		tmp = (tmp << 8) | (buf[ position + 3 ] & 0xFF);
		tmp = (tmp << 8) | (buf[ position + 2 ] & 0xFF);
		tmp = (tmp << 8) | (buf[ position + 1 ] & 0xFF);
		tmp = (tmp << 8) | (buf[ position ] & 0xFF);
		return tmp;
	}	
    
 // initialize short buffers
    public static ShortBuffer SetShortBuffer(short[] buf){
	    // Each element takes two bytes, so a 3-element array needs a 6-byte buffer. The int and
	    // float setters use four bytes per element.
	    ByteBuffer byteBuf = ByteBuffer.allocateDirect(buf.length * 2);
	    byteBuf.order(ByteOrder.nativeOrder());
	    ShortBuffer shortBuffer = byteBuf.asShortBuffer();
	    shortBuffer.put(buf);
	    // Rewinding after put lets the consumer read from the first element. The other setters do
	    // the same.
	    shortBuffer.position(0);
	    return shortBuffer;
	}
    
	// initialize byte buffers
    public static ByteBuffer SetByteBuffer(byte[] buf){
	    ByteBuffer byteBuffer = ByteBuffer.allocateDirect(buf.length);
	    byteBuffer.order(ByteOrder.nativeOrder());
	    byteBuffer.put(buf);
	    byteBuffer.position(0);
	    return byteBuffer;
	}
	
	// initialize int buffers
    public static IntBuffer SetIntBuffer(int[] buf){
	    ByteBuffer byteBuf = ByteBuffer.allocateDirect(buf.length * 4);
	    byteBuf.order(ByteOrder.nativeOrder());
	    IntBuffer intBuffer = byteBuf.asIntBuffer();
	    intBuffer.put(buf);
	    intBuffer.position(0);
	    return intBuffer;
	}
	
	// initialize float buffers
    public static FloatBuffer SetFloatBuffer(float[] buf){
	    ByteBuffer byteBuf = ByteBuffer.allocateDirect(buf.length * 4);
	    byteBuf.order(ByteOrder.nativeOrder());
	    FloatBuffer floatBuffer = byteBuf.asFloatBuffer();
	    floatBuffer.put(buf);
	    floatBuffer.position(0);
	    return floatBuffer;
	}
}
