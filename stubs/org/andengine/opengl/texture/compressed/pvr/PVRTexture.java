// Stand-in for AndEngine's org.andengine.opengl.texture.compressed.pvr.PVRTexture: a texture read
// from a plain PVR file. Only the header is read, at construction, for the size; nothing is
// uploaded.
package org.andengine.opengl.texture.compressed.pvr;

import java.io.IOException;
import java.io.InputStream;

import org.andengine.opengl.texture.ITextureStateListener;
import org.andengine.opengl.texture.PixelFormat;
import org.andengine.opengl.texture.Texture;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.texture.TextureOptions;

public abstract class PVRTexture extends Texture {
	public enum PVRTextureFormat {
		RGBA_4444(PixelFormat.RGBA_4444),
		RGBA_5551(PixelFormat.RGBA_5551),
		RGBA_8888(PixelFormat.RGBA_8888),
		RGB_565(PixelFormat.RGB_565),
		A_8(PixelFormat.A_8),
		I_8(PixelFormat.I_8),
		AI_88(PixelFormat.AI_88);

		private final PixelFormat mPixelFormat;

		private PVRTextureFormat(final PixelFormat pPixelFormat) {
			this.mPixelFormat = pPixelFormat;
		}

		public PixelFormat getPixelFormat() {
			return this.mPixelFormat;
		}
	}

	private static final int PVR2_HEADER_SIZE = 52;

	public PVRTexture(final TextureManager pTextureManager, final PVRTextureFormat pPVRTextureFormat) throws IOException {
		this(pTextureManager, pPVRTextureFormat, TextureOptions.DEFAULT, null);
	}

	public PVRTexture(final TextureManager pTextureManager, final PVRTextureFormat pPVRTextureFormat, final TextureOptions pTextureOptions, final ITextureStateListener pTextureStateListener) throws IOException {
		super(pTextureManager, pPVRTextureFormat.getPixelFormat(), pTextureOptions, pTextureStateListener);
		this.mName = "PVRTexture";
		final InputStream in = this.onGetInputStream();
		try {
			final int[] size = PVRTexture.readSize(in);
			this.mWidth = size[0];
			this.mHeight = size[1];
		} finally {
			in.close();
		}
	}

	protected abstract InputStream onGetInputStream() throws IOException;

	/**
	 * {width, height} from the header of a plain PVR stream (version 2). Throws IOException for
	 * anything else.
	 */
	public static int[] readSize(final InputStream pInputStream) throws IOException {
		final byte[] header = PVRTexture.readFully(pInputStream, PVR2_HEADER_SIZE);
		final int first = PVRTexture.readIntLE(header, 0);
		// The file's pixel format is never compared with pPVRTextureFormat here; AndEngine's
		// PVRTexture throws IllegalArgumentException when the two differ.
		if(first == PVR2_HEADER_SIZE || first == 44) {
			return new int[] { PVRTexture.readIntLE(header, 8), PVRTexture.readIntLE(header, 4) };
		}
		throw new IOException("Not a PVR header.");
	}

	private static byte[] readFully(final InputStream pInputStream, final int pLength) throws IOException {
		final byte[] data = new byte[pLength];
		int read = 0;
		while(read < pLength) {
			final int n = pInputStream.read(data, read, pLength - read);
			if(n < 0) {
				throw new IOException("Unexpected end of PVR data.");
			}
			read += n;
		}
		return data;
	}

	private static int readIntLE(final byte[] pData, final int pOffset) {
		return (pData[pOffset] & 0xFF) | ((pData[pOffset + 1] & 0xFF) << 8) | ((pData[pOffset + 2] & 0xFF) << 16) | ((pData[pOffset + 3] & 0xFF) << 24);
	}
}
