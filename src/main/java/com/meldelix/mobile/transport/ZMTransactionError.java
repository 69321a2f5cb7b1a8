package com.meldelix.mobile.transport;

/**
 * Data structure to hold information for an error code received by the server.
 */
public class ZMTransactionError {
	
	/**
	 * These values fit in a byte. _code below is an int holding the server's own code, not
	 * necessarily one of these constants.
	 */
	public static final byte ERROR_UNDEFINED = 0x00;		// Undefined error
	public static final byte ERROR_AUTH = 0x01;				// Authentication error
	public static final byte ERROR_MAINTENANCE = 0x02;		// Maintenance / out of service error
	public static final byte ERROR_OTHER = 0x03;			// Any other error
	
	/**
	 * The fields are public and mutable; the no-argument constructor leaves them at 0 and null.
	 */
	public int _code;										// Error code from the server
	public String _domain;									// The error domain from the server
	public String _message;									// The error message from the server
	
	public ZMTransactionError()
    {

    }

	public ZMTransactionError(String domain, int code, String msg)
	{
		_domain = domain;
		_code = code;
		_message = msg;
	}
	
	@Override
	public String toString()
	{
		// The output has the form "domain:code:message"; unset strings print as "null".
		return _domain + ":" + _code + ":" + _message;
	}

}
