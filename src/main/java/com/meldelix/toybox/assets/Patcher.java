/*
 * Keeps a set of cached files in step with a remote table of contents (TOC), one asynchronous step
 * after another. startPatching fetches the server TOC in a PatcherFetchTOCTask, which calls back
 * tableOfContentsDownloadCompleted; that starts a PatcherLoadTOCTask, which calls back
 * tableOfContentsLoadCompleted. scheduleDownloads then compares MD5 checksums and fills
 * _pendingDownloads. downloadNextAsset and downloadCompleted call each other, so only one asset
 * downloads at a time. patchingCompleted hands off to PatcherFinalizeAssetsTask, which calls
 * assetsFinalized to clear state and report the final result. Every step shares the two TOC maps,
 * the pending set and the failure count.
 */
package com.meldelix.toybox.assets;

import android.content.Context;
import android.util.Log;

import com.meldelix.mobile.assets.DownloadDelegate;
import com.meldelix.mobile.assets.DownloadStatus;
import com.meldelix.mobile.assets.PatcherListener;
import com.meldelix.mobile.assets.PatcherResult;
import com.meldelix.toybox.ToyboxConstants;
import com.meldelix.toybox.utils.CurrentDevice;
import com.meldelix.toybox.utils.RemoteServiceAsyncTask;
import com.meldelix.toybox.utils.StringUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The Patcher allows the delivery of dynamic remote assets. The code fetches remote metadata
 * describing the remote assets and compares it with a local cache. If the local cache is
 * up-to-date, the code is finished. If any of the remote assets don't exist or don't match the
 * cached versions, then the assets are copied down, replacing existing ones. Once all to be
 * updated assets are fully downloaded, their associated metadata in the local cache is updated
 * and the assets are available to the rest of the application.
 *
 */
public class Patcher implements DownloadDelegate {
	private static final String TAG = Patcher.class.getSimpleName();
	/**
	 * Used by the constructor when the filename is null or empty; it names both the remote TOC and
	 * its local cached copy.
	 */
	private static final String DEFAULT_TOC_FILENAME = "patcher_android-1.01.toc";
	/**
	 * Failed TOC fetches and failed asset downloads add to one counter, and reaching this many
	 * ends the run with PatcherResult.Failed.
	 */
	private static final int MAX_FAILURES = 6;
	/**
	 * When true, every entry inside the cache folder is queued for download even if its checksum
	 * matches.
	 */
	private static final boolean FORCE_PATCH = false;
	/**
	 * Downloads are staged in this cache subfolder and moved into the cache root only when the run
	 * ends with PatcherResult.Completed; in every other case the folder is deleted.
	 */
	private static final String TEMP_FOLDER = "tempassets/";
	
	protected String _tocUrl;
	protected String _assetUrl;
	protected String _tocFilename;
	/**
	 * Maps each filename to an entry describing the copy on the device. downloadCompleted and
	 * createTableOfContentsEntryFromExistingFile add to it, and saveLocalTableOfContents writes it
	 * out.
	 */
	protected HashMap<String, PatcherTOCEntry> _localToc;
	protected HashMap<String, PatcherTOCEntry> _serverToc;
	/**
	 * Holds the keys still to download. scheduleDownloads creates it lazily, so it stays null when
	 * nothing is queued, and a key leaves it only after a successful download.
	 */
	protected Set<String> _pendingDownloads;
	/**
	 * reset() never clears this, so the count carries over between runs of the same instance.
	 */
	protected int _failureCount = 0;
	protected PatcherListener _listener;
	protected Context _context;
	/**
	 * The queue size at scheduling time, used as the denominator for progress percentages.
	 */
	protected int _totalDownloads;

	/**
	 * Initializes the patcher instance with the location of the TOC metadata url and the
	 * root URL for fetching individual assets. The local TOC will be saved with the supplied
	 * filename or a default one if the filename is null.
	 *
	 * @param context application context
	 * @param tocUrl URL to fetch metadata that describes the remote assets
	 * @param assetUrl the root URL where individual assets are found
	 * @param tocFilename the filename for the local TOC metadata 
	 */
	public Patcher(Context context, String tocUrl, String assetUrl, String tocFilename) {
		_context = context;
		_tocUrl = tocUrl;
		_assetUrl = assetUrl;
		_tocFilename = tocFilename != null && tocFilename.length() > 0 ? tocFilename : DEFAULT_TOC_FILENAME;
	}
	
