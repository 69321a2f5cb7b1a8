/*
 * Holds one map point with a type and a countdown that starts when the object is made, and can be
 * written to and rebuilt from an Android Parcel. The coordinate constructor leaves the type null,
 * so callers set it before parcelling or printing.
 */
package com.meldelix.mobile.location;

import android.os.Parcel;
import android.os.Parcelable;

public class ZMLocationRecord implements Parcelable
{
	/**
	 * Countdown length in milliseconds, since it is combined with differences of
	 * System.currentTimeMillis.
	 */
	private long _timeLeftAtCreation;
	private long _createdTime;
	
	private double _longitude;
	private double _latitude;
	
	private ZMLocationRecordType _recordType;
	
	/**
	 * Example: a timeLeft of 60000 created 15000 ms ago gives 45000; after 70000 ms it gives 0,
	 * never a negative value.
	 */
	public long getRemainingTime()
	{
		long timeSinceCreation = (System.currentTimeMillis() - _createdTime);
		return Math.max(_timeLeftAtCreation - timeSinceCreation, 0);
	}
	
	public double getLatitude() {
		return _latitude;
	}
	
	public void setLatitude(double latitude) {
		_latitude = latitude;
	}
	
	public double getLongitude() {
		return _longitude;
	}
	
	public void setLongitude(double longitude) {
		_longitude = longitude;
	}
	
	public ZMLocationRecordType getRecordType() {
		return _recordType;
	}
	
	public void setRecordType(ZMLocationRecordType recordType) {
		_recordType = recordType;
	}
	
	public long getCreatedTime() {
		return _createdTime;
	}
	
	/**
	 * A record type must be set first, as getIndex is called on it.
	 */
	public String toString()
	{
		String result = String.format("_createdTime = %d, ", _createdTime);
		result += String.format("_timeLeftAtCreation = %d, ", _timeLeftAtCreation);
		result += String.format("_timeLeftAtCreation = %f, ", _latitude);
		result += String.format("_timeLeftAtCreation = %f, ", _longitude);
		result += String.format("_recordType = %d", _recordType.getIndex());
		
		return result;
	}
	
	public ZMLocationRecord(double longitude, double latitude, long timeLeft)
	{
		_timeLeftAtCreation = timeLeft;
		_createdTime = System.currentTimeMillis();
		
		_longitude = longitude;
		_latitude = latitude;
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them. The creation time is restored
	 * rather than reset, so the countdown continues across parcelling. Type index 0 gives
	 * Available, 1 gives PastCheckIn and any other value gives NewCheckIn.
	 */
	public ZMLocationRecord(Parcel source)
	{
		_timeLeftAtCreation = source.readLong();
		_createdTime = source.readLong();
		
		_longitude = source.readDouble();
		_latitude = source.readDouble();
		
		int recordTypeValue = source.readInt();
		if(recordTypeValue == 0) {
			_recordType = ZMLocationRecordType.Available;
		}
		else if(recordTypeValue == 1) {
			_recordType = ZMLocationRecordType.PastCheckIn;
		}
		else {
			_recordType = ZMLocationRecordType.NewCheckIn;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(_timeLeftAtCreation);
		dest.writeLong(_createdTime);
		
		dest.writeDouble(_longitude);
		dest.writeDouble(_latitude);
		dest.writeInt(_recordType.getIndex());
	}
	
	/**
	 * Android finds this static field by its name when it unparcels records.
	 */
	public static final Parcelable.Creator<ZMLocationRecord> CREATOR = new ZMLocationRecordParcelCreator();

}
