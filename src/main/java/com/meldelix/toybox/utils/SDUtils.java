/*
 * Caches PNG images on external storage, one file per numeric id, inside a caller-named folder
 * under the app's Android/data cache directory. The load, save and delete methods all build the
 * file's location through getPath and first check that external storage is mounted; if it is not,
 * they return quietly (null for the load, nothing for the others). Saving never replaces an
 * existing file and creates any missing parent folders, while failures are only logged.
 */
package com.meldelix.toybox.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.meldelix.toybox.ToyboxConstants;

import java.io.File;
import java.io.FileOutputStream;

public class SDUtils {
	private static final String LOG_TAG = "sd_utils";
	
	/**
	 * For fbId 42 and imgDirPath "avatars" this gives <external
	 * root>/Android/data/<package>/cache/avatars/42.png; the same id and folder always map to the
	 * same file, which is how load, save and delete find each other's work.
	 */
	private static String getPath(Context context, long fbId, String imgDirPath){
		
		return Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/"+
		context.getPackageName()+
		"/cache/"+imgDirPath+"/"+fbId+".png";
	}
	
	public static Bitmap checkSDForBitmap(Context context, long fbId, String imgDirPath){				
		Bitmap bitmap = null;
		
		String path = getPath(context, fbId, imgDirPath);
		
		String mediaState = Environment.getExternalStorageState();
		if(!mediaState.equals(Environment.MEDIA_MOUNTED)){
			if(ToyboxConstants.DEBUG_MODE)
				Log.i(LOG_TAG, "SD Card is not mounted.  It is " + mediaState + ".");
			return bitmap;
		}
		
		File f = new File(path);
		if(f.exists()){
			// decodeFile yields null when the file cannot be decoded, so callers get null both for
			// a missing file and for an unreadable one.
			bitmap = BitmapFactory.decodeFile(path);
		}
		
		return bitmap;
	}
	
	public static void saveBitmapToSD(Context context, Bitmap image, long fbId, String imgDirPath){
		FileOutputStream ostream;
		
		String path = getPath(context, fbId, imgDirPath);
		
		File f = null;
		
		String mediaState = Environment.getExternalStorageState();
		if(!mediaState.equals(Environment.MEDIA_MOUNTED)){
			if(ToyboxConstants.DEBUG_MODE)
				Log.i(LOG_TAG, "SD Card is not mounted.  It is " + mediaState + ".");
			return;
		}
		
		f = new File(path);
		// An existing file is kept as is, so a new image for the same id is only written after the
		// old file is removed with deleteFBImageFromSD.
		if(f.exists()) {
			if(ToyboxConstants.DEBUG_MODE)
				Log.i(LOG_TAG, "File already exists.");
			return;
		}
		
		File parent = f.getParentFile();
		// mkdirs runs only when the parent folder is missing; if it cannot be created, nothing is
		// written.
		if(!parent.exists() && !parent.mkdirs()) {
			if(ToyboxConstants.DEBUG_MODE)
				Log.i(LOG_TAG, "Path to file could not be created.");
			return;
		}
			
		try {
			
			ostream = new FileOutputStream(path);
			
			//compress the bitmap into the output file stream as a png
			image.compress(Bitmap.CompressFormat.PNG, 90, ostream);
			ostream.close();
			
		} catch (Exception e){
			
			if(ToyboxConstants.DEBUG_MODE)
				Log.i(LOG_TAG, "Could not create the png");
			
			e.printStackTrace();
		}
		
		if(ToyboxConstants.DEBUG_MODE)
			Log.i(LOG_TAG, "path - " + path + " : everything seems ok!");
	}
	
	public static void deleteFBImageFromSD(Context context, long fbId, String imgDirPath){		
		String mediaState = Environment.getExternalStorageState();
		if(!mediaState.equals(Environment.MEDIA_MOUNTED)){
			if(ToyboxConstants.DEBUG_MODE)
				Log.i(LOG_TAG, "SD Card is not mounted.  It is " + mediaState + ".");
			return;
		}
			
		String path = getPath(context, fbId, imgDirPath);
		
		File f = new File(path);
		if(f.exists()){
			
			if(ToyboxConstants.DEBUG_MODE)
				Log.i(LOG_TAG, "deleteFBImageFromSD : " + fbId);
			
			// A failed delete is only logged; the caller is not told.
			if(!f.delete()) {
				if(ToyboxConstants.DEBUG_MODE)
					Log.i(LOG_TAG, "deleteFBImageFromSD failed : " + fbId);
			}
			
		}
	}
}