	/**
	 * Starts the patching process. The supplied listener is notified of progress and
	 * final status of the patching operation.
	 * 
	 * @param listener callback to receive notification about the status of patching operation
	 */
	public void startPatching(PatcherListener listener) {
		_listener = listener;
		requestTableOfContents();
	}

	// requests TOC metadata
	protected void requestTableOfContents() {
		// The URL is tocUrl, a slash and the TOC filename. The same filename is used for the local
		// copy, so the remote and local TOCs share one name.
		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append(_tocUrl);
		urlBuilder.append("/");
		urlBuilder.append(_tocFilename);
		
		if (ToyboxConstants.DEBUG_MODE) {
			Log.d(TAG, "fetching patcher toc: " + urlBuilder.toString());
		}

		// The task runs the HTTP request off the main thread and calls
		// tableOfContentsDownloadCompleted with the parsed map, or with null on any error.
		PatcherFetchTOCTask task = new PatcherFetchTOCTask(urlBuilder.toString(), this);
		task.execute();
	}
	
	/**
	 * Indicates that the table of contents download has been completed.
	 * 
	 * <P>If no table of contents was received, then either a retry will be attempted if below the
	 * failure threshold or the process will be completed with a failure.
	 * 
	 * @param serverToc table of contents
	 */
	public void tableOfContentsDownloadCompleted(HashMap<String, PatcherTOCEntry> serverToc) {
		// A null or empty map stands for network errors, non-200 responses and unparsable files
		// alike.
		if (serverToc == null || serverToc.isEmpty()) {
			_failureCount++;
			
			if (_failureCount >= MAX_FAILURES) {
				patchingCompleted(PatcherResult.Failed);
			} else {
				// Below the limit, the listener gets TOCDownloadFailed directly; the finalize step
				// does not run and no state is cleared.
				_listener.patchingCompleted(PatcherResult.TOCDownloadFailed);
			}
		} else {
			_serverToc = serverToc;
			
			if (ToyboxConstants.DEBUG_MODE) {
				Log.d(TAG, "server toc has " + _serverToc.size() + " entries");
			}

			// The local TOC is read from disk on a background task, and only once the server TOC
			// is known.
			PatcherLoadTOCTask task = new PatcherLoadTOCTask(_tocFilename, this, _context);
			task.execute();
		}
	}

	/**
	 * Indicates that the local table of contents was locally loaded.
	 * 
	 * @param localToc local table of contents
	 */
	public void tableOfContentsLoadCompleted(HashMap<String, PatcherTOCEntry> localToc) {
		_localToc = localToc;
		
		if (_localToc == null) {
			// A missing or unreadable local TOC counts as an empty one, so every server entry is
			// then checked against the files on disk.
			_localToc = new HashMap<String, PatcherTOCEntry>();
		}

		if (ToyboxConstants.DEBUG_MODE) {
			Log.d(TAG, "local toc has " + _localToc.size() + " entries");
		}

		if (_serverToc == null || _serverToc.isEmpty()) {
			// Reports completion directly and skips finalization. This flow only arrives here
			// after a non-empty server TOC, so the check is a guard.
			_listener.patchingCompleted(PatcherResult.Completed);
		} else {
			scheduleDownloads();
		}
	}
	
