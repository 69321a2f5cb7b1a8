/*
 * Gives file access that prefers a writable per-device cache folder and falls back to assets
 * bundled with the app. Read methods such as getAssetInputStream, getBitmap, getTypeface and
 * parseXml look in the cache first, so a file written there shadows the shipped asset of the same
 * name. Write, move and delete go only to the cache location, through CurrentDevice helpers. Paths
 * can be namespaced under a folder named after the app version name, and
 * cleanUpStaleVersionedFiles removes folders left by other versions. Most failures are reported as
 * null or false instead of exceptions.
 */
package com.meldelix.mobile.assets;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.util.Log;

import com.meldelix.mobile.config.BaseConfig;
import com.meldelix.toybox.utils.CurrentDevice;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class ZMAssetsManager {
	private static final String TAG = ZMAssetsManager.class.getSimpleName();
	
	private String _versionPrefix;	
	private Context _context;
	
	public ZMAssetsManager(Context context) {
		// An activity context is still accepted and stored; it is only logged, and the field keeps
		// it for this object's lifetime.
		if(context != null && context.getApplicationContext() != context) {
			Log.wtf(TAG, "memory leak: do not pass around an activity context!");
		}
		_context = context;
		// For a version name of 2.1 this gives VERSION_2.1, which appVersionedPath puts in front
		// and stale cleanup keeps.
		_versionPrefix = "VERSION_" + CurrentDevice.getPackageVersionName(_context);
	}

	public boolean moveFiles(String from, String to) {
		boolean moved;
		try {
			// Both names resolve inside the cache location; an IOException turns into a false
			// result.
			CurrentDevice.moveFiles(CurrentDevice.getCacheFile(_context, from), CurrentDevice.getCacheFile(_context, to));
			moved= true;
		} catch (IOException e) {
			Log.e(TAG, "could not move files");
			moved = false;
		}
		return moved;
	}
	
	public void deleteFile(String name) {
		CurrentDevice.deleteFile(CurrentDevice.getCacheFile(_context, name));
	}
	
	public Typeface getTypeface(String name){
		Typeface tf;
		// A cached copy wins over the bundled asset, so a patched font replaces the shipped one.
		File f = CurrentDevice.getCacheFile(_context, name); // try to find in cache location first
		if(f != null && f.exists()){
			tf = Typeface.createFromFile(f);
		} else{
			tf = Typeface.createFromAsset(_context.getAssets(),name);
		}
		return tf;
	}
	
	public Bitmap getBitmap(String name) {
		return getBitmap(name, null);
	}
	
	public Bitmap getBitmap(String name, BitmapFactory.Options options) {
		Bitmap bmp = null;
		InputStream in = null;
		try {
			in = getAssetInputStream(name);
			bmp = decodeBitmap(in, options);
		} 
		catch (IOException e) {
			if (BaseConfig.DEBUG_LOGGING) {
				Log.d(TAG, "could not load bitmap", e);
			}
			return null;
		}
		finally {
			if (in != null) {
				try {
					in.close();
				} catch (Throwable e) {}
			}
		}									

		return bmp;
	}
	
	public boolean parseXml(String name, ContentHandler handler) {
		boolean result = false;
		
		InputStream in=null;
		
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();

			XMLReader xr = sp.getXMLReader();
			// do not resolve external entities; ignore readers that lack these features
			try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {}
			xr.setContentHandler(handler);
			
			in = getAssetInputStream(name);
			// A missing asset leaves result false without logging; true means the parse ran to the
			// end without an exception.
			if (in != null) {
				xr.parse(new InputSource(in));
				result=true;
			}
		} 
		catch (ParserConfigurationException e) {
			Log.e(TAG, "could not parse xml asset", e);
		}
		catch (SAXException e) {
			Log.e(TAG, "could not parse xml asset", e);
		}
		catch (IOException e) {
			Log.e(TAG, "could not parse xml asset", e);
		}
		finally {
			if(in!=null){
				try {
					in.close();
				} catch (Throwable e) {}
			}
		}
		
		return result;
	}
	
	public boolean doesCacheFileExist(String name) {
		return CurrentDevice.doesCacheFileExist(_context, name);
	}
	
	public boolean doesAssetFileExist(String name) {
		return CurrentDevice.doesAssetFileExist(_context, name);
	}
	
	public boolean doesAssetOrCacheFileExist(String name) {
		return CurrentDevice.doesAssetOrCacheFileExist(_context, name);
	}
	
	public String appVersionedPath(String path, String name) {
		// With prefix VERSION_2.1, path img/ and name a.png the joined string
		// VERSION_2.1/img//a.png becomes VERSION_2.1/img/a.png; a null path gives
		// VERSION_2.1/a.png.
		return (_versionPrefix + "/" + (path == null ? "" : path) + "/" + name).replace("//", "/"); 
	}
	
	public void cleanUpStaleVersionedFiles() {
		final String internalPath = CurrentDevice.getDefaultStorageLocation(_context, true);
		final String externalPath = CurrentDevice.getDefaultStorageLocation(_context, false);
		if (internalPath != null) {
			cleanUpStaleVersionedFiles(internalPath);
			// External storage is scanned only when it differs from internal, so one folder is not
			// processed twice; with no internal path nothing is cleaned.
			if (externalPath != null && !internalPath.equals(externalPath)) {
				cleanUpStaleVersionedFiles(externalPath);
			}
		}		
	}
	
	private void cleanUpStaleVersionedFiles(String path) {
		if (BaseConfig.DEBUG_LOGGING) {
			Log.d(TAG, "starting stale version cleanup in " + path);
		}

		// start deleting files
		File dir = new File(path);
		if (!dir.exists() || !dir.isDirectory()) {
			return;
		}
		
		// delete directories that are no longer used and match prefix
		File [] files = dir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String filename) {
				// Any entry starting with VERSION_ other than the current one matches, so
				// VERSION_2.0 is deleted while VERSION_2.1 stays; plain files match as well as
				// folders.
				return filename.startsWith("VERSION_")
						&& !filename.equals(_versionPrefix);
			}
		});

		int numFiles = files.length;
		for (int i = numFiles-1; i >= 0; --i) {
			CurrentDevice.deleteFile(files[i]);
		}		
	}
	
	public OutputStream getAssetOutputStream(String name) {
		OutputStream out = null;
		try {
			// Writes always target the cache location; an IOException yields null.
			out = CurrentDevice.getCacheFileOutputStream(_context, name);
		} catch (IOException e) {}			
		return out;
	}
	
	public BufferedWriter getAssetWriter(String name) {
		// try to open file
		OutputStream out = getAssetOutputStream(name);		
		// The writer uses the platform default charset.
		return out==null ? null : new BufferedWriter(new OutputStreamWriter(out));
	}
	
	public InputStream getAssetInputStream(String name) {
		// try the cache directory
		InputStream in = null;
		try {
			in = CurrentDevice.getCacheFileInputStream(_context, name);
		} catch (IOException e) {}
		
		// not found in cache directory, get save version from assets
		if (in == null) {
			in = null;
			// Bundled assets are opened only when the cache lookup gave null or threw; null is
			// returned when both fail.
			try {
				in = _context.getAssets().open(name);			
			} catch (IOException e) {}		
		}		
		
		return in;
	}
	
	public File getCacheFile(String name) {
		return CurrentDevice.getCacheFile(_context, name);
	}
	
	/**
	 * Only bundled assets are used, never the cache; openFd fails for assets stored compressed,
	 * which gives null here.
	 */
	public AssetFileDescriptor getBundledAssetFileDescriptor(String name) {
		AssetFileDescriptor afd = null;
		try {
			afd = _context.getAssets().openFd(name);			
		} 
		catch (IOException e) {}
		return afd;
	}
	
	public BufferedReader getAssetReader(String name) {
		InputStream in = getAssetInputStream(name);		
		// The reader uses an 8192-char buffer and the platform default charset.
		return in==null ? null : new BufferedReader(new InputStreamReader(in), 8192); 
	}
	
	private Bitmap decodeBitmap(InputStream in, BitmapFactory.Options options) throws IOException {
		// decodeStream also returns null when the data cannot be decoded.
		return in != null ? BitmapFactory.decodeStream(in, null, options): null;
	}
}
