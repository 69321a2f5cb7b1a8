/*
 * Keeps local asset files in step with a table of contents (TOC) listed on a server. startPatching
 * first reads the version tables of the proto and localization databases. It then fetches the
 * remote TOC and loads the saved local TOC through async tasks whose callbacks re-enter this
 * object, and scheduleDownloads compares checksums to fill a pending set. Downloads run one at a
 * time. Each success records the file's md5 locally, runs proto or current-language localization
 * SQL, reports progress and starts the next. When the set empties or failures reach the limit,
 * finalization runs and assetsFinalized releases all state before notifying the listener.
 */
package com.meldelix.mobile.assets;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.meldelix.mobile.config.BaseConfig;
import com.meldelix.toybox.utils.CurrentDevice;
import com.meldelix.toybox.utils.RemoteServiceAsyncTask;
import com.meldelix.toybox.utils.StringUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Every task and download callback lands back on this instance, so the fields below carry the
 * whole run's state between asynchronous steps.
 */
public class Patcher implements DownloadDelegate {
	private static final String TAG = Patcher.class.getSimpleName();

	protected Context _context;
	protected ZMAssetsManager _assMan;
	/**
	 * Keyed by relative path; filled from the saved TOC, then extended during scheduling and after
	 * each successful download.
	 */
	protected HashMap<String, PatcherTOCEntry> _localToc;
	protected HashMap<String, PatcherTOCEntry> _serverToc;
	/**
	 * Created only when the first download is scheduled, so null means nothing was needed; HashSet
	 * order decides download order.
	 */
	protected Set<String> _pendingDownloads;
	protected PatcherListener _listener;
	/**
	 * Fixed once scheduling ends and used as the denominator for progress percentages.
	 */
	protected int _totalDownloads;
	protected String _tocUrl;
	protected String _assetUrl;
	protected String _tocFilename;
	/**
	 * Counts failed downloads across the whole run, not per file; reaching MAX_FAILURES ends
	 * patching as Failed.
	 */
	protected int _failureCount;
	/**
	 * Both version maps go from a table or package name to its current 32-character version key;
	 * wantServerEntry compares file names against them.
	 */
	protected HashMap<String, String> _protoVersions;
	protected HashMap<String, String> _localizationVersions;
	protected SQLiteDatabase _protoDatabase;
	protected SQLiteDatabase _localizationDatabase;
	protected String _languageCode;

	private static final String DEFAULT_TOC_FILENAME = "patcher_android-1.01.toc";
	private static final int MAX_FAILURES = 6;
	private static final String ITEM_SEPARATOR = "\t";
	private static final String TEMP_FOLDER = "tempassets/";

	public Patcher(Context context, ZMAssetsManager assMan, String tocUrl, String assetUrl, String tocFilename, SQLiteDatabase protoDatabase, SQLiteDatabase localizationDatabase, String languageCode) {
		_context = context;
		_assMan = assMan;
		_tocUrl = tocUrl;
		_assetUrl = assetUrl;
		// A null or empty name falls back to the default; the local copy of the TOC is kept under
		// this name plus ".jet".
		_tocFilename = ((tocFilename != null) && (tocFilename.length() > 0)) ? tocFilename : DEFAULT_TOC_FILENAME;
		_protoDatabase = protoDatabase;
		_localizationDatabase = localizationDatabase;
		_languageCode = languageCode;
	}
	
	// this is the entry point - at this point we kick-off the entire patching process
	public void startPatching(PatcherListener listener) {
		if (BaseConfig.DEBUG_LOGGING)
			Log.d(TAG, "patching started");
		_listener = listener;
		// Must run before the TOC arrives, because wantServerEntry reads the version maps while
		// scheduling.
		this.buildDbVersions();
		requestTableOfContents();
	}

	// at this point we load the remote TOC
	protected void requestTableOfContents() {
		if (BaseConfig.DEBUG_LOGGING)
			Log.d(TAG, "fetching patcher toc");
		new PatcherFetchTOCTask(_tocUrl + "/" + _tocFilename, this).execute();
	}
	
	// then the provided TOC is processed and we immediately have the local TOC loaded
	public void tableOfContentsDownloadCompleted(HashMap<String, PatcherTOCEntry> svrToc) {
		if (BaseConfig.DEBUG_LOGGING)
			Log.d(TAG, "received server toc");
		// A null or empty server TOC reports Failed straight to the listener, skipping
		// finalization and the cleanup in assetsFinalized.
		if ((svrToc != null) && (!svrToc.isEmpty())) {
			_serverToc = svrToc;
			if (BaseConfig.DEBUG_LOGGING)
				Log.d(TAG, "server toc has " + _serverToc.size() + " entries");
			(new PatcherLoadTOCTask(_tocFilename + ".jet", this, _assMan)).execute();
		} else 
			_listener.patchingCompleted(PatcherResult.Failed);
	}
	
