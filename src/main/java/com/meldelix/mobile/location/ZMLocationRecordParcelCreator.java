/*
 * Rebuilds records through the Parcel constructor and makes typed arrays; it serves as the record
 * class's CREATOR.
 */
package com.meldelix.mobile.location;

import android.os.Parcel;
import android.os.Parcelable;

public class ZMLocationRecordParcelCreator implements
		Parcelable.Creator<ZMLocationRecord> {

	@Override
	public ZMLocationRecord createFromParcel(Parcel source) {
		return new ZMLocationRecord(source);
	}

	@Override
	public ZMLocationRecord[] newArray(int size) {
		return new ZMLocationRecord[size];
	}

}
