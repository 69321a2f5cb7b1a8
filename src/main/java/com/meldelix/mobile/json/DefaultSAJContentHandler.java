/*
 * Builds an org.json tree from streamed JSON events. _topObject and _topArray hold the container
 * currently being filled, and _objectStack holds the containers that enclose it. Each start call
 * attaches a new container to the current one, pushes the current one and makes the new one
 * current; each end call pops back to the parent, and value calls add to the current container.
 * startDocument must come first, since it creates the stack.
 */
package com.meldelix.mobile.json;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DefaultSAJContentHandler implements SAJContentHandler {

    private static final int DEFAULT_STACK_SIZE = 50;
    
    private ArrayList<Object> _objectStack;
    private JSONArray _topArray;
    private JSONObject _topObject;

    private void reset() {
        _objectStack = new ArrayList<Object>(DEFAULT_STACK_SIZE);
        _topArray = null;
        _topObject = null;
    }
    
    public final JSONArray getJSONArray() {
        return _topArray;
    }
    
    public final JSONObject getJSONObject() {
        return _topObject;
    }

	@Override
	public final void startDocument() {
        reset();
	}

	@Override
	public final void endDocument() {
        _objectStack = null;
	}

	@Override
	public final void startArray(String arrayKey) throws JSONException {
        JSONArray newArray = new JSONArray();
        // With no current container, as for the root, nothing is attached or pushed and the new
        // array simply becomes current.
        if (_topObject != null) {
            _topObject.put(arrayKey, newArray);
            _objectStack.add(_topObject);
        } else if (_topArray != null) {
            _topArray.put(newArray);
            _objectStack.add(_topArray);
        }
        _topObject = null;
        _topArray = newArray;
	}

	@Override
	public final void endArray(String arrayKey) {
		// Closing the root finds the stack empty and leaves the root current, so a getter returns
		// it afterwards. Example: startObject(null), startArray("a"), longValue(null, 1),
		// endArray, endObject pushes the root object, appends 1 to the array, pops the object back
		// and leaves it current, giving {"a":[1]}.
		if (_objectStack.size() != 0)
		{
			_topArray = null;
			_topObject = null;
			Object o = _objectStack.remove(_objectStack.size()-1);
			if (o instanceof JSONObject)
			{
				_topObject = (JSONObject) o;
			}
			else if (o instanceof JSONArray)
			{
				_topArray = (JSONArray) o;
			}
		}
	}

	@Override
	public final void startObject(String key) throws JSONException
	{
		JSONObject newObject = new JSONObject();
		if (_topObject != null) {
			_topObject.put(key, newObject);
			_objectStack.add(_topObject);
		} else if (_topArray != null) {
			_topArray.put(newObject);
			_objectStack.add(_topArray);
		}
		_topObject = newObject;
		_topArray = null;
	}
	
	@Override
	public void endObject(String key) {
		if (_objectStack.size() != 0)
		{
			_topObject = null;
			_topObject = null;
			Object o = _objectStack.remove(_objectStack.size()-1);
			if (o instanceof JSONObject)
			{
				_topObject = (JSONObject) o;
			}
			else if (o instanceof JSONArray)
			{
				_topArray = (JSONArray) o;
			}
		}
	}

	@Override
	public void stringValue(String key, String value) throws JSONException {
		// The key is used only inside an object; in an array it is ignored and the value appended,
		// and with no current container the value is dropped.
		if (_topObject != null) {
			_topObject.put(key, value);
		} else if (_topArray != null) {
			_topArray.put(value);
		}
	}

	@Override
	public final void doubleValue(String key, double value) throws JSONException {
		if (_topObject != null) {
			_topObject.put(key, value);
		} else if (_topArray != null) {
			_topArray.put(value);
		}
	}

	@Override
	public final void longValue(String key, long value) throws JSONException {
		if (_topObject != null) {
			_topObject.put(key, value);
		} else if (_topArray != null) {
			_topArray.put(value);
		}
	}
	
	@Override
	public final void booleanValue(String key, boolean value) throws JSONException {
		if (_topObject != null) {
			_topObject.put(key, value);
		} else if (_topArray != null) {
			_topArray.put(value);
		}
	}
	
	@Override
	public final void nullValue(String key) throws JSONException {
		if (_topObject != null) {
			_topObject.put(key, JSONObject.NULL);
		} else if (_topArray != null) {
			_topArray.put(JSONObject.NULL);
		}
	}

}
