// Stand-in for AndEngine's org.andengine.opengl.texture.atlas.bitmap.source.AssetBitmapTextureAtlasSource:
// an image asset whose size is read from the file (PNG header, else BitmapFactory bounds).
package org.andengine.opengl.texture.atlas.bitmap.source;

import java.io.IOException;
import java.io.InputStream;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

public class AssetBitmapTextureAtlasSource implements IBitmapTextureAtlasSource {
	private final AssetManager mAssetManager;
	private final String mAssetPath;
	private int mTextureX;
	private int mTextureY;
	private int mTextureWidth;
	private int mTextureHeight;

	public static AssetBitmapTextureAtlasSource create(final AssetManager pAssetManager, final String pAssetPath) {
		return AssetBitmapTextureAtlasSource.create(pAssetManager, pAssetPath, 0, 0);
	}

	public static AssetBitmapTextureAtlasSource create(final AssetManager pAssetManager, final String pAssetPath, final int pTextureX, final int pTextureY) {
		final int[] size = AssetBitmapTextureAtlasSource.readImageSize(pAssetManager, pAssetPath);
		return new AssetBitmapTextureAtlasSource(pAssetManager, pAssetPath, pTextureX, pTextureY, size[0], size[1]);
	}

	AssetBitmapTextureAtlasSource(final AssetManager pAssetManager, final String pAssetPath, final int pTextureX, final int pTextureY, final int pTextureWidth, final int pTextureHeight) {
		this.mAssetManager = pAssetManager;
		this.mAssetPath = pAssetPath;
		this.mTextureX = pTextureX;
		this.mTextureY = pTextureY;
		this.mTextureWidth = pTextureWidth;
		this.mTextureHeight = pTextureHeight;
	}

	public String getAssetPath() {
		return this.mAssetPath;
	}

	public int getTextureX() {
		return this.mTextureX;
	}

	public int getTextureY() {
		return this.mTextureY;
	}

	public void setTextureX(final int pTextureX) {
		this.mTextureX = pTextureX;
	}

	public void setTextureY(final int pTextureY) {
		this.mTextureY = pTextureY;
	}

	public int getTextureWidth() {
		return this.mTextureWidth;
	}

	public int getTextureHeight() {
		return this.mTextureHeight;
	}

	public void setTextureWidth(final int pTextureWidth) {
		this.mTextureWidth = pTextureWidth;
	}

	public void setTextureHeight(final int pTextureHeight) {
		this.mTextureHeight = pTextureHeight;
	}

	public AssetBitmapTextureAtlasSource deepCopy() {
		return new AssetBitmapTextureAtlasSource(this.mAssetManager, this.mAssetPath, this.mTextureX, this.mTextureY, this.mTextureWidth, this.mTextureHeight);
	}

	public Bitmap onLoadBitmap(final Bitmap.Config pBitmapConfig) {
		InputStream in = null;
		try {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = pBitmapConfig;
			in = this.mAssetManager.open(this.mAssetPath);
			return BitmapFactory.decodeStream(in, null, options);
		} catch (final IOException e) {
			Log.e("AndEngine", "Failed loading bitmap asset: " + this.mAssetPath, e);
			return null;
		} finally {
			AssetBitmapTextureAtlasSource.close(in);
		}
	}

	/**
	 * {width, height} of an image asset: from a PNG's IHDR header, else from BitmapFactory's bounds.
	 * A missing or unreadable asset is logged and gives {0, 0}.
	 */
	public static int[] readImageSize(final AssetManager pAssetManager, final String pAssetPath) {
		final int[] size = new int[2];
		InputStream in = null;
		try {
			in = pAssetManager.open(pAssetPath);
			final byte[] header = new byte[24];
			int read = 0;
			while(read < header.length) {
				final int n = in.read(header, read, header.length - read);
				if(n < 0) {
					break;
				}
				read += n;
			}
			// A PNG's size is taken straight from its header, and other files fall back to a
			// BitmapFactory bounds decode; AndEngine's source always uses the bounds decode, which
			// gives the same size for a well-formed PNG.
			if(read == 24 && (header[0] & 0xFF) == 0x89 && header[1] == 'P' && header[2] == 'N' && header[3] == 'G') {
				size[0] = AssetBitmapTextureAtlasSource.readIntBE(header, 16);
				size[1] = AssetBitmapTextureAtlasSource.readIntBE(header, 20);
				return size;
			}
			AssetBitmapTextureAtlasSource.close(in);
			in = pAssetManager.open(pAssetPath);
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(in, null, options);
			size[0] = Math.max(0, options.outWidth);
			size[1] = Math.max(0, options.outHeight);
		} catch (final IOException e) {
			Log.e("AndEngine", "Failed reading image size of asset: " + pAssetPath, e);
		} finally {
			AssetBitmapTextureAtlasSource.close(in);
		}
		return size;
	}

	private static int readIntBE(final byte[] pData, final int pOffset) {
		return ((pData[pOffset] & 0xFF) << 24) | ((pData[pOffset + 1] & 0xFF) << 16) | ((pData[pOffset + 2] & 0xFF) << 8) | (pData[pOffset + 3] & 0xFF);
	}

	private static void close(final InputStream pInputStream) {
		if(pInputStream != null) {
			try {
				pInputStream.close();
			} catch (final IOException e) {
				// nothing to do
			}
		}
	}

	@Override
	public String toString() {
		return "AssetBitmapTextureAtlasSource[" + this.mAssetPath + "]";
	}
}
