// Stand-in for the AndEngine TexturePacker extension's TexturePackLoader: reads a sheet's XML from
// assets,
//   <texture file="x.pvr.ccz" width="W" height="H" type="pvrccz" pixelformat="RGBA4444" ...>
//     <textureregion id="0" src="a.png" x="0" y="0" width="10" height="10" rotated="false"
//         trimmed="false" srcx="0" srcy="0" srcwidth="10" srcheight="10"/>
//   </texture>
// The texture's size comes from width/height, else from the texture file's header (plain PVR or
// PNG). The returned texture is not loaded yet.
package org.andengine.extension.texturepacker.opengl.texture.util.texturepacker;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import android.content.res.AssetManager;
import android.util.Log;

import org.andengine.extension.texturepacker.opengl.texture.util.texturepacker.exception.TexturePackParseException;
import org.andengine.opengl.texture.PixelFormat;
import org.andengine.opengl.texture.Texture;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.texture.TextureOptions;
import org.andengine.opengl.texture.atlas.bitmap.source.AssetBitmapTextureAtlasSource;
import org.andengine.opengl.texture.compressed.pvr.PVRTexture;

public class TexturePackLoader {
	private final TextureManager mTextureManager;
	private final String mAssetBasePath;

	public TexturePackLoader(final TextureManager pTextureManager) {
		this(pTextureManager, "");
	}

	public TexturePackLoader(final TextureManager pTextureManager, final String pAssetBasePath) {
		this.mTextureManager = pTextureManager;
		this.mAssetBasePath = pAssetBasePath == null ? "" : pAssetBasePath;
	}

	public TexturePack loadFromAsset(final AssetManager pAssetManager, final String pAssetPath) throws TexturePackParseException {
		InputStream in = null;
		try {
			in = pAssetManager.open(this.mAssetBasePath + pAssetPath);
			final Handler handler = new Handler(pAssetManager);
			final SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.newSAXParser().parse(in, handler);
			if(handler.mTexturePack == null) {
				throw new TexturePackParseException("No <texture> in " + pAssetPath);
			}
			return handler.mTexturePack;
		} catch (final TexturePackParseException e) {
			throw e;
		} catch (final Exception e) {
			throw new TexturePackParseException("Could not load texture pack " + this.mAssetBasePath + pAssetPath, e);
		} finally {
			if(in != null) {
				try {
					in.close();
				} catch (final IOException e) {
					// nothing to do
				}
			}
		}
	}

	/** The sheet's texture; its size and pixel format come from the XML or the texture file. */
	public static class TexturePackTexture extends Texture {
		public TexturePackTexture(final TextureManager pTextureManager, final String pAssetPath, final int pWidth, final int pHeight, final PixelFormat pPixelFormat, final TextureOptions pTextureOptions) {
			// No pixel data is ever read from the sheet's file here, whereas AndEngine's loader
			// builds a texture that decodes the file's image when it is loaded.
			super(pTextureManager, pPixelFormat, pTextureOptions, null);
			this.mName = pAssetPath;
			this.mWidth = pWidth;
			this.mHeight = pHeight;
		}
	}

	private class Handler extends DefaultHandler {
		private final AssetManager mAssetManager;
		TexturePack mTexturePack;
		private TexturePackTexture mTexture;
		private TexturePackTextureRegionLibrary mLibrary;

		Handler(final AssetManager pAssetManager) {
			this.mAssetManager = pAssetManager;
		}

