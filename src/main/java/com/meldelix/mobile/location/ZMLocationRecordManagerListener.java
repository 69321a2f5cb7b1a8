/*
 * Receives the three outcomes of a check-in: accepted with nearby records and reward, refused as
 * already used, or aborted.
 */
package com.meldelix.mobile.location;

import java.util.ArrayList;
import java.util.Map;

public interface ZMLocationRecordManagerListener
{
	public void successfulCheckIn(ZMLocationRecord newCheckIn, ArrayList<ZMLocationRecord> localCheckIns, Map<String, String> reward);
	public void failedCheckedIn(ZMLocationRecord existingCheckIn, ArrayList<ZMLocationRecord> localCheckIns);
	public void checkingAborted();
}
