/*
 * Holds one TOC line, made of an MD5 hex string, a filename and a size, in the tab-separated text
 * form that Patcher.readToc parses and writeToc writes.
 */
package com.meldelix.toybox.assets;

public class PatcherTOCEntry {
	public static final String ITEM_SEPERATOR = "\t";
	
	public String _md5;
	public String _filename;
	public int _size;

	public PatcherTOCEntry(String md5, String filename, int size) {
		_md5 = md5;
		_filename = filename;
		_size = size;
	}
	
	public boolean checksumMatches(PatcherTOCEntry entry) {
		// The comparison ignores case, so upper- and lower-case hex digests of the same data
		// match. A null argument never matches.
		return entry != null && entry._md5.equalsIgnoreCase(_md5);
	}
	
	/**
	 * Replaces the name with the MD5 and keeps the extension from the last dot onward; a name
	 * without a dot gives the bare MD5.
	 */
	public String getHashedFilename() {
		String hashedFilename;
		final int index = _filename.lastIndexOf('.');
		
		if (index < 0) {
			hashedFilename = _md5;
		} else {
			final String ext = _filename.substring(index);
			hashedFilename = _md5 + ext;
		}
		
		return hashedFilename;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(_md5);
		sb.append(ITEM_SEPERATOR);
		sb.append(_filename);
		sb.append(ITEM_SEPERATOR);
		sb.append(_size);
		
		return sb.toString();
	}
}
