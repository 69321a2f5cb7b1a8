/*
 * Loads a table of contents off the UI thread and passes it to the Patcher on the UI thread. The
 * file is opened through ZMAssetsManager, which tries the cache folder before the bundled assets,
 * and is parsed with Patcher.readToc. The Patcher receives the parsed map, or null when the file
 * is missing or any exception occurs while reading it. Timing and progress go to the debug log
 * only when BaseConfig.DEBUG_LOGGING is set.
 */
package com.meldelix.mobile.assets;

import android.os.AsyncTask;
import android.util.Log;

import com.meldelix.mobile.config.BaseConfig;

import java.io.BufferedReader;
import java.util.HashMap;

public class PatcherLoadTOCTask extends AsyncTask<Void, Void, HashMap<String, PatcherTOCEntry>> {
	private static final String TAG = PatcherLoadTOCTask.class.getSimpleName();
	
	private String _filename;
	private Patcher _callback;
	private ZMAssetsManager _assMan;
	
	public PatcherLoadTOCTask(String filename, Patcher callback, ZMAssetsManager assMan) {
		_filename = filename;
		_callback = callback;
		_assMan = assMan;
	}
	
	@Override
	protected HashMap<String, PatcherTOCEntry> doInBackground(Void... params) {
		if (BaseConfig.DEBUG_LOGGING) {
			Log.d(TAG, "loading toc from " + _filename);
		}
		
		BufferedReader in = null;
		HashMap<String, PatcherTOCEntry> result = null;
		try {
			long start = System.currentTimeMillis();
			in = _assMan.getAssetReader(_filename);
			// getAssetReader gives null when neither the cache nor the bundled assets hold the
			// file, so result stays null.
			if (in != null) {
				result = Patcher.readToc(in);
				if (BaseConfig.DEBUG_LOGGING) {
					Log.d(TAG, "successfully loaded toc (" + (System.currentTimeMillis() - start) + " ms)");
				}
			}
			else if (BaseConfig.DEBUG_LOGGING) {
				Log.d(TAG, "local toc not available");				
			}
		} 
		catch (Exception e) {
			Log.e(TAG, "could not read local toc", e);
		}
		finally {
			// Closing the reader also closes the asset stream; close errors are swallowed so they
			// cannot replace the result.
			if (in != null) {
				try {
					in.close();
				} catch (Throwable e) {}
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
