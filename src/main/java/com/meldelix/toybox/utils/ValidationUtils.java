package com.meldelix.toybox.utils;

import android.util.Log;

/*
 * Utilities to validate values.
 */
public class ValidationUtils
{	
	/*
	 * Validate the basic aspects of an email address.
	 * Check for a '@', followed by a '.'.
	 */
	public static boolean isValidEmailAddress(String email_address) 
	{
		if (email_address == null)
			return false;
		
		boolean is_valid = false;
		int atsign_index = -1;
		int dot_index = -1;
		int length = email_address.length();
		
		// Check the string length
		if (length < 6 || length > 100)
			return false;
		
        // Find the first at sign
		atsign_index = email_address.indexOf("@");
		
		// Verify the at sign is valid
		if (atsign_index >= 0 && atsign_index < length)
			dot_index = email_address.substring(atsign_index, length).indexOf(".");
		else
			return false;
		
		// Check for valid indices
		if ((atsign_index != -1) && (atsign_index >= 1) && ((length - atsign_index) >= 5) && 
			(dot_index != -1) && (dot_index >= 2) && ((length - atsign_index - dot_index) >= 3))
			is_valid = true;
		
		return is_valid;
	}
	
	/**
	 * Not implemented yet; always returns false.
	 * @param phone_number
	 * @return boolean
	 */
	public static boolean isValidPhoneNumber(String phone_number)
	{
		Log.i("ValidationUtils", "Not yet implemented");		
		return false;
	}
	
	/**
	 * Remove any ()-+. and whitespace characters from a phone number.
	 * @param phone_number
	 * @return The given string with characters removed
	 */
	public static String stripPhoneNumber(String phone_number)
	{
		// Throws NullPointerException on null input; letters and digits are kept.
		return phone_number.replaceAll("\\(|\\)|\\-|\\+|\\.|\\s", "");
	}

}