	// schedules all downloads
	protected void scheduleDownloads() {
		long tm = System.currentTimeMillis();
		long totalBytes = 0l;
		
		for (Map.Entry<String,PatcherTOCEntry> entry : _serverToc.entrySet()) {
			String key = entry.getKey();
			PatcherTOCEntry serverEntry = entry.getValue();
			
			// Each key is resolved against the cache folder, and keys that escape it, for example
			// by climbing out with "..", are skipped and never downloaded. Null server entries
			// fail both this check and the next one, so they are ignored.
			if (serverEntry != null && !isWithinCacheFolder(key)) {
				if (ToyboxConstants.DEBUG_MODE) {
					Log.d(TAG, "skipping toc entry outside of cache folder: " + key);
				}
				continue;
			}
			
			if (serverEntry != null) {
				PatcherTOCEntry localEntry = _localToc.get(key);

				if (localEntry != null) {
					// When a stored entry's checksum differs from the server's, the cached file is
					// deleted. The entry is then rebuilt from any copy still found, which can only
					// come from readAssetDataAsBytesSafely.
					if (!localEntry.checksumMatches(serverEntry) || FORCE_PATCH) {
						if (ToyboxConstants.DEBUG_MODE) {
							Log.d(TAG, "checksum does not match for key: " + key);
							Log.d(TAG, "local: " + localEntry._md5 + ", server: " + serverEntry._md5);
						}
						
						CurrentDevice.deleteCacheData(_context, key);
						localEntry = this.createTableOfContentsEntryFromExistingFile(key, _localToc);
					} else {
						if (ToyboxConstants.DEBUG_MODE) {
							Log.d(TAG, "checksum matches for key: " + key);
						}
					}
				} else {
					// With no stored entry, the checksum is computed from an existing cached or
					// bundled copy, so a file already present is not fetched again.
					localEntry = this.createTableOfContentsEntryFromExistingFile(key, _localToc);
				}

				// A key is queued when no copy exists, the rebuilt checksum still differs, or
				// FORCE_PATCH is set. For example, equal local and server MD5s skip the key, while
				// a server-only key with no file on disk gives a null localEntry and is queued.
				if (localEntry == null || !localEntry.checksumMatches(serverEntry) || FORCE_PATCH) {
					if (_pendingDownloads == null) {
						_pendingDownloads = new HashSet<String>();
					}

					_pendingDownloads.add(key);
					// Sizes come from the server TOC, so totalBytes is the size the server
					// declares, not bytes measured on disk.
					totalBytes += serverEntry._size;
				}
			}
		}

		_totalDownloads = _pendingDownloads != null ? _pendingDownloads.size() : 0;
		
		if (ToyboxConstants.DEBUG_MODE) {
			Log.d(TAG, "scheduled " + _totalDownloads + " downloads (" + (System.currentTimeMillis() - tm) + " ms)");
		}

		_listener.patchingStarted(_totalDownloads, totalBytes);
		// FullyPatched becomes the result only when the queue is empty, and it tells
		// patchingCompleted to skip the finalize task. Otherwise the downloads start one at a
		// time.
		downloadNextAsset(PatcherResult.FullyPatched);
	}

	// checks that a toc filename resolves to a location inside the cache folder
	private boolean isWithinCacheFolder(String filename) {
		// Null or empty names are rejected before any path is resolved.
		if (filename == null || filename.length() == 0) {
			return false;
		}
		try {
			// Canonical paths resolve ".", ".." and symbolic links, so the comparison is made on
			// real locations.
			String base = CurrentDevice.getCacheFile(_context, "./").getCanonicalPath();
			String path = CurrentDevice.getCacheFile(_context, filename).getCanonicalPath();
			// A separator is appended to the base, so a sibling folder whose name begins with the
			// cache folder's name fails the prefix test. A key naming the cache folder itself also
			// fails, because its canonical path lacks the trailing separator.
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			// A path that cannot be resolved causes the key to be rejected.
			return false;
		}
	}

	// called when a file download has completed
	// this will either schedule the next download or finish the patching process
	@Override
	public void downloadCompleted(String id, Object content, DownloadStatus status) {
		// An error status, a null id, or content that is not a byte array all count as a failure.
		if (status == DownloadStatus.DownloadStatusError || id == null || content == null || !(content instanceof byte[])) {
			_failureCount++;

			if (ToyboxConstants.DEBUG_MODE) {
				Log.d(TAG, "failed to download " + id + " (failure count = " + _failureCount + ")");
			}
			
			if (_failureCount >= MAX_FAILURES) {
				patchingCompleted(PatcherResult.Failed);
			} else {
				// The failed id stays in _pendingDownloads, so downloadNextAsset may pick it
				// again. Completed is passed so that the finalize step still saves and moves files
				// once the queue empties.
				downloadNextAsset(PatcherResult.Completed);
			}
		} else {
			if (ToyboxConstants.DEBUG_MODE) {
				Log.d(TAG, "downloaded " + id);
			}
			
			byte[] assetBytes = (byte[]) content;
			// The local entry's checksum and size are computed from the bytes received, not copied
			// from the server TOC.
			_localToc.put(id, new PatcherTOCEntry(StringUtils.md5HexDigest(assetBytes), id, assetBytes.length));

			if (id != null) {
				_pendingDownloads.remove(id);
			}

			// Gives the integer percentage of finished downloads. For example, 4 queued with 1
			// left gives (4 - 1) * 100 / 4 = 75. _totalDownloads is at least 1 here, because a
			// download was queued.
			_listener.patchingProgress((_totalDownloads - _pendingDownloads.size()) * 100/_totalDownloads);
			downloadNextAsset(PatcherResult.Completed);
		}
	}

