/*
 * Reads JSON from a Reader one code point at a time and reports it to an optional
 * SAJContentHandler as events: document, object and array boundaries, and string, long, double,
 * boolean and null values, each tagged with the key it was read under. parse skips whitespace and
 * dispatches on the current State; the read helpers consume a token and then pop or replace
 * states. A stack of states and a parallel stack of keys track nesting, so each end event gets
 * back the key its start event had. A single lookahead code point lets numbers stop at their
 * terminator without consuming it. Buffers survive between parse calls unless release is
 * requested.
 */
package com.meldelix.mobile.json;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

public class SAJParser {

	private enum State {
		START_DOCUMENT, END_DOCUMENT, START_ARRAY, ARRAY, START_OBJECT, OBJECT, READ_KEY, SKIP_COLON, READ_VALUE;
	}

	private static final int DEFAULT_BUFFER_SIZE = 1024;

	private static final int DEFAULT_STACK_SIZE = 100;

	private static final int DEFAULT_STRING_BUFFER_SIZE = 2048;

	private static final String EMPTY_STRING = "";

	/**
	 * Only the letters after the first are listed, because readValue has already consumed the 't',
	 * 'f' or 'n' that chose the literal.
	 */
	private static final char[] T_RUE = { 'r', 'u', 'e' };

	private static final char[] F_ALSE = { 'a', 'l', 's', 'e' };

	private static final char[] N_ULL = { 'u', 'l', 'l' };

	private int _inputBufferSize;

	/**
	 * Also the initial capacity of the string buffer; after a non-releasing parse, a buffer that
	 * has grown past this is dropped rather than kept.
	 */
	private final int _maxStringValueBufferReuseSize;

	private SAJContentHandler _contentHandler;

	private boolean _hasLookaheadCodePoint;

	private char[] _inputBuffer;

	/**
	 * _inputBufferLength is 0 before the first read and -1 once the Reader reports end of stream;
	 * _inputBufferIndex is the next unread char.
	 */
	private int _inputBufferIndex;

	private int _inputBufferLength;

	private int _lookaheadCodePoint;

	/**
	 * Key for the value being read; EMPTY_STRING at top level and inside arrays, and reset after
	 * each value so a stale key never leaks to the next one.
	 */
	private String _key;

	/**
	 * Saved keys of the open containers, pushed by pushState and popped by popState to tag
	 * endArray/endObject.
	 */
	private ArrayList<String> _keys;

	private State _state;

	/**
	 * END_DOCUMENT always sits at the bottom; _state mirrors the top entry.
	 */
	private ArrayList<State> _states;

	private StringBuilder _stringValueBuffer;

	public SAJParser() {
		this(DEFAULT_BUFFER_SIZE, DEFAULT_STRING_BUFFER_SIZE);
	}

	/**
	 * Buffers are not allocated here; initialize creates them on the first parse.
	 */
	public SAJParser(int inputBufferSize, int maxStringValueBufferReuseSize) {
		_inputBufferSize = inputBufferSize;
		_maxStringValueBufferReuseSize = maxStringValueBufferReuseSize;
	}

	public SAJContentHandler getContentHandler() {
		return _contentHandler;
	}

	public void setContentHandler(SAJContentHandler contentHandler) {
		_contentHandler = contentHandler;
	}

	public void parse(Reader reader) throws IOException, SAJParserException {
		parse(reader, false);
	}

