/*
 * Turns a JSON document read from a Reader into an org.json tree using Jackson's streaming parser.
 * startDocument reads the first token and hands the parser to parseJSONObject or parseJSONArray,
 * which call each other for nested containers and convert each scalar token to an org.json value.
 * The finished root is kept in one of two fields and read back through the getters, which return
 * null until a parse succeeds.
 */
package com.meldelix.mobile.json;

import android.util.Log;

import java.io.IOException;
import java.io.Reader;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DefaultJacksonParser {

  private static final String TAG = DefaultJacksonParser.class.getSimpleName();

  /**
   * After a successful parse exactly one of these holds the root; both stay null when the document
   * starts with neither an object nor an array.
   */
  private JSONArray _topArray;
  private JSONObject _topObject;


  public DefaultJacksonParser() {
    reset();
  }

  private void reset() {
    _topArray = null;
    _topObject = null;
  }

  public final JSONArray getJSONArray() {
    return _topArray;
  }

  public final JSONObject getJSONObject() {
    return _topObject;
  }

  public final void startDocument(Reader gameStateData) throws JsonParseException {
    reset();

    JsonFactory f = new JsonFactory();
    JsonParser jp = null;

    try {
      // the reader is always closed; a failure while closing is reported as a parse failure
      try {
        jp = f.createJsonParser(gameStateData);

        JsonToken first = jp.nextToken();
        if(JsonToken.START_OBJECT == first) {
          _topObject = parseJSONObject(jp);
        } else if (JsonToken.START_ARRAY == first) {
          _topArray = parseJSONArray(jp);
        }
      } finally {
        if (gameStateData != null) {
          gameStateData.close();
        }
      }
    } catch (Exception e) {
      Log.e(TAG, "Parsing failed: " + e.toString());

      // Drops any partly built root so the getters report no result after a failure, then rethrows
      // with the parser's last token location when a parser was created.
      reset();

      throw new JsonParseException(e.toString(), jp == null ? null : jp.getTokenLocation(), e);
    }
  }

  /**
   * Expects the parser to have just consumed START_OBJECT. Each pass reads the field name token,
   * then the value token; nested calls consume through their own closing token, so the loop next
   * sees this object's END_OBJECT.
   */
  public final JSONObject parseJSONObject(JsonParser jp) throws IOException, JSONException {
      JSONObject o = new JSONObject();
      JsonToken jt;

      while (JsonToken.END_OBJECT != jp.nextToken()) {
        String currentName = jp.getCurrentName();
        jt = jp.nextToken();

        if (JsonToken.START_OBJECT == jt) {
          o.put(currentName, parseJSONObject(jp));
        } else if (JsonToken.START_ARRAY == jt) {
          o.put(currentName, parseJSONArray(jp));
        } else if (JsonToken.VALUE_NUMBER_INT == jt) {
          // getIntValue throws when the number is outside int range, e.g. 3000000000 is above
          // 2147483647, so such a value is stored as a long instead.
          try {
            o.put(currentName, jp.getIntValue());
          } catch (JsonParseException e) {
            o.put(currentName, jp.getLongValue());
          }
        } else if (JsonToken.VALUE_NUMBER_FLOAT == jt) {
          o.put(currentName, jp.getDoubleValue());
        } else if (JsonToken.VALUE_STRING == jt) {
          o.put(currentName, jp.getText());
        } else if ((JsonToken.VALUE_TRUE == jt) || (JsonToken.VALUE_FALSE == jt)) {
          o.put(currentName, jp.getBooleanValue());
        } else {
          // Null tokens and any other token not matched above are stored as JSONObject.NULL.
          o.put(currentName, JSONObject.NULL);
        } 
      }

      return o;
  }

  /**
   * Same loop shape as parseJSONObject but without field names, so it expects START_ARRAY to have
   * just been consumed.
   */
  public final JSONArray parseJSONArray(JsonParser jp) throws IOException, JSONException {
    JSONArray a = new JSONArray();
    JsonToken jt;

    while (JsonToken.END_ARRAY != jp.nextToken()) {
      jt = jp.getCurrentToken();

      if (JsonToken.START_OBJECT == jt) {
        a.put(parseJSONObject(jp));
      } else if (JsonToken.START_ARRAY == jt) {
        a.put(parseJSONArray(jp));
      } else if (JsonToken.VALUE_NUMBER_INT == jt) {
        // JSON numbers are not clearly typed, so try int first and fall back to long
        try {
          a.put(jp.getIntValue());
        } catch (JsonParseException e) {
          a.put(jp.getLongValue());
        }
      } else if (JsonToken.VALUE_NUMBER_FLOAT == jt) {
        a.put(jp.getDoubleValue());
      } else if (JsonToken.VALUE_STRING == jt) {
        a.put(jp.getText());
      } else if ((JsonToken.VALUE_TRUE == jt) || (JsonToken.VALUE_FALSE == jt)) {
        a.put(jp.getBooleanValue());
      } else {
        a.put(JSONObject.NULL);
      }
    }
    
    return a;
  }


}
