// Stand-in for the AndEngine TexturePacker extension's TexturePackParseException.
package org.andengine.extension.texturepacker.opengl.texture.util.texturepacker.exception;

public class TexturePackParseException extends Exception {
	private static final long serialVersionUID = 1L;

	public TexturePackParseException(final String pMessage) {
		super(pMessage);
	}

	public TexturePackParseException(final String pMessage, final Throwable pCause) {
		super(pMessage, pCause);
	}
}