		@Override
		public void startElement(final String pUri, final String pLocalName, final String pQualifiedName, final Attributes pAttributes) throws SAXException {
			final String name = pLocalName != null && pLocalName.length() > 0 ? pLocalName : pQualifiedName;
			if("texture".equals(name)) {
				final String file = pAttributes.getValue("file");
				final String path = TexturePackLoader.this.mAssetBasePath + file;
				int width = TexturePackLoader.getInt(pAttributes, "width", -1);
				int height = TexturePackLoader.getInt(pAttributes, "height", -1);
				if(width < 0 || height < 0) {
					final int[] size = this.readTextureSize(path);
					width = size[0];
					height = size[1];
				}
				this.mTexture = new TexturePackTexture(TexturePackLoader.this.mTextureManager, path, width, height, TexturePackLoader.parsePixelFormat(pAttributes.getValue("pixelformat")), TexturePackLoader.parseTextureOptions(pAttributes));
				this.mLibrary = new TexturePackTextureRegionLibrary(16);
				this.mTexturePack = new TexturePack(this.mTexture, this.mLibrary);
			} else if("textureregion".equals(name)) {
				if(this.mTexture == null) {
					throw new SAXException("<textureregion> outside <texture>");
				}
				final int width = TexturePackLoader.getInt(pAttributes, "width", 0);
				final int height = TexturePackLoader.getInt(pAttributes, "height", 0);
				final boolean rotated = "true".equalsIgnoreCase(pAttributes.getValue("rotated"));
				// The trimmed, srcx, srcy, srcwidth and srcheight attributes are not read, so the
				// region carries no trim data, unlike AndEngine's regions, which keep it.
				final TexturePackTextureRegion region = new TexturePackTextureRegion(this.mTexture,
						TexturePackLoader.getInt(pAttributes, "x", 0), TexturePackLoader.getInt(pAttributes, "y", 0), width, height,
						TexturePackLoader.getInt(pAttributes, "id", this.mLibrary.size()), pAttributes.getValue("src"), rotated);
				this.mLibrary.put(region);
			}
		}

		/** {width, height} of the texture file, {0, 0} (logged) when it cannot be read. */
		private int[] readTextureSize(final String pPath) {
			if(pPath.endsWith(".png")) {
				return AssetBitmapTextureAtlasSource.readImageSize(this.mAssetManager, pPath);
			}
			InputStream in = null;
			try {
				in = this.mAssetManager.open(pPath);
				return PVRTexture.readSize(in);
			} catch (final IOException e) {
				Log.e("AndEngine", "Could not read the size of texture " + pPath, e);
				return new int[2];
			} finally {
				if(in != null) {
					try {
						in.close();
					} catch (final IOException e) {
						// nothing to do
					}
				}
			}
		}
	}

	private static int getInt(final Attributes pAttributes, final String pName, final int pDefault) {
		final String value = pAttributes.getValue(pName);
		if(value == null || value.length() == 0) {
			return pDefault;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (final NumberFormatException e) {
			return (int) Float.parseFloat(value.trim());
		}
	}

	private static PixelFormat parsePixelFormat(final String pValue) {
		if(pValue == null) {
			return PixelFormat.RGBA_8888;
		}
		final String value = pValue.replace("_", "").toUpperCase();
		if(value.equals("RGBA4444")) {
			return PixelFormat.RGBA_4444;
		} else if(value.equals("RGBA5551") || value.equals("RGBA5555")) {
			return PixelFormat.RGBA_5551;
		} else if(value.equals("RGB565")) {
			return PixelFormat.RGB_565;
		} else if(value.equals("RGB888")) {
			return PixelFormat.RGB_888;
		} else if(value.equals("ALPHA") || value.equals("A8")) {
			return PixelFormat.A_8;
		}
		return PixelFormat.RGBA_8888;
	}

	private static TextureOptions parseTextureOptions(final Attributes pAttributes) {
		final boolean premultiplied = "true".equalsIgnoreCase(pAttributes.getValue("premultiplyalpha"));
		final boolean nearest = "nearest".equalsIgnoreCase(pAttributes.getValue("minfilter"));
		if(nearest) {
			return premultiplied ? TextureOptions.NEAREST_PREMULTIPLYALPHA : TextureOptions.NEAREST;
		}
		return premultiplied ? TextureOptions.BILINEAR_PREMULTIPLYALPHA : TextureOptions.BILINEAR;
	}
}
