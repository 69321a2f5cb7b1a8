/*
 * Static memory-usage print hook; calling printMemoryUsage has no effect.
 */
package com.meldelix.dreamheights.debug;

public class MemoryTrace {
	public static void printMemoryUsage()
	{
	}
}