	/**
	 * A missing or unreadable local TOC becomes an empty map, so every server file is then checked
	 * against the cache and packaged assets.
	 */
	public void tableOfContentsLoadCompleted(HashMap<String, PatcherTOCEntry> toc) {
		_localToc = toc;
		if (_localToc == null)
			_localToc = new HashMap<String, PatcherTOCEntry>();
		if (BaseConfig.DEBUG_LOGGING)
			Log.d(TAG, "local toc has " + _localToc.size() + " entries");
		scheduleDownloads();
	}

	protected void scheduleDownloads() {
		if (BaseConfig.DEBUG_LOGGING)
			Log.d(TAG, "scheduling downloads");
		String k;
		long start = System.currentTimeMillis();
		PatcherTOCEntry localEntry, remoteEntry;
		long totalDownloadSize = 0;
		for (Map.Entry<String, PatcherTOCEntry> e : _serverToc.entrySet()) {
			k = e.getKey();
			remoteEntry = e.getValue();
			// Absolute paths, paths with a ".." segment and entries rejected by wantServerEntry
			// are never scheduled.
			if( remoteEntry != null && isRelativePathWithinFolder(k) && wantServerEntry(remoteEntry) ) {
				localEntry = _localToc.get(k);
				if (localEntry != null) {
					// delete cached files that don't match the server copy
					if( !localEntry.checksumMatches(remoteEntry) ) {
						// The stale cached file is deleted first, so the re-check falls back to
						// the packaged asset; if that copy matches the server, no download is
						// scheduled.
						CurrentDevice.deleteCacheData(_context, k);
						localEntry = createTableOfContentsEntryFromExistingFile(k, _localToc);
					}
				}
				else {
					// check to see if we have the file cached or packaged up as an asset
					localEntry = createTableOfContentsEntryFromExistingFile(k, _localToc);
				}

				// a download is scheduled in two scenarios:
				//    1. We don't have a local copy of this file
				//	  2. What we have locally doesn't match the server copy
				if( (localEntry == null) || !localEntry.checksumMatches(remoteEntry) ) {
					if (_pendingDownloads == null)
						_pendingDownloads = new HashSet<String>();
					_pendingDownloads.add(k);
					// Sums the server-declared sizes of scheduled files only; the listener gets
					// this total together with the count.
					totalDownloadSize += remoteEntry._size;
				}
			}
		}
		_totalDownloads = (_pendingDownloads != null) ? _pendingDownloads.size() : 0;

		if (BaseConfig.DEBUG_LOGGING) {
			Log.d(TAG, "scheduled "	+ _totalDownloads + " downloads ("
						+ (System.currentTimeMillis() - start) + " ms)");
		}

		_listener.patchingStarted(_totalDownloads, totalDownloadSize);
		// FullyPatched only takes effect when nothing was scheduled, because downloadNextAsset
		// passes the result on only when the set is empty.
		downloadNextAsset(PatcherResult.FullyPatched);
	}
	
	// at this point we have downloaded the specified asset - we record it in the local TOC and process it in case it's a localization or proto SQL file
	@Override
	public void downloadCompleted(String url, Object blob, DownloadStatus status) {
		// A failed file stays in the pending set, so a later downloadNextAsset call may request it
		// again.
		if (status == DownloadStatus.DownloadStatusError || url == null || blob == null || !(blob instanceof byte[])) {
			_failureCount++;
			if (BaseConfig.DEBUG_LOGGING)
				Log.d(TAG, "failed to download " + url + " (failure count = " + _failureCount + ")");
			if (_failureCount >= MAX_FAILURES)
				patchingCompleted(PatcherResult.Failed);
			else
				downloadNextAsset(PatcherResult.Completed);
			return;
		}

		if (BaseConfig.DEBUG_LOGGING)
			Log.d(TAG, "downloaded " + url);

		byte[] d = (byte[])blob;
		
		String md5 = StringUtils.md5HexDigest(d);
		// The entry uses an md5 computed from the bytes actually received, keyed by the callback's
		// url, which must equal the scheduled path for the removal below to shrink the set.
		_localToc.put(url, new PatcherTOCEntry(md5, url, d.length));
		
		if (url != null)
			_pendingDownloads.remove(url);
		
		processDownload(url, d);
		// Integer percentage of finished files, e.g. 10 scheduled with 3 still pending gives (7 *
		// 100) / 10 = 70.
		_listener.patchingProgress(((_totalDownloads - _pendingDownloads.size()) * 100) / _totalDownloads);
		
		downloadNextAsset(PatcherResult.Completed);
	}
	