	/**
	 * With release true every buffer is dropped afterwards; otherwise only the stacks are cleared
	 * and the input and string buffers are kept for the next call.
	 */
	public void parse(Reader reader, boolean release) throws IOException,
			SAJParserException {
		try {
			initialize();

			while (true) {
				// Consuming a code point validates end of input against the state, so -1 reaching
				// this point means the document was complete.
				int ch = getCodePoint(reader, false);

				// End of input ends parsing
				if (ch == -1) {
					break;
				}

				// Skip any whitespace tokens
				if (Character.isWhitespace(ch)) {
					continue;
				}

				// Trace for "[1]": '[' fires startDocument and leaves [END_DOCUMENT, ARRAY,
				// START_ARRAY]; '1' fires longValue and pops back to ARRAY; ']' pops ARRAY, firing
				// endArray and then endDocument; -1 ends the loop.
				switch (_state) {

				case START_DOCUMENT:
					if (ch == '{') {
						popStartDocument();
						pushState(State.START_OBJECT);
					} else if (ch == '[') {
						popStartDocument();
						pushState(State.START_ARRAY);
					} else {
						throw new SAJParserException("Illegal character "
								+ (char) ch);
					}
					break;

				case START_ARRAY:
					// Empty array: the first pop drops START_ARRAY with no event, the second drops
					// ARRAY and fires endArray.
					if (ch == ']') {
						popState();
						popState();
					} else {
						readValue(ch, reader);
					}
					break;

				case START_OBJECT:
					if (ch == '}') {
						popState();
						popState();
					} else {
						readKey(ch, reader);
					}
					break;

				case ARRAY:
					if (ch == ']') {
						popState();
					} else if (ch == ',') {
						// READ_VALUE is popped by the value reader, returning to ARRAY; a ']'
						// arriving in READ_VALUE, as in "[1,]", is rejected by readValue.
						pushState(State.READ_VALUE);
					} else {
						throw new SAJParserException("Illegal character "
								+ (char) ch);
					}
					break;

				case OBJECT:
					if (ch == '}') {
						popState();
					} else if (ch == ',') {
						pushState(State.READ_KEY);
					} else {
						throw new SAJParserException("Illegal character "
								+ (char) ch);
					}
					break;

				case SKIP_COLON:
					if (ch == ':') {
						// The colon swaps SKIP_COLON for READ_VALUE, so the value reader later
						// pops straight back to OBJECT.
						popState();
						pushState(State.READ_VALUE);
					} else {
						throw new SAJParserException("Illegal character "
								+ (char) ch);
					}
					break;

				case READ_KEY:
					readKey(ch, reader);
					break;

				case READ_VALUE:
					readValue(ch, reader);
					break;

				}
			}
		} catch (IOException io_e) {
			throw io_e;
		} catch (SAJParserException sajp_e) {
			throw sajp_e;
		} catch (Exception e) {
			throw new SAJParserException("Unexpected SAJParser failure", e);
		} finally {
			if (release) {
				release();
			} else {
				releaseState();

				// If the string value buff has gotten too big, then release it
				if ((_stringValueBuffer != null)
						&& (_stringValueBuffer.capacity() > _maxStringValueBufferReuseSize)) {
					_stringValueBuffer = null;
				}
			}
		}
	}

	/**
	 * With keepLookahead true the code point is only peeked and returned again by the next call;
	 * with false it is consumed and checked against the document state.
	 */
	private int getCodePoint(Reader reader, boolean keepLookahead)
			throws Exception {
		// If we don't already have the lookahead code point then compute it
		if (!_hasLookaheadCodePoint) {
			// Reload the input buffer if necessary
			while ((_inputBufferLength != -1)
					&& (_inputBufferIndex >= _inputBufferLength)) {
				_inputBufferIndex = 0;
				_inputBufferLength = reader.read(_inputBuffer);
			}

			if (_inputBufferLength <= 0) {
				// End of file
				_lookaheadCodePoint = -1;
			} else {
				char c = _inputBuffer[_inputBufferIndex++];
				// A high surrogate is joined with the next char into one code point, e.g. D83D
				// followed by DE00 gives 0x1F600.
				if ((c >= Character.MIN_HIGH_SURROGATE)
						&& (c <= Character.MAX_HIGH_SURROGATE)) {
					// Multi-char code point. Read next char.
					while ((_inputBufferLength != -1)
							&& (_inputBufferIndex >= _inputBufferLength)) {
						_inputBufferIndex = 0;
						_inputBufferLength = reader.read(_inputBuffer);
					}

					if (_inputBufferLength <= 0) {
						// Unexpected end of file
						throw new SAJParserException(
								"Unexpected EOF, expecting UTF-16 low surrogate");
					}

					char c2 = _inputBuffer[_inputBufferIndex++];

					if (Character.isSurrogatePair(c, c2)) {
						// legal 16-bit surrogate pair
						_lookaheadCodePoint = Character.toCodePoint(c, c2);
					} else {
						// illegal UTF-16 sequence
						throw new SAJParserException(
								"Illegal character, expecting valid UTF-16 surrogate pair");
					}
				} else {
					_lookaheadCodePoint = (int) c;
				}
			}
			_hasLookaheadCodePoint = true;
		}
		int codePoint = _lookaheadCodePoint;

		if (!keepLookahead) {
			// If we're not peeking ahead then perform validation and clear the
			// lookahead.
			if ((codePoint == -1) && (_state != State.END_DOCUMENT)) {
				throw new SAJParserException("Unexpected end of file");
			} else if (_state == State.END_DOCUMENT && codePoint != -1) {
				if (!Character.isWhitespace(codePoint)) {
					throw new SAJParserException("Illegal character "
							+ (char) codePoint);
				}
			}

			_hasLookaheadCodePoint = false;
		}

		return codePoint;
	}

