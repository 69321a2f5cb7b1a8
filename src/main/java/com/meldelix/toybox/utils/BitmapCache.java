/*
 * Caches bitmaps under a long id, stored as its decimal string, in a least-recently-used cache.
 * Bitmaps that leave the cache are not recycled at once; each is recorded with a weak reference
 * and recycled only when clearPurged runs. Because sizeOf is not overridden, the size passed in
 * counts entries, not bytes.
 */
package com.meldelix.toybox.utils;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.meldelix.toybox.ToyboxConstants;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class BitmapCache {
	private static final String LOG_TAG = "BitmapCache";
	
	private LruCache<String, Bitmap> mCache;
    private List<WeakReference<Bitmap>> mPurgedBitmaps;
	
	public BitmapCache(int size) {
        mPurgedBitmaps = new ArrayList<WeakReference<Bitmap>>();
		mCache = new LruCache<String, Bitmap>(size) {

			@Override
			protected void entryRemoved(boolean evicted, String key,
					Bitmap oldValue, Bitmap newValue) {
				super.entryRemoved(evicted, key, oldValue, newValue);

				// entryRemoved runs on eviction, on remove and when put replaces a key. The
				// identity check skips putting the same bitmap again under its key, so a bitmap
				// still in the cache is never queued for recycling.
				if(oldValue != null && newValue != oldValue) {
				    if(ToyboxConstants.DEBUG_MODE) Log.d(LOG_TAG, "recycle image in cache for " + key + ", cache size is now " + mCache.size());
				    mPurgedBitmaps.add(new WeakReference<Bitmap>(oldValue));
				}
			}

		};
	}
	
	public Bitmap get(long id) {
		// For example, id 42 becomes the key "42"; put and remove use the same conversion.
		String sId = Long.toString(id);
		if(ToyboxConstants.DEBUG_MODE) Log.d(LOG_TAG, "returning image from cache for " + sId + ", cache size is now " + mCache.size());
		return mCache.get(sId);
	}
	
	public void put(long id, Bitmap bitmap) {
		String sId = Long.toString(id);
		mCache.put(sId, bitmap);
		if(ToyboxConstants.DEBUG_MODE) Log.d(LOG_TAG, "put image in cache for " + sId + ", cache size is now " + mCache.size());
	}
	
	public void remove(long id) {
		String sId = Long.toString(id);
		mCache.remove(sId);
		if(ToyboxConstants.DEBUG_MODE) Log.d(LOG_TAG, "remove image in cache for " + sId + ", cache size is now " + mCache.size());
	}

	public void clear() {
		mCache.evictAll();
		if(ToyboxConstants.DEBUG_MODE) Log.d(LOG_TAG, "evict all images in cache, cache size is now " + mCache.size());
		
		// After evictAll every bitmap that was cached is in the purged list, so this recycles them
		// all.
		clearPurged();
	}
	
    /*
     * Bitmaps removed from the cache are not recycled on removal;
     * they are recycled here.
     */
    public void clearPurged() {
        for(WeakReference<Bitmap> ref : mPurgedBitmaps) {
            // A reference that is already cleared means the bitmap was collected and needs no
            // recycling.
            if(ref.get() != null) {
                ref.get().recycle();
            }
        }
        
        // Cleared references are dropped too, so the list does not keep growing.
        mPurgedBitmaps.clear();
    }	
}