	// downloads next item from queue or completes patching if queue is empty
	protected void downloadNextAsset(PatcherResult completedResult) {
		// An empty or never-created queue ends the run with the result the caller chose.
		if (_pendingDownloads == null || _pendingDownloads.size() == 0) {
			patchingCompleted(completedResult);
		} else {
			if (ToyboxConstants.DEBUG_MODE) {
				Log.d(TAG, "scheduling next download from queue (" + _pendingDownloads.size() + " in queue)");
			}
			// HashSet iteration picks the next asset, so download order is unspecified. Each
			// download runs in a RemoteServiceAsyncTask with a path under TEMP_FOLDER, and this
			// Patcher is passed as the DownloadDelegate, so downloadCompleted continues the chain.
			final String id = _pendingDownloads.iterator().next();
			(new RemoteServiceAsyncTask(_context, new DownloadAssetCommand(_context, id, buildAssetDownloadUrl(_serverToc.get(id)), TEMP_FOLDER + id, this))).execute();
		}
	}
	
	// builds URL to download an asset
	protected String buildAssetDownloadUrl(PatcherTOCEntry entry) {
		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append(_assetUrl);

		// A slash is added only when missing, so a base with or without a trailing slash gives
		// exactly one separator before the filename.
		if (!_assetUrl.endsWith("/")) {
			urlBuilder.append("/");
		}
		
		// This is the server entry's filename, which readToc also uses as the map key.
		urlBuilder.append(entry._filename);

		return urlBuilder.toString();
	}

	// completes patching process
	// unless nothing was downloaded, assets are finalized in the background first
	protected void patchingCompleted(PatcherResult patcherResult) {
		if (ToyboxConstants.DEBUG_MODE) {
			Log.d(TAG, "patching complete (" + patcherResult + ")");
		}
		// Every result except FullyPatched, including Failed, goes through
		// PatcherFinalizeAssetsTask, so the staging folder is always removed. FullyPatched means
		// nothing was downloaded and there is nothing to move.
		if(PatcherResult.FullyPatched != patcherResult) {
			PatcherFinalizeAssetsTask task = new PatcherFinalizeAssetsTask(this, TEMP_FOLDER, patcherResult, _context);
			task.execute();
		} else {
			this.assetsFinalized(patcherResult);
		}
	}
	
	/**
	 * Last step of a run: the maps and queue are released and the context dropped before the
	 * listener receives the result.
	 */
	public void assetsFinalized(final PatcherResult result) 
	{
		reset();
		_context = null;
		_listener.patchingCompleted(result);
	}

	/**
	 * Writes _localToc to the cache under _tocFilename. It returns false when no writer is
	 * available or writing throws, and PatcherFinalizeAssetsTask calls it off the main thread
	 * before moving the staged files.
	 */
	protected boolean saveLocalTableOfContents() 
	{
		if (ToyboxConstants.DEBUG_MODE) {
			Log.d(TAG, "saving local toc (" + _localToc.size() + " entries)");
		}
		
		boolean success = false;
		BufferedWriter out = null;
		
		try {
			out = CurrentDevice.getCacheFileWriter(_context, _tocFilename);

			if (out != null) {
				writeToc(_localToc, out);
				
				success = true;
			} else {
				if (ToyboxConstants.DEBUG_MODE) {
					Log.d(TAG, "local toc cannot be saved");
				}
			}
		} catch (IOException e) {
			if (ToyboxConstants.DEBUG_MODE) {
				Log.d(TAG, "could not write local toc", e);
			}
		} finally {
			if (out != null) {
				// Close failures are ignored, so they cannot change the returned result.
				try { out.close(); } catch (Throwable t) {}
			}
		}
		
		return success;
	}
	
