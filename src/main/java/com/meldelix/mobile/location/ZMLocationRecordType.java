/*
 * Kinds of map record; each index is parcelled and sets the sort order.
 */
package com.meldelix.mobile.location;

public enum ZMLocationRecordType {
	Available(0),
	PastCheckIn(1),
	NewCheckIn(2);
	
	private int _index;
	
	ZMLocationRecordType(int type) {
		_index = type;
	}
	
	public int getIndex() {
		return _index;
	}
	
}