	protected void downloadNextAsset(PatcherResult result) {
		if ((_pendingDownloads != null) && (_pendingDownloads.size() != 0)) {
			if (BaseConfig.DEBUG_LOGGING) {
				Log.d(TAG, "scheduling next download from queue (" + _pendingDownloads.size() + " in queue)");
			}
			// Takes any element without removing it; only a successful download removes it.
			Iterator<String> iter = _pendingDownloads.iterator();
			String u = iter.next();
			new RemoteServiceAsyncTask(_context,
					new DownloadAssetCommand(_context, u, buildAssetDownloadUrl(_serverToc.get(u)), TEMP_FOLDER + u, this)
			).execute();
		} else
			patchingCompleted(result);
	}

	/**
	 * Keeps the entry's folder but swaps in its hashed file name, e.g. base "base" and filename
	 * "img/x.png" give "base/img/" plus the hashed name; a slash is added only if the base lacks
	 * one.
	 */
	protected String buildAssetDownloadUrl(PatcherTOCEntry tocEntry) {
		StringBuilder sb = new StringBuilder();
		sb.append(_assetUrl);
		if (!_assetUrl.endsWith("/"))
			sb.append("/");
		int i = tocEntry._filename.lastIndexOf("/");
		if (i >= 0)
			sb.append(tocEntry._filename.substring(0, i+1));
		sb.append(tocEntry.getHashedFilename());
		return sb.toString();
	}

	protected void patchingCompleted(PatcherResult result) {
		if (BaseConfig.DEBUG_LOGGING)
			Log.d(TAG, "patching complete (" + result + ")");
		// FullyPatched means nothing was downloaded, so nothing in the temp folder needs
		// finalizing; Completed and Failed both go through PatcherFinalizeAssetsTask.
		if (PatcherResult.FullyPatched != result)
			new PatcherFinalizeAssetsTask(this, TEMP_FOLDER, result, _assMan).execute();
		else
			assetsFinalized(result);
	}

	/**
	 * Drops the TOCs, the pending set and the context before notifying the listener, which is
	 * always the last step.
	 */
	public void assetsFinalized(PatcherResult result) {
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
		_context = null;
		_listener.patchingCompleted(result);
	}

	/**
	 * Returns true only if a writer was obtained and the whole TOC was written; the writer is
	 * closed in every case.
	 */
	public boolean saveLocalTableOfContents() {
		boolean result = false;
		if (BaseConfig.DEBUG_LOGGING)
			Log.d(TAG, "saving local toc (" + _localToc.size() + " entries)");
		BufferedWriter out = null;
		try {
			out = _assMan.getAssetWriter(_tocFilename + ".jet");
			if (out != null) {
				writeToc(_localToc, out);
				result = true;
			} else if (BaseConfig.DEBUG_LOGGING)
				Log.d(TAG, "local toc cannot be saved");
		} catch (IOException e) {
			if (BaseConfig.DEBUG_LOGGING)
				Log.d(TAG, "could not write local toc", e);
		} finally {
			if (out != null) {
				try { out.close(); } catch (Throwable t) {}
			}
		}
		return result;
	}

	/**
	 * Returns null when the file is unavailable or any exception occurs, and always closes the
	 * reader.
	 */
	protected HashMap<String, PatcherTOCEntry> loadLocalTableOfContents() {
		HashMap<String, PatcherTOCEntry> result = null;
		if (BaseConfig.DEBUG_LOGGING)
			Log.d(TAG, "loading local toc");
		BufferedReader in = null;
		try {
			in = _assMan.getAssetReader(_tocFilename + ".jet");
			if (in != null) {
				result = readToc(in);
			} else if (BaseConfig.DEBUG_LOGGING)
				Log.d(TAG, "local toc not available");
		} catch (Exception e) {
			Log.e(TAG, "could not read local toc", e);
		} finally{
			if (in != null) {
				try { in.close(); } catch (Throwable t) {}
			}
		}
		return result;
	}

