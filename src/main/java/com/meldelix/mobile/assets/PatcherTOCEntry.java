package com.meldelix.mobile.assets;

/**
 * Wrapper class to hold the toc information of one rsrc file
 */
public class PatcherTOCEntry {
	public String _md5;
	public String _filename;
	public int _size;
	
	public PatcherTOCEntry(String md5, String filename, int size) {
		_md5 = md5;
		_filename = filename;
		_size = size;
	}
	
	/**
	 * Compares the hashsum in two entries
	 * @param other other entry
	 * @return true if hashsum is equal
	 */
	public boolean checksumMatches(PatcherTOCEntry other) {
		// Throws NullPointerException when the other entry has a null checksum; the comparison
		// ignores case.
		return other != null && other._md5.equalsIgnoreCase(_md5);
	}
	
	public String getHashedFilename() {
		// Keeps the last extension, so "a/b.png" with checksum "abc" becomes "abc.png"; without a
		// dot the name is just the checksum.
		int pos = _filename.lastIndexOf('.');
		return (pos < 0)
				? _md5
				: _md5 + _filename.substring(pos);  
	}
}
