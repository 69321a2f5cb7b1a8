/*
 * Raised by SAJParser.parse for malformed JSON, or wrapping any unexpected failure as its cause.
 */
package com.meldelix.mobile.json;

public class SAJParserException extends Exception {

	private static final long serialVersionUID = -4774713339594854732L;

	public SAJParserException(String message) {
		super(message);
	}

	public SAJParserException(String message, Throwable t) {
		super(message, t);
	}

}
