/*
 * Finishes a patching run on a background thread. For PatcherResult.Completed it saves the local
 * TOC and then moves the staged files into the cache root, and for every result it deletes the
 * staging folder. Patcher.assetsFinalized then receives the original result, or Failed if saving
 * or moving did not succeed.
 */
package com.meldelix.toybox.assets;

import android.content.Context;
import android.os.AsyncTask;

import com.meldelix.mobile.assets.PatcherResult;
import com.meldelix.toybox.utils.CurrentDevice;

import java.io.File;
import java.io.IOException;

public class PatcherFinalizeAssetsTask extends AsyncTask<Void, Void, Boolean> {
	private Patcher _callback;
	private PatcherResult _result;
	private Context _context;
	private String _rootCacheFolder;
	
	public PatcherFinalizeAssetsTask(Patcher callback, String rootCacheFolder, PatcherResult result, Context context) {
		_callback = callback;
		_rootCacheFolder = rootCacheFolder;
		_result = result;
		_context = context;
	}

	@Override
    protected Boolean doInBackground(Void... v) {
		boolean success = true;
		
		if (PatcherResult.Completed == _result) {
			// The TOC is saved before any file moves, so if the save fails the staged files are
			// not moved and the run is reported as Failed.
			success = _callback.saveLocalTableOfContents();
			if (success) {
				try {
					File from = CurrentDevice.getCacheFile(_context, _rootCacheFolder);
					File to = CurrentDevice.getCacheFile(_context, "./");
					CurrentDevice.moveFiles(from ,to );
				} catch (IOException ioe) {
					success = false;
				}	
			}	
		}
		
		// Runs for every result, so failed or partial downloads are discarded.
		CurrentDevice.deleteFile(CurrentDevice.getCacheFile(_context, _rootCacheFolder));
		
		return success;
    }

	@Override
    protected void onPostExecute(Boolean successful) {
		if (_callback != null) {
			_callback.assetsFinalized(successful ? _result : PatcherResult.Failed);
		}
	}
}
