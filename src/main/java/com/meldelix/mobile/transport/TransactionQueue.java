/*
 * Holds pending transactions together with the counters used to order and time their sending.
 * These are a batch number, a per-transaction sequence number that advances by a fixed step from a
 * configured start, a flush flag and the time of the last request. Callers read and set these
 * fields directly; the class derives values itself only in clear and timeToFlush.
 */
package com.meldelix.mobile.transport;

import java.util.ArrayList;

public class TransactionQueue {
	private ArrayList<ZMTransaction> _transactionQueue = new ArrayList<ZMTransaction>();
	private int _batchSequenceNumber;
	private boolean _pendingFlush;
	private int _minFlushInterval;
	private int _maxFlushInterval;
	private int _lastSequenceNumber;
	private int _initialSequenceNumber;
	private long _lastRequestTime;
	private int _incrementValue;

	TransactionQueue(int minFlush, int maxFlush, int initialSequenceNumber, int incrementValue) {
		_minFlushInterval = minFlush;
		_maxFlushInterval = maxFlush;
		_initialSequenceNumber = initialSequenceNumber;
		_incrementValue = incrementValue;
	}
	
	public ArrayList<ZMTransaction> getTransactionQueue() {
		return _transactionQueue;
	}
	
	public void setBatchSequenceNumber(int batchSequenceNumber) {
		_batchSequenceNumber = batchSequenceNumber;
	}

	public void incrementBatchNumber() {
		_batchSequenceNumber++;
	}
	
	public int getBatchSequenceNumber() {
		return _batchSequenceNumber;
	}

	public boolean isPendingFlush() {
		return _pendingFlush;
	}

	public void setPendingFlush(boolean pendingFlush) {
		_pendingFlush = pendingFlush;
	}
	
	public int getMinFlushInterval() {
		return _minFlushInterval;
	}
	
	public int getMaxFlushInterval() {
		return _maxFlushInterval;
	}

	public int getLastSequenceNumber() {
		return _lastSequenceNumber;
	}
	
	public void resetSequenceNumber() {
		_lastSequenceNumber = _initialSequenceNumber;
	}
	
	public void setLastSequenceNumber(int lastSequenceNumber) {
		_lastSequenceNumber = lastSequenceNumber;
	}
	
	/**
	 * Advances by _incrementValue from the current value: a start of 100 and a step of 2 give 100,
	 * 102, 104.
	 */
	public void incrementLastSequenceNumber() {
		_lastSequenceNumber += _incrementValue;
	}
	
	public int getInitialSequenceNumber() {
		return _initialSequenceNumber;
	}

	public long getLastRequestTime() {
		return _lastRequestTime;
	}
	
	public void setLastRequestTime(long lastRequestTime) {
		_lastRequestTime = lastRequestTime;
	}

	/**
	 * Resets the sequence number first. With a non-null exceptId it then keeps only transactions
	 * whose controller-function name equals exceptId, walking backwards so removals don't shift
	 * indexes not yet visited.
	 */
	public void clear(String exceptId) {
		resetSequenceNumber();
		if (exceptId == null) {
			_transactionQueue.clear();
		} else {
			for (int i= _transactionQueue.size() -1 ; i >= 0; i--) {
				ZMTransaction trans = _transactionQueue.get(i);
				if (!exceptId.equals(trans.getControllerFunctionName())) {
					_transactionQueue.remove(i);
				} else {
					// Keeps the next number past every survivor: with start 0, step 1 and kept
					// sequence numbers 3 and 7, it ends at 8.
					_lastSequenceNumber = Math.max(trans.getSequenceNumber() + _incrementValue, _lastSequenceNumber);
				}
			}
		}
	}
	
	public int size() {
		return _transactionQueue.size();
	}

	/**
	 * True once the queue is non-empty and more than the max interval in milliseconds has passed
	 * since _lastRequestTime. While _lastRequestTime is still 0, any non-empty queue qualifies.
	 */
	public boolean timeToFlush() {
		return (_transactionQueue.size() > 0 && 
				System.currentTimeMillis() - getLastRequestTime() > getMaxFlushInterval());
	}
}
