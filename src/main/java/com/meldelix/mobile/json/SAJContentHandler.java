/*
 * Callbacks a streaming JSON reader fires in document order as it meets each container boundary
 * and each scalar value. Every method may throw any Exception.
 */
package com.meldelix.mobile.json;

public interface SAJContentHandler {

	public abstract void startDocument() throws Exception;
	
	public abstract void endDocument() throws Exception;
	
	public abstract void startArray(String arrayKey) throws Exception;
	
	public abstract void endArray(String arrayKey) throws Exception;
	
	public abstract void startObject(String objectKey) throws Exception;
	
	public abstract void endObject(String objectKey) throws Exception;
	
	/**
	 * Value callbacks carry the member's key with the value; DefaultSAJContentHandler ignores that
	 * key for array elements.
	 */
	public abstract void stringValue(String key, String value) throws Exception;
	
	public abstract void doubleValue(String key, double value) throws Exception;
	
	public abstract void longValue(String key, long value) throws Exception;
	
	public abstract void booleanValue(String key, boolean value) throws Exception;
	
	public abstract void nullValue(String key) throws Exception;

}
