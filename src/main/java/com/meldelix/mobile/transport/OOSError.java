/*
 * Two error states: none, or one tied to transaction sequencing.
 */
package com.meldelix.mobile.transport;

public enum OOSError {
	None, 
	TransactionSequence
}
