/*
 * Reads the locally cached TOC on a background thread and delivers it to
 * Patcher.tableOfContentsLoadCompleted on the main thread. The result is null when the file cannot
 * be opened or a line fails to parse, and Patcher treats that as an empty TOC.
 */
package com.meldelix.toybox.assets;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.meldelix.toybox.utils.CurrentDevice;

import java.io.BufferedReader;
import java.util.HashMap;

/**
 * Background AsyncTask that loads the local table of contents file.
 * 
 */
public class PatcherLoadTOCTask extends AsyncTask<Void, Void, HashMap<String, PatcherTOCEntry>> {
	private static final String TAG = PatcherLoadTOCTask.class.getSimpleName();

	private String _filename;
	private Patcher _callback;
	private Context _context;
	
	public PatcherLoadTOCTask(String filename, Patcher callback, Context context) {
		_filename = filename;
		_callback = callback;
		_context = context;
	}

	@Override
	protected HashMap<String, PatcherTOCEntry> doInBackground(Void... v) {
		HashMap<String, PatcherTOCEntry> result = null;
		BufferedReader in = null;

		// Unlike the logging in Patcher, these log calls are not gated on DEBUG_MODE.
		Log.d(TAG, "loading toc from " + _filename);
		
		try {
			long tm = System.currentTimeMillis();
			in = CurrentDevice.getCacheFileReader(_context, _filename);
			
			if (in != null) {
				result = Patcher.readToc(in);
				Log.d(TAG, "successfully loaded toc (" + (System.currentTimeMillis() - tm) + " ms)");
			} else {
				Log.d(TAG, "local toc not available");
			}
		} catch (Exception e) {
			// Parsing errors from readToc arrive here too, so a partly read file yields null
			// rather than a partial map.
			Log.e(TAG, "could not read local toc", e);
		} finally {
			if (in != null) {
				try { in.close(); } catch (Throwable t) {}
			}
		}
		
		return result;
	}

	@Override
	protected void onPostExecute(HashMap<String, PatcherTOCEntry> result) {
		if (_callback != null) {
			_callback.tableOfContentsLoadCompleted(result);
		}
	}
}