	/**
	 * Containers replace the current state with their START_ state; scalar readers pop the current
	 * state themselves once the value is reported.
	 */
	private void readValue(int ch, Reader reader) throws Exception {
		if (ch == '{') {
			popState();
			pushState(State.START_OBJECT);
		} else if (ch == '[') {
			popState();
			pushState(State.START_ARRAY);
		} else if (ch == '"') {
			readString(reader, true);
		} else if ((ch == 't') || (ch == 'f')) {
			readBoolean(ch, reader);
		} else if (ch == 'n') {
			readNull(ch, reader);
		} else if ((ch == '-') || (Character.isDigit(ch))) {
			readNumber(ch, reader);
		} else {
			throw new SAJParserException("Illegal character " + (char) ch);
		}
	}

	/**
	 * The opening quote has already been consumed. For keys (isValue false) the text is only
	 * returned, and readKey moves the state on.
	 */
	private String readString(Reader reader, boolean isValue) throws Exception {
		while (true) {
			int ch = getCodePoint(reader, false);

			if (ch == '"') {
				// All done!
				break;
			} else if (ch == '\\') {
				// Escape sequence
				readStringEscape(reader);
			} else {
				// Control Characters (0x00-0x1F and 0x7F-0x9F) are illegal.
				if (((ch >= 0x0000) && (ch <= 0x001F))
						|| ((ch >= 0x007F) && (ch <= 0x009F))) {
					throw new SAJParserException("Illegal control character "
							+ (char) ch);
				}

				// Simple character, just write to buffer. This method properly
				// handles U+0000 - U+FFFF as well as UTF32 codePoints.
				_stringValueBuffer.appendCodePoint(ch);
			}
		}

		// End of string. Prepare to return buffer.
		String string = _stringValueBuffer.toString();

		// Clear the buffer for reuse.
		_stringValueBuffer.setLength(0);

		if (isValue) {
			if (_contentHandler != null) {
				_contentHandler.stringValue(_key, string);
			}
			_key = EMPTY_STRING;
			popState();
		}

		return string;
	}

	private void readStringEscape(Reader reader) throws Exception {
		int ch = getCodePoint(reader, false);
		if (ch == '"') {
			_stringValueBuffer.append('"');
		} else if (ch == '\\') {
			_stringValueBuffer.append('\\');
		} else if (ch == '/') {
			_stringValueBuffer.append('/');
		} else if (ch == 'b') {
			_stringValueBuffer.append('\b'); // (0x0008)
		} else if (ch == 'f') {
			_stringValueBuffer.append('\f'); // (0x000C)
		} else if (ch == 'n') {
			_stringValueBuffer.append('\n'); // (0x000A)
		} else if (ch == 'r') {
			_stringValueBuffer.append('\r'); // (0x000D)
		} else if (ch == 't') {
			_stringValueBuffer.append('\t'); // (0x0009)
		} else if (ch == 'u') {
			readStringUnicode(reader);
		} else {
			// All other characters are illegal.
			throw new SAJParserException("Illegal character " + (char) ch);
		}
	}

	/**
	 * Accumulates four hex digits as a UTF-16 unit, e.g. "00e9" gives 0, 0, 14, 9, hence 0xE9; the
	 * result is always in 0..0xFFFF.
	 */
	private void readStringUnicode(Reader reader) throws Exception {

		int codePoint = 0;

		for (int i = 0; i < 4; i++) {
			int ch = getCodePoint(reader, false);

			int v = Character.digit(ch, 16);

			if (v == -1) {
				throw new SAJParserException("Illegal character " + (char) codePoint);
			}

			codePoint <<= 4;
			codePoint += v;
		}

		_stringValueBuffer.appendCodePoint(codePoint);
	}

