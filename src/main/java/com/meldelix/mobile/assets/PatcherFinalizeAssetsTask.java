package com.meldelix.mobile.assets;

import android.os.AsyncTask;

public class PatcherFinalizeAssetsTask extends AsyncTask<Void, Void, Boolean> {

	private Patcher _callback;
	private ZMAssetsManager _assMan;
	private String _rootCacheFolder;
	private PatcherResult _result;
	
	/**
	 * Create a file moving task that moves files from the temporary folder
	 * to the patched folder.
	 * @param callback the patcher callback
	 * @param rootCacheFolder root of the temporary cache folder
	 */
	public PatcherFinalizeAssetsTask(Patcher callback, String rootCacheFolder, PatcherResult result, ZMAssetsManager assMan) {
		_callback = callback;
		_rootCacheFolder = rootCacheFolder;
		_result = result;
		_assMan = assMan;
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {

		// move files over to new location
		boolean success = true;
		// Only a completed patch saves the table of contents and moves the files; any other result
		// just discards the temporary folder.
		if (PatcherResult.Completed == _result) {
			success = _callback.saveLocalTableOfContents();
			if (success) {
				success = _assMan.moveFiles(_rootCacheFolder, "./");
			}
		}

		// Runs on every outcome, so the temporary cache folder never survives this task.
		_assMan.deleteFile(_rootCacheFolder);

		return success;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		
		if (null != _callback) {
			// A false background result turns any patch result into Failed; only success passes
			// the original result through.
			_callback.assetsFinalized(Boolean.TRUE == result ? _result : PatcherResult.Failed);
		}		
	}
}
