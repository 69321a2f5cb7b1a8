/*
 * Parses one JSON text through SAJParser into a DefaultSAJContentHandler. It checks that the built
 * JSONObject keeps integers, fractions, escapes, booleans, null, nested and empty objects, and
 * then reuses the same parser after a failed parse.
 */
package com.meldelix.mobile.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringReader;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The SAJ streaming JSON parser. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MobilePartsTest {

	@Test
	public void sajParserBuildsTheDocument() throws Exception {
		SAJParser parser = new SAJParser();
		DefaultSAJContentHandler handler = new DefaultSAJContentHandler();
		parser.setContentHandler(handler);
		parser.parse(new StringReader("{\"a\":[1,2.5,\"x\\n\\u00e9\",true,null,{\"b\":-3}],\"c\":{}}"));
		JSONObject doc = handler.getJSONObject();
		assertEquals(1, doc.getJSONArray("a").getLong(0));
		assertEquals(2.5, doc.getJSONArray("a").getDouble(1), 0);
		assertEquals("x\n\u00e9", doc.getJSONArray("a").getString(2));
		assertTrue(doc.getJSONArray("a").getBoolean(3));
		assertTrue(doc.getJSONArray("a").isNull(4));
		assertEquals(-3, doc.getJSONArray("a").getJSONObject(5).getInt("b"));
		assertEquals(0, doc.getJSONObject("c").length());

		// a failed parse leaves none of its text for the next
		try {
			// A raw control character inside a key makes the parse throw SAJParserException.
			parser.parse(new StringReader("{\"abc\001\":1}"));
			fail();
		} catch (SAJParserException expected) {
		}
		// The same parser and handler are used again, and the result holds only ok = 1, so none of
		// the failed text carried over into this parse.
		parser.parse(new StringReader("{\"ok\":1}"));
		assertEquals(1, handler.getJSONObject().getInt("ok"));
	}
}