	/**
	 * Looks in the cache first, then in packaged assets; when data is found, its md5 entry is also
	 * put into tocToWriteTo. Returns null if neither copy exists.
	 */
	protected PatcherTOCEntry createTableOfContentsEntryFromExistingFile(String filepath, HashMap<String, PatcherTOCEntry> tocToWriteTo) {
		PatcherTOCEntry result = null;
		byte[] data = CurrentDevice.readCacheDataAsBytesSafely(this._context, filepath);
		
		if (data == null) {
		    data = CurrentDevice.readAssetDataAsBytesSafely(this._context, filepath);
		}
		
		if (data != null) {
			if (BaseConfig.DEBUG_LOGGING)
				Log.d(TAG, "creating local toc entry for " + filepath);
			String md5sum = StringUtils.md5HexDigest(data);
			result = new PatcherTOCEntry(md5sum, filepath, data.length);
			tocToWriteTo.put(filepath, result);
		}
		return result;
	}

	/**
	 * Splits on either slash style, so "a/../b" is rejected while "a/..b" passes.
	 */
	private static boolean isRelativePathWithinFolder(String path) {
		if (path == null || path.startsWith("/") || path.startsWith("\\"))
			return false;
		for (String segment : path.split("[/\\\\]")) {
			if (segment.equals(".."))
				return false;
		}
		return true;
	}

	private boolean wantServerEntry(PatcherTOCEntry tocEntry) {
		boolean needsEntry = false;

		// Rules are tried in order and the first matching branch decides.
		String k = tocEntry._filename;

		if( k.endsWith(".db.jet") || k.endsWith(".java") ) {
			// .db.jet files and java classes are not downloaded by the patcher
		}
		else if (k.matches(".*localization_" + _languageCode + ".*_[a-z0-9]{32}\\.sql")){
			String tempString = k.replaceAll(".*localization_" + _languageCode + "_(.*)\\.sql", "$1");
			String key = tempString.substring(tempString.length() - 32, tempString.length());
			String package_name = tempString.replace("_" + key, "");
			String localization_version = _localizationVersions.get(package_name);
			
			if (BaseConfig.DEBUG_LOGGING) {
				Log.d(TAG, "checking " + k + " which is ver " + key + " vs " + localization_version);
			}
			
			if (localization_version == null || !(key.equals(localization_version))) {
				needsEntry = true;
			}
		}
		else if (k.matches(".*localization_.*")) {
			// localizations for other languages are skipped
		}
		// It matches this example:  proto_1356120651_cd1e7e4b770f780b5dfd7414e5890800
		else if (k.matches(".*proto.*_[a-z0-9]{32}\\.sql")) {
			// Example: "proto_items_<key>.sql" gives key "<key>" and name "proto_items", which is
			// looked up in the proto versions table.
			String tempString = k.replaceAll("\\.sql", "");
			String key = tempString.substring(tempString.length() - 32, tempString.length());
			String proto_name = tempString.replaceAll("_" + key, "");
			String proto_version = _protoVersions.get(proto_name);
			
			if(proto_version == null || !(key.equals(proto_version)) ) {
				needsEntry = true;
			}
		}
		// proto_versions.json is not downloaded
		else if (k.equals("proto_versions.json")){
			// do nothing
		}
		else {
			// Anything that matches no rule above, such as a plain asset, is always wanted.
			needsEntry = true;
		}
		return needsEntry;
	}
	