	/**
	 * Integer, fraction and exponent digits are gathered into separate counters. It peeks so that
	 * the ',', '}', ']' or whitespace ending the number is left for parse to handle.
	 */
	private void readNumber(int firstChar, Reader reader) throws Exception {

		boolean negativeSign = (firstChar == '-');
		long number = 0;

		// Skip first char if negative
		if (!negativeSign) {
			number = Character.digit(firstChar, 10);
		}

		// A leading '-' is not a digit, so "-" followed by '.' or 'e' is rejected below.
		int integerDigitCount = (negativeSign ? 0 : 1);

		boolean hasDecimal = false;
		boolean hasExponent = false;
		boolean hasExponentSign = false;
		boolean negativeExponent = false;

		long decimal = 0;
		int decimalDigitCount = 0;
		int exponent = 0;
		int exponentDigitCount = 0;

		while (true) {
			int ch = getCodePoint(reader, true);

			// End of number parsing
			if ((ch == ',') || (ch == '}') || (ch == ']') || (ch == -1)
					|| Character.isWhitespace(ch)) {
				break;
			}

			// Move past the character we peeked at
			ch = getCodePoint(reader, false);

			int v = Character.digit(ch, 10);

			if (v != -1) {
				if (hasExponent) {
					exponent = (exponent * 10) + v;
					exponentDigitCount++;
				} else if (hasDecimal) {
					decimal = (decimal * 10) + v;
					decimalDigitCount++;
				} else {
					number = (number * 10) + v;
					integerDigitCount++;
				}
			} else if (ch == '.') {
				if (integerDigitCount == 0) {
					throw new SAJParserException("Illegal character "
							+ (char) ch);
				}

				if (hasDecimal || hasExponent) {
					throw new SAJParserException("Illegal character "
							+ (char) ch);
				}

				hasDecimal = true;
			} else if ((ch == 'e') || (ch == 'E')) {
				if (integerDigitCount == 0) {
					throw new SAJParserException("Illegal character "
							+ (char) ch);
				}

				// Not legal to have an exponent without a single decimal digit
				if (hasDecimal && (decimalDigitCount == 0)) {
					throw new SAJParserException("Illegal character "
							+ (char) ch);
				}

				if (hasExponent) {
					throw new SAJParserException("Illegal character "
							+ (char) ch);
				}

				hasExponent = true;
			} else if ((ch == '-') || (ch == '+')) {
				// A sign may appear once, right after 'e' or 'E' and before any exponent digit.
				if (!hasExponent || hasExponentSign || (exponentDigitCount > 0)) {
					throw new SAJParserException("Illegal character "
							+ (char) ch);
				}

				hasExponentSign = true;
				negativeExponent = (ch == '-');

			}
		}

		if (integerDigitCount == 0) {
			// Unsupported number format
			throw new SAJParserException("Unsupported number format.");
		}

		if (hasDecimal && (decimalDigitCount == 0)) {
			// Unsupported number format
			throw new SAJParserException("Unsupported number format.");
		}

		if (hasExponent && (exponentDigitCount == 0)) {
			// Unsupported number format
			throw new SAJParserException("Unsupported number format.");
		}

		if (hasDecimal || hasExponent) {
			// floating point number
			double result = number + (decimal / Math.pow(10, decimalDigitCount));

			if (negativeSign) {
				result *= -1;
			}

			if (hasExponent) {
				// The exponent is applied by repeated multiplication or division by 10, one step
				// per unit of exponent.
				for (int i = 0; i < exponent; i++) {
					// Once the result reaches zero or infinity it cannot change
					if ((result == 0) || Double.isInfinite(result)) {
						break;
					}
					if (negativeExponent) {
						result /= 10;
					} else {
						result *= 10;
					}
				}
			}

			if (_contentHandler != null) {
				_contentHandler.doubleValue(_key, result);
			}
		} else {
			// int or long number
			if (_contentHandler != null) {
				// Without '.' or an exponent the value is reported as a long.
				_contentHandler.longValue(_key, negativeSign ? -number : number);
			}
		}
		_key = EMPTY_STRING;
		// Returns to the enclosing ARRAY or OBJECT, whichever state (START_ARRAY, READ_VALUE) held
		// the value.
		popState();
	}

	/**
	 * Each following code point must match the rest of the literal exactly, so "tru," fails at the
	 * comma.
	 */
	private void readBoolean(int ch, Reader reader) throws Exception {

		char[] rest = null;
		if (ch == 't') {
			rest = T_RUE;
		} else if (ch == 'f') {
			rest = F_ALSE;
		} else {
			throw new SAJParserException("Illegal character " + (char) ch);
		}

		for (int i = 0; i < rest.length; i++) {
			if (getCodePoint(reader, false) != rest[i]) {
				throw new SAJParserException("Illegal character " + (char) ch);
			}
		}

		if (_contentHandler != null) {
			_contentHandler.booleanValue(_key, (ch == 't'));
		}
		_key = EMPTY_STRING;
		popState();
	}