	/**
	 * Synchronous counterpart of PatcherLoadTOCTask. It returns null when the file is missing or
	 * any line fails to parse.
	 */
	protected HashMap<String, PatcherTOCEntry> loadLocalTableOfContents() {
		if (ToyboxConstants.DEBUG_MODE) {
			Log.d(TAG, "loading local toc");
		}
		
		BufferedReader in = null;
		HashMap<String, PatcherTOCEntry> result = null;
		
		try {
			in = CurrentDevice.getCacheFileReader(_context, _tocFilename);

			if (in != null) {
				result = readToc(in);
			} else {
				if (ToyboxConstants.DEBUG_MODE) {
					Log.d(TAG, "local toc not available");
				}
			}
		} catch (Exception e) {
			if (ToyboxConstants.DEBUG_MODE) {
				Log.e(TAG, "could not read local toc", e);
			}
		} finally {
			if (in != null) {
				try { in.close(); } catch (Throwable t) {}
			}
		}
		
		return result;
	}
	
	/**
	 * Looks for the file in the cache first, then through readAssetDataAsBytesSafely. When data is
	 * found, it records an entry with the data's MD5 and length in localToc and returns it;
	 * otherwise it returns null and leaves localToc unchanged.
	 */
	protected PatcherTOCEntry createTableOfContentsEntryFromExistingFile(String filename, HashMap<String, PatcherTOCEntry> localToc) {
		PatcherTOCEntry entry = null;
		byte[] data = CurrentDevice.readCacheDataAsBytesSafely(_context, filename);
		
		if (data == null) {
			data = CurrentDevice.readAssetDataAsBytesSafely(_context, filename);
		}
		
		if (data != null) {
			if (ToyboxConstants.DEBUG_MODE) {
				Log.d(TAG, "creating local toc entry for " + filename);
			}

			entry = new PatcherTOCEntry(StringUtils.md5HexDigest(data), filename, data.length);
			localToc.put(filename, entry);
		}
		
		return entry;
	} 
	
	// reads the table of contents metadata from a reader
	// each toc line has the following format:
	// [md5hash][tab][filename][tab][size]
	public static HashMap<String, PatcherTOCEntry> readToc(BufferedReader reader) throws IOException {
		String line;
		String[] tokens;
		HashMap<String, PatcherTOCEntry> toc = new HashMap<String, PatcherTOCEntry>();
		
		// Each line needs at least three tab-separated fields, with an integer third field, or an
		// exception propagates to the caller. When a filename appears twice, the later line's
		// entry wins.
		while ((line = reader.readLine()) != null) {
			tokens = line.split(PatcherTOCEntry.ITEM_SEPERATOR);
			
			toc.put(tokens[1], new PatcherTOCEntry(tokens[0], tokens[1], Integer.parseInt(tokens[2])));
		}
		
		return toc;
	}
	
	/**
	 * Writes one line per entry in PatcherTOCEntry.toString form, which readToc can parse back;
	 * line order follows HashMap iteration.
	 */
	public static void writeToc(HashMap<String, PatcherTOCEntry> toc, BufferedWriter out) throws IOException {
		StringBuilder stringBuilder = new StringBuilder();
		
		for (Map.Entry<String, PatcherTOCEntry> item : toc.entrySet()) {
			PatcherTOCEntry entry = item.getValue();
			stringBuilder.setLength(0);
			out.write(entry.toString());
			out.newLine();
		}
	}
	
	/**
	 * Clears only the maps and the queue; _failureCount and _totalDownloads keep their values.
	 */
	public void reset() {
		if (_localToc != null) {
			_localToc.clear();
			_localToc = null;
		}
			
		if (_serverToc != null) {
			_serverToc.clear();
			_serverToc = null;
		}
		
		if (_pendingDownloads != null) {
			_pendingDownloads.clear();
			_pendingDownloads = null;
		}
	}
	
	public void setTOCUrl(String tocUrl) {
		_tocUrl = tocUrl;
	}

	public void setAssetUrl(String assetUrl) {
		_assetUrl = assetUrl;
	}
}