	/**
	 * An SQLiteException while querying leaves an empty map (or the rows read so far), which makes
	 * every SQL file look out of date.
	 */
	private void buildDbVersions()
	{
		Cursor query = null;
		try{
			query = _protoDatabase.query("versions", null, null, null, null, null, null);
			// On an empty table the cursor is already after the last row, so the loop body never
			// runs.
			query.moveToFirst();
			
			_protoVersions = new HashMap<String, String>(  query.getCount() );
			
			int proto_columnIndex = query.getColumnIndex("protoTableName");
			int version_columnIndex = query.getColumnIndex("version");
			
			while (!query.isAfterLast()) {
				_protoVersions.put( query.getString(proto_columnIndex), query.getString(version_columnIndex));
				query.moveToNext();
			}
		} catch (SQLiteException ex){
			if (_protoVersions == null) {
				_protoVersions = new HashMap<String, String>();
			}
		} finally {
			if (query != null) {
				try { query.close(); } catch (Throwable t) {}
			}
		}
		
		try{
			query = _localizationDatabase.query("versions", null, null, null, null, null, null);
			query.moveToFirst();
			
			_localizationVersions = new HashMap<String, String>(  query.getCount() );
			
			int package_columnIndex = query.getColumnIndex("package");
			int version_columnIndex = query.getColumnIndex("version");
			
			while (!query.isAfterLast()) {
				_localizationVersions.put( query.getString(package_columnIndex), query.getString(version_columnIndex));
				query.moveToNext();
			}
		} catch (SQLiteException ex){
			if (_localizationVersions == null)
				_localizationVersions = new HashMap<String, String>();
		} finally {
			if (query != null)
				try { query.close(); } catch (Throwable t) {}
		}
	}
	
	
	private void processDownload(String url, byte[] d){
		long t0 = System.currentTimeMillis();
		// Unlike wantServerEntry, these patterns have no leading ".*", so only paths beginning
		// with "localization_<lang>" or "proto" are executed; other downloads are only recorded.
		if (url.matches("localization_" + _languageCode + ".*\\.sql")) {
			try {
				executeSql(d, _localizationDatabase);
			} catch (IOException e) {
				Log.wtf("Failed to executeSql for " + url, e);
			}
		}
		else if (url.matches("proto.*\\.sql")) {
			try {
				executeSql(d, _protoDatabase);
			} catch (IOException e) {
				Log.wtf("Failed to executeSql for " + url, e);
			}
		}
		if (BaseConfig.DEBUG_LOGGING) {
			Log.d("perf", CurrentDevice.getFullAppDetails(_context, "processDownload "+url+" "+d.length+"B in " + (System.currentTimeMillis()-t0)));
		}
	}

	// executes each statement; a statement not ending in ';' continues on the following lines
	private void executeSql(byte[] data, SQLiteDatabase db) throws IOException {
		InputStream is = new ByteArrayInputStream(data);
		BufferedReader buf = new BufferedReader(new InputStreamReader(is), 2048);
		String line, _line;
		int lineNo = 0;
		StringBuilder sb = new StringBuilder();
		while( (line = buf.readLine()) != null ) {
			lineNo++;

			if( line.length() == 0 )
				continue;

			// A line without a trailing ';' starts a multi-line statement: following lines are
			// joined with newlines until one ends with ';' or input runs out, e.g. "CREATE TABLE t
			// (" and "a TEXT);" run as one statement.
			if( !line.endsWith(";") ) {
				sb.setLength(0);
				sb.append(line);
				while((_line = buf.readLine()) != null) {
					sb.append("\n").append(_line);
					if( _line.endsWith(";") ) {
						break;
					}
				}
				line = sb.toString();
			}

			// lineNo advances only in the outer loop, so after a multi-line statement it falls
			// behind the physical line number.
			try {
				db.execSQL(line);
			}
			catch(SQLiteException e) {
				Log.wtf(TAG, "SQL Error line " + lineNo + " (" + line + ") on " + db.getPath() , e);
			}
		}
	}

	/**
	 * Reads one entry per line as md5, filename and size, separated by tabs. Lines with fewer than
	 * three fields are ignored, a non-numeric size throws NumberFormatException, and a repeated
	 * filename keeps the last line.
	 */
	public static HashMap<String, PatcherTOCEntry> readToc(BufferedReader in) throws IOException {
		HashMap<String, PatcherTOCEntry> toc = new HashMap<String, PatcherTOCEntry>();
		String line;
		PatcherTOCEntry e;
		String[] tok;
		while ((line = in.readLine()) != null) {
			tok = line.split(ITEM_SEPARATOR);
			if (tok.length >= 3) {
				e = new PatcherTOCEntry(tok[0], tok[1], Integer.parseInt(tok[2]));
				toc.put(tok[1], e);
			}
		}
		return toc;
	}

	/**
	 * Writes the same tab-separated format readToc parses, in HashMap order; the map key is
	 * ignored and the entry's own filename is written.
	 */
	public static void writeToc(HashMap<String, PatcherTOCEntry> toc, BufferedWriter out) throws IOException {
		PatcherTOCEntry tocEntry;
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, PatcherTOCEntry> e : toc.entrySet()) {
			tocEntry = e.getValue();
			sb.setLength(0);
			sb.append(tocEntry._md5);
			sb.append(ITEM_SEPARATOR);
			sb.append(tocEntry._filename);
			sb.append(ITEM_SEPARATOR);
			sb.append(tocEntry._size);
			out.write(sb.toString());
			out.newLine();
		}
	}
}