	private void readNull(int ch, Reader reader) throws Exception {

		char[] rest = null;
		if (ch == 'n') {
			rest = N_ULL;
		} else {
			throw new SAJParserException("Illegal character " + (char) ch);
		}

		for (int i = 0; i < rest.length; i++) {
			if (getCodePoint(reader, false) != rest[i]) {
				throw new SAJParserException("Illegal character " + (char) ch);
			}
		}

		if (_contentHandler != null) {
			_contentHandler.nullValue(_key);
		}
		_key = EMPTY_STRING;
		popState();
	}

	/**
	 * The key stays in _key until the value reader or pushState reports and clears it.
	 */
	private void readKey(int ch, Reader reader) throws Exception {
		if (ch == '\"') {
			_key = readString(reader, false);
			popState();
			pushState(State.SKIP_COLON);
		} else {
			throw new SAJParserException("Illegal character " + (char) ch);
		}
	}

	/**
	 * Seeding END_DOCUMENT under START_DOCUMENT means popping the outermost container lands on
	 * END_DOCUMENT, which fires endDocument and allows end of input.
	 */
	private void initialize() {
		if (_keys == null) {
			_keys = new ArrayList<String>(DEFAULT_STACK_SIZE);
		}
		if (_states == null) {
			_states = new ArrayList<State>(DEFAULT_STACK_SIZE);
		}
		if (_inputBuffer == null) {
			_inputBuffer = new char[_inputBufferSize];
		}
		if (_stringValueBuffer == null) {
			_stringValueBuffer = new StringBuilder(_maxStringValueBufferReuseSize);
		}
		_stringValueBuffer.setLength(0);

		_hasLookaheadCodePoint = false;
		_inputBufferIndex = 0;
		_inputBufferLength = 0;

		_keys.clear();
		_key = EMPTY_STRING;

		_states.clear();
		_states.add(State.END_DOCUMENT);
		_states.add(State.START_DOCUMENT);
		_state = State.START_DOCUMENT;
	}

	/**
	 * The next parse reallocates every buffer through initialize.
	 */
	public final void release() {
		releaseState();
		_stringValueBuffer = null;
		_inputBuffer = null;
	}

	/**
	 * initialize recreates the stacks, so a parse after this starts from an empty state.
	 */
	private void releaseState() {
		if (_keys != null) {
			_keys.clear();
		}
		_keys = null;
		_key = null;

		if (_states != null) {
			_states.clear();
		}
		_states = null;
		_state = null;
	}

	/**
	 * For a container the marker goes below the start state, e.g. ARRAY then START_ARRAY, and the
	 * current key is saved. For {"a":[]} startArray("a") is fired here, and endArray("a") later
	 * gets the same key from _keys.
	 */
	private void pushState(State state) throws Exception {
		if (state == State.START_ARRAY) {
			_states.add(State.ARRAY);
			_keys.add(_key);
			if (_contentHandler != null) {
				_contentHandler.startArray(_key);
			}
			_key = EMPTY_STRING;
		} else if (state == State.START_OBJECT) {
			_states.add(State.OBJECT);
			_keys.add(_key);
			if (_contentHandler != null) {
				_contentHandler.startObject(_key);
			}
			_key = EMPTY_STRING;
		}
		_states.add(state);
		_state = state;
	}

	/**
	 * Events fire only when an ARRAY or OBJECT marker is popped; popping START_, READ_ or
	 * SKIP_COLON states is silent.
	 */
	private void popState() throws Exception {
		if (_state == State.ARRAY) {
			if (_contentHandler != null) {
				_contentHandler.endArray(_keys.remove(_keys.size() - 1));
			}
		} else if (_state == State.OBJECT) {
			if (_contentHandler != null) {
				_contentHandler.endObject(_keys.remove(_keys.size() - 1));
			}
		}
		_states.remove(_states.size() - 1);
		_state = _states.get(_states.size() - 1);

		if ((_state == State.END_DOCUMENT) && (_contentHandler != null)) {
			_contentHandler.endDocument();
		}
	}

	/**
	 * Exposes END_DOCUMENT without going through popState, which would otherwise fire endDocument
	 * right after startDocument.
	 */
	private void popStartDocument() throws Exception {
		if (_contentHandler != null) {
			_contentHandler.startDocument();
		}
		_states.remove(_states.size() - 1);
		_state = _states.get(_states.size() - 1);
	}

}
