/*
 * Runs a location check-in. checkIn asks the best enabled provider for fixes, and
 * onLocationChanged takes the first fix with accuracy under MIN_ACCURACY, stops updates and posts
 * its coordinates as a transaction. The transaction callbacks then parse the reply. The reply
 * carries a grid size, nearby past check-ins and a status, and the status selects the success
 * path, the already-used path or an abort. Each of those paths ends in one listener callback. Grid
 * size, the record list, the accepted or refused record and the reward stay in fields after a
 * reply, so a listener set later receives the last result at once.
 */
package com.meldelix.mobile.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.meldelix.mobile.transport.ZMTransaction;
import com.meldelix.mobile.transport.ZMTransactionListener;
import com.meldelix.mobile.transport.ZMTransactionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZMLocationRecordManager implements LocationListener, ZMTransactionListener
{
	private static final String TAG = ZMLocationRecordManager.class.getSimpleName();
	
	/**
	 * Fixes whose accuracy is this value or more are ignored, and updates keep running.
	 */
	private static final int MIN_ACCURACY = 1000;
	
	private static final String DEFAULT_CONTROLLER_NAME = "LocationRecordController";
	private static final String FUNCTION_NAME = "recordLocation";
	
	private static final String STATUS = "status";
	private static final String REWARD = "reward";
	private static final String SUCCESS = "success";
	private static final String ALREADY_USED = "already_used";
	
	private static final String GRID_SIZE = "gridSize";
	private static final String LOCATIONS = "locations";
	private static final String LONGITUDE = "longitude";
	private static final String LATITIDUE = "latitude";
	private static final String TIME_LEFT = "timeLeft";
	
	/**
	 * When null, DEFAULT_CONTROLLER_NAME is used for sending.
	 */
	private String _controllerName;
	
	/**
	 * Replaced by each reply that has a locations array, and kept from the earlier reply
	 * otherwise. Holds the PastCheckIn records from the reply, the Available fill-in cells and,
	 * after a success, one NewCheckIn.
	 */
	private ArrayList<ZMLocationRecord> _existingRecords;
	/**
	 * Set only on success and cleared on failure; setListener uses it to choose which result to
	 * replay.
	 */
	private ZMLocationRecord _checkInRecord;
	/**
	 * The existing record found in the sent cell when the reply was already_used.
	 */
	private ZMLocationRecord _desiredCheckInRecord;
	
	private ZMLocationRecordManagerListener _listener;
	
	private Context _context;
	
	private LocationManager _locationManager;
	private ZMTransactionManager _transactionManager;
	
	/**
	 * Cell size from the last reply. It is 0 until a reply arrives or when a reply has no
	 * gridSize, and then every coordinate maps to cell 0.
	 */
	private int _gridSize;
	/**
	 * Null when the last success reply had no reward object.
	 */
	private Map<String, String> _rewardInfo;
	
	public ZMLocationRecordManager(Context context, ZMTransactionManager transactionManager)
	{
		_context = context;
		_locationManager = (LocationManager)_context.getSystemService(Context.LOCATION_SERVICE);
		_transactionManager = transactionManager;
	}

	public void setListener(ZMLocationRecordManagerListener listener)
	{
		// A null listener is ignored, so use removeListener to detach. If a reply has already
		// filled _existingRecords, the new listener is called at once: with success when
		// _checkInRecord is set, with failure otherwise. clearExistingRecords stops this replay.
		if(listener != null)
		{
			_listener = listener;
			if(_existingRecords != null)
			{
				if(_checkInRecord != null)
				{
					_listener.successfulCheckIn(_checkInRecord, _existingRecords, _rewardInfo);
				}
				else
				{
					_listener.failedCheckedIn(_desiredCheckInRecord, _existingRecords);
				}
			}
		}
	}
	
	public void removeListener(ZMLocationRecordManagerListener listener)
	{
		// Detaches only when given the current listener, so a stale listener cannot remove a newer
		// one.
		if(_listener == listener)
			_listener = null;
	}
	
	public void setControllerName(String name)
	{
		_controllerName = name;
	}
	
	public String getControllerName()
	{
		return _controllerName;
	}
	
	public Map<String, String> getRewardInfo()
	{
		return _rewardInfo;
	}
	
	private String determineBestProvider() {
		// Uses default Criteria and enabled providers only; returns null when no provider is
		// enabled.
		return _locationManager.getBestProvider(new Criteria(), true);
	}
	
	public void checkIn()
	{
		try {
			// Removing this listener first keeps repeated calls from stacking registrations. Zero
			// minimum time and distance deliver every fix until onLocationChanged accepts one.
			// With no enabled provider or no location permission, the listener is told of an abort
			// straight away.
			_locationManager.removeUpdates(this);
			String provider = determineBestProvider();
			if(provider != null) {
				_locationManager.requestLocationUpdates(provider, 0, 0.0f, this);
			} else {
				notifyListenerOfAbortion();
			}
		}
		catch(SecurityException se) {
			Log.e(TAG, "Unable to get location due to incorrect permissions");
			notifyListenerOfAbortion();
		}
	}
	
	public void clearExistingRecords()
	{
		_existingRecords = null;
	}
	
	public boolean locationProvidersAvailable()
	{
		return determineBestProvider() != null;
	}
	
	public int gridX(double longitude)
	{
		// Cell column counted from longitude -180. Example with _gridSize 10: longitude -0.1 gives
		// floor(69 * 179.9 / 10) = floor(1241.31) = 1241.
		return (_gridSize == 0) ? 0 : (int)Math.floor(69 * (longitude + 180) / _gridSize);
	}

	public int gridY(double latitude)
	{
		// Cell row counted from latitude -90. With _gridSize 10, latitude 51.5 gives floor(69 *
		// 141.5 / 10) = floor(976.35) = 976.
		return (_gridSize == 0) ? 0 : (int)Math.floor(69 * (latitude + 90) / _gridSize);
	}
	
	public Location gridCellCentre(Location aLocation)
	{
		int gridX  = gridX(aLocation.getLongitude());
		int gridY = gridY(aLocation.getLatitude());
	
		Location gridCellLocation = new Location(LocationManager.PASSIVE_PROVIDER);

		// Adding 0.5 to the cell indices before converting back gives the middle of the cell
		// rather than its lower corner.
		gridCellLocation.setLongitude(longitudeForGridX(gridX + 0.5f));
		gridCellLocation.setLatitude(latitudeForGridY(gridY + 0.5f));

		return gridCellLocation;
	}
	
	private void sendCheckInTransaction(Location location)
	{
		// Only the two coordinates are sent, and the reply is later matched to its cell by reading
		// them back from the transaction. A JSON error, such as a non-finite coordinate, aborts
		// the check-in.
		try {
			JSONObject json = new JSONObject();
			
			json.put(LONGITUDE, location.getLongitude());
			json.put(LATITIDUE, location.getLatitude());
			
			ZMTransaction transaction = new ZMTransaction(json, this);
			if(_controllerName != null) {
				transaction.setControllerName(_controllerName);
			} else {
				transaction.setControllerName(DEFAULT_CONTROLLER_NAME);
			}
			transaction.setFunctionName(FUNCTION_NAME);
			transaction.setListener(this);
			
			_transactionManager.addTransaction(transaction, false);
		}
		catch(JSONException je) {
			Log.e(TAG, "Unable to send check in transaction due to JSON error");
			notifyListenerOfAbortion();
		}
	}
	
	private double longitudeForGridX(float x) {
		// Inverse of gridX: with _gridSize 10, x = 1241.5 gives 12415 / 69 - 180, about -0.0725.
		// The arithmetic runs in float before widening to double, and a _gridSize of 0 gives -180.
		return _gridSize * x / 69 - 180;
	}

	private double latitudeForGridY(float y) {
		return _gridSize * y / 69 - 90;
	}
	
	// Adds an Available record for every unoccupied cell of the 5x5 block centred on the given record.
	private void appendEmptyCellGridToLocationRecords(ArrayList<ZMLocationRecord> records, ZMLocationRecord centralRecord) {
		int gridRadius = 2;
		int gridSize = 2 * gridRadius + 1;
		
		int centerX = gridX(centralRecord.getLongitude());
		int centerY = gridY(centralRecord.getLatitude());
		
		boolean[][] checkInRegionsOccupied = new boolean[gridSize][gridSize];
		// The central record's own cell is never filled, even when the central record is not in
		// records.
		checkInRegionsOccupied[gridRadius][gridRadius] = true;
		
		for(ZMLocationRecord record : records) {
			// Shifts cell offsets into array indices: with centre (1241, 976), a record in cell
			// (1242, 975) lands at [3][1]. Records outside the 5x5 block are skipped.
			int x = gridX(record.getLongitude()) - centerX + gridRadius;
			int y = gridY(record.getLatitude()) - centerY + gridRadius;
			if(x < gridSize && x >= 0 && y < gridSize && y >= 0) {
				checkInRegionsOccupied[x][y] = true;
			}
		}
		
		// Each unoccupied cell gets a new Available record at its middle with zero time left, so
		// at most 24 records are added.
		for(int indX = -gridRadius; indX < gridRadius + 1; indX++) {
			for(int indY = -gridRadius; indY < gridRadius + 1; indY++) {
				if(checkInRegionsOccupied[gridRadius + indX][gridRadius + indY] == false) {
					double longitude = longitudeForGridX(centerX + indX + 0.5f);
					double latitude = latitudeForGridY(centerY + indY + 0.5f);
					ZMLocationRecord record = new ZMLocationRecord(longitude, latitude, 0);
					record.setRecordType(ZMLocationRecordType.Available);
					records.add(record);
				}
			}
		}
		
		outputGridValues(checkInRegionsOccupied, gridSize, gridSize);
	}
	
	private void outputGridValues(boolean[][] checkInRegionsOccupied, int width, int height) {
		StringBuilder builder = new StringBuilder();
		
		for(int indX = 0; indX < width; indX++) {
			for(int indY = 0; indY < height; indY++) {
				if(checkInRegionsOccupied[indX][indY]) {
					builder.append("t");
				} else {
					builder.append("f");
				}
			}
			builder.append(" | ");
		}
	}
	
	private void convertReward(JSONObject json) 
	{
		// Flattens the reply's reward object into a string map, taking each value through
		// optString. A missing or non-object reward sets _rewardInfo to null. An empty object
		// yields an empty map, because names() returns null for it.
		JSONObject rewardValue = json.optJSONObject(REWARD);
		if(rewardValue == null)
		{
			this._rewardInfo = null;
		}
		else
		{
			Map<String, String> rewardMap = new HashMap<String, String>();
			
			JSONArray rewardKeys =  rewardValue.names();
			
			for(int indexer = 0; rewardKeys != null && indexer < rewardKeys.length(); indexer++ )
			{
				String key = rewardKeys.optString(indexer);
				String value = rewardValue.optString(key);
				
				rewardMap.put(key,  value);
			}
			
			this._rewardInfo = rewardMap;
		}
		
		
	}
	
	private void sortCheckInRecords(ArrayList<ZMLocationRecord> records) {
		if(records != null) {
			// Orders by type index, so Available comes first and NewCheckIn last. Collections.sort
			// is stable, so records of one type keep their order.
			Collections.sort(records, new ZMLocationRecordComparator());
		}
	}
	
	private void determineGridSize(JSONObject json) {
		_gridSize = json.optInt(GRID_SIZE);
	}
	
	private void extractExistingRecords(JSONObject json) {
		// Every entry becomes a PastCheckIn record; missing coordinates read as NaN and a missing
		// timeLeft as 0. A reply without a locations array leaves the old list in place.
		JSONArray locations = json.optJSONArray(LOCATIONS);
		if(locations != null) {
			_existingRecords = new ArrayList<ZMLocationRecord>();
			
			for(int indexer = 0; indexer < locations.length(); indexer++) {
				JSONObject location = locations.optJSONObject(indexer);
				
				double longitude = location.optDouble(LONGITUDE);
				double latitude = location.optDouble(LATITIDUE);
				long timeLeft = location.optLong(TIME_LEFT);
				
				ZMLocationRecord record = new ZMLocationRecord(longitude, latitude, timeLeft);
				record.setRecordType(ZMLocationRecordType.PastCheckIn);
				
				_existingRecords.add(record);
			}
		}
	}
	
	/**
	 * Matches by grid cell, not exact coordinates, and returns the first match. Returns null when
	 * _existingRecords is null.
	 */
	private ZMLocationRecord findExistingRecord(int sentGridX, int sentGridY) {
		if(_existingRecords == null) {
			return null;
		}
		for(ZMLocationRecord nextRecord : _existingRecords) {
			int possibleGridX = gridX(nextRecord.getLongitude());
			int possibleGridY = gridY(nextRecord.getLatitude());
			
			if(possibleGridX == sentGridX && possibleGridY == sentGridY) {
				return nextRecord;
			}
		}
		return null;
	}
	
	private void notifyListenerOfAbortion() {
		if(_listener != null) {
			_listener.checkingAborted();
		}
	}
	
	private void notifyListenerOfSuccess() {
		if(_listener != null) {
			_listener.successfulCheckIn(_checkInRecord, _existingRecords, _rewardInfo);
		}
	}
	
	/**
	 * If no existing record lies in the sent cell, _checkInRecord keeps whatever it held before
	 * and the block is centred on that value, if there is one.
	 */
	private void processCheckInSuccess(JSONObject json, int sentGridX, int sentGridY) {
		ZMLocationRecord possibleRecord = findExistingRecord(sentGridX, sentGridY);
		if(possibleRecord != null) {
			// The matched record is the same object held in _existingRecords, so its type change
			// shows in the list and puts it last after sorting.
			possibleRecord.setRecordType(ZMLocationRecordType.NewCheckIn);

			_checkInRecord = possibleRecord;
		}
		
		// Both checks are needed: _checkInRecord can be null on a first success with no match, and
		// _existingRecords is null when no reply has carried locations.
		if(_checkInRecord != null && _existingRecords != null) {
			appendEmptyCellGridToLocationRecords(_existingRecords, _checkInRecord);
		}
		sortCheckInRecords(_existingRecords);
		
		// The reward is converted only on success; a failure leaves the previous _rewardInfo as it
		// was.
		convertReward(json);

		notifyListenerOfSuccess();
	}

	private void notifyListenerOfFailure() {
		if(_listener != null) {
			_listener.failedCheckedIn(_desiredCheckInRecord, _existingRecords);
		}
	}
	
	private void moveDesiredRecordToEnd()
	{
		if(_desiredCheckInRecord != null && _existingRecords != null)
		{
			// ZMLocationRecord does not override equals, so remove takes out this exact object.
			// Re-adding it makes it the last entry after the type sort, even though it is a
			// PastCheckIn.
			_existingRecords.remove(_desiredCheckInRecord);
			_existingRecords.add(_desiredCheckInRecord);
		}
	}
	
	private void processCheckInFailure(JSONObject json, int sentGridX, int sentGridY) {
		// Cleared so that setListener replays this failure rather than an earlier success.
		_checkInRecord = null;
		
		ZMLocationRecord possibleRecord = findExistingRecord(sentGridX, sentGridY);
		// When nothing lies in the sent cell, _desiredCheckInRecord keeps its earlier value and no
		// cells are filled in.
		if(possibleRecord != null) {
			_desiredCheckInRecord = possibleRecord;

			appendEmptyCellGridToLocationRecords(_existingRecords, _desiredCheckInRecord);
		}
		
		sortCheckInRecords(_existingRecords);
		moveDesiredRecordToEnd();
		
		notifyListenerOfFailure();
	}
	
	private void processCheckInBasedOnStatus(JSONObject json, int sentGridX, int sentGridY) {
		// An empty or missing status aborts. A non-empty status other than success or
		// already_used, compared without case, produces no callback.
		String status = json.optString(STATUS);

		if(!TextUtils.isEmpty(status)) {
			if(SUCCESS.equalsIgnoreCase(status)) {
				processCheckInSuccess(json, sentGridX, sentGridY);
			} else if(ALREADY_USED.equalsIgnoreCase(status)) {
				processCheckInFailure(json, sentGridX, sentGridY);
			}
		} else {
			notifyListenerOfAbortion();
		}
	}
	
	private int extractSentXFromTransaction(ZMTransaction transaction)
	{
		// The cell is computed from the coordinates that were sent, using the grid size just read
		// from the reply.
		double longitude = transaction.getParameters().optDouble(LONGITUDE);
		return gridX(longitude);
	}
	
	private int extractSentYFromTransaction(ZMTransaction transaction)
	{
		double latitude = transaction.getParameters().optDouble(LATITIDUE);
		return gridY(latitude);
	}
	
	private void processCheckInResult(ZMTransaction transaction, JSONObject json) {
		// The grid size must be read before any cell is computed, and the records extracted before
		// they are searched. A null reply produces no callback.
		if(json != null) {
			determineGridSize(json);
			extractExistingRecords(json);
			
			processCheckInBasedOnStatus(json, extractSentXFromTransaction(transaction), extractSentYFromTransaction(transaction));
		}
	}
	
	public void onLocationChanged(Location location)
	{
		if(location != null && location.getAccuracy() < MIN_ACCURACY) {
			// Updates stop before sending, so only one transaction goes out per accepted fix.
			_locationManager.removeUpdates(this);

			sendCheckInTransaction(location);
		}
	}

	public void onProviderDisabled(String provider)
	{
		Log.w(TAG, String.format("%s is disabled...", provider));
		
		// Stops updates without telling the listener; calling checkIn again registers anew.
		_locationManager.removeUpdates(this);
	}

	public void onProviderEnabled(String provider) { }

	public void onStatusChanged(String provider, int status, Bundle extras) { }
	
	private class ZMLocationRecordComparator implements Comparator<ZMLocationRecord>
	{
		public int compare(ZMLocationRecord lr1, ZMLocationRecord lr2)
		{
			// Compares only the type index.
			return lr1.getRecordType().getIndex() < lr2.getRecordType().getIndex() ? -1
					: lr1.getRecordType().getIndex() > lr2.getRecordType().getIndex() ? 1
							: 0;     
		}
	}

	@Override
	public void succeededWithResult(JSONObject json, ZMTransaction transaction) {
		processCheckInResult(transaction, json);
	}

	@Override
	public void failedWithResult(JSONObject json, ZMTransaction transaction) {
		// A transport failure and exhausted retries both end as an abort with no record data.
		notifyListenerOfAbortion();
	}

	@Override
	public void maxRetriesReached(ZMTransaction transaction) {
		notifyListenerOfAbortion();
	}
}
