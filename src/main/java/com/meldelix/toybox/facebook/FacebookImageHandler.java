/*
 * Serves friend profile pictures from an in-memory BitmapCache keyed by id, then from files in an
 * SD folder. On a miss it queues a download on a bounded thread pool, and the download writes the
 * bitmap to both stores. The fetch methods return at once: either the cached bitmap, or a shared
 * default image (or null) while the download runs. The real picture arrives later through
 * FacebookFriendImageListener, called on a pool thread. A failed download deletes any stored copy
 * so that a later fetch tries again, and clearCache empties the memory cache and drops downloads
 * that have not yet started.
 */
package com.meldelix.toybox.facebook;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.meldelix.toybox.R;
import com.meldelix.toybox.ToyboxConstants;
import com.meldelix.toybox.facebook.listeners.FacebookFriendImageListener;
import com.meldelix.toybox.utils.BitmapCache;
import com.meldelix.toybox.utils.SDUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class FacebookImageHandler {
    /** The post-fix/sub-dir of SD card to place downloaded photos. */
    private static final String FB_IMAGE_LOC = "FBImages";
    private static final String LOG_TAG = FacebookImageHandler.class.getSimpleName();
    public static final int MAX_REQUESTS_OUTSTANDING = 10;
    public static final int MAX_REQUESTS_QUEUED = 10;
    public static final int IMG_CACHE_SIZE = 25;

    /**
     * With a core size of 0, a new task first goes into this 10-slot queue and a single worker
     * drains it; more threads, up to 10, start only once the queue is full. So about 20 downloads
     * can be outstanding, and any further task goes to the rejection handler. Idle threads exit
     * after 60 seconds.
     */
    private BlockingQueue<Runnable> mWorkQueue = new ArrayBlockingQueue<Runnable>(MAX_REQUESTS_QUEUED);
    private ThreadPoolExecutor mThreadPoolExecutor = new ThreadPoolExecutor(0, MAX_REQUESTS_OUTSTANDING, 60,
            TimeUnit.SECONDS, mWorkQueue, new FacebookRejectedExecutionHandler());
    private BitmapCache mImageCache;

    /**
     * Decoded on first use and then shared by every miss.
     */
    private Bitmap mDefaultFacebookImage;

    /** Create a new facebook image handler. */
    public FacebookImageHandler() {
        mImageCache = new BitmapCache(IMG_CACHE_SIZE);
    }

    /**
     * With replace set, the disk and memory copies are deleted first, so the lookup below misses
     * and a fresh download is started. On a hit, the callback is invoked synchronously before the
     * bitmap is returned. On a miss, a download starts only if noDownload is false, currentUser is
     * non-null and fb_id is in that user's loaded friend list; every miss returns the default
     * image.
     */
    public Bitmap fetchFriendImage(Context context, long fb_id, boolean replace, boolean noDownload,
            FacebookFriendImageListener callback, FacebookUser currentUser) {

        if (replace == true) {
            if (ToyboxConstants.DEBUG_MODE) {
                Log.i(LOG_TAG, String.format("Clear image from cache/disk  %d", fb_id));
            }

            // Invalidate cached item
            deleteFBImage(context, fb_id);
            deleteFBImageFromCache(fb_id);
        }

        Bitmap image = getFBImage(context, fb_id);
        if (image != null) {
            if (ToyboxConstants.DEBUG_MODE) {
                Log.i(LOG_TAG, String.format("Retrieve image from cache/disk  %d", fb_id));
            }

            if (callback != null) {
                callback.onDownloadImage(fb_id, image);
            }
        } else {
            // The empty branches fall through to the default-image return below, and no download
            // is started.
            if (noDownload) {
                // download from facebook is not allowed
            } else if (currentUser == null) {
                // no user to look the friend up in
            } else {
                // trying to download image
                FacebookFriend ff = currentUser.getFacebookFriendById(fb_id);
                if (ff != null) {
                    if (ToyboxConstants.DEBUG_MODE) {
                        Log.i(LOG_TAG, String.format("Create task to fetch from server  %d", fb_id));
                    }

                    // Only the Preview size (type=normal) is requested.
                    FacebookFetchImageCommand photoTask = new FacebookFetchImageCommand(context, ImageType.Preview,
                            ff.getFacebookId(), callback);

                    // execute does not block; when the pool and its queue are full the task goes
                    // to the rejection handler, which only logs, so the callback is never called
                    // for this id.
                    mThreadPoolExecutor.execute(photoTask);
                } else {
                    // friend not found (e.g. the list of friends is not loaded yet)
                    return getDefaultFacebookImage(context);
                }
            }

            if (ToyboxConstants.DEBUG_MODE) {
                Log.i(LOG_TAG, String.format("Return default image for now %d", fb_id));
            }

            // temporarily return default avatar
            return getDefaultFacebookImage(context);
        }

        return image;
    }

    /**
     * Differs from the other overload in two ways: it also downloads the current user's own
     * picture, although that user is not in the friend list, and with noDefault set it returns
     * null instead of the default image on every miss.
     */
    public Bitmap fetchFriendImage(Context context, long fb_id, boolean replace, boolean noDownload,
            FacebookFriendImageListener callback, FacebookUser currentUser, boolean noDefault) {

        if (replace == true) {
            if (ToyboxConstants.DEBUG_MODE) {
                Log.i(LOG_TAG, String.format("Clear image from cache/disk  %d", fb_id));
            }

            // Invalidate cached item
            deleteFBImage(context, fb_id);
            deleteFBImageFromCache(fb_id);
        }

        Bitmap image = getFBImage(context, fb_id);
        if (image != null) {
            if (ToyboxConstants.DEBUG_MODE) {
                Log.i(LOG_TAG, String.format("Retrieve image from cache/disk  %d", fb_id));
            }

            if (callback != null) {
                callback.onDownloadImage(fb_id, image);
            }
        } else {
            if (noDownload) {
                // download from facebook is not allowed
            } else if (currentUser == null) {
                // no user to look the friend up in
            } else {
                // trying to download image
                // the current user's own image is fetched even though he is not in the list of friends
                FacebookFriend ff = currentUser.getFacebookFriendById(fb_id);
                // The download goes ahead when the friend is found or when fb_id equals the
                // current user's id; e.g. with the friend list not yet loaded, a request for the
                // user's own id still starts a download.
                if (ff == null && fb_id != currentUser.getId()) {
                    if (noDefault) {
                        return null;
                    } else {
                        return getDefaultFacebookImage(context);
                    }
                }

                if (ToyboxConstants.DEBUG_MODE) {
                    Log.i(LOG_TAG, String.format("Create task to fetch from server  %d", fb_id));
                }

                FacebookFetchImageCommand photoTask = new FacebookFetchImageCommand(context, ImageType.Preview, fb_id,
                        callback);
                mThreadPoolExecutor.execute(photoTask);
            }

            if (ToyboxConstants.DEBUG_MODE) {
                Log.i(LOG_TAG, String.format("Return default image for now %d", fb_id));
            }

            // temporarily return default avatar
            if (noDefault) {
                return null;
            } else {
                return getDefaultFacebookImage(context);
            }
        }

        return image;
    }

    /**
     * Clears cached facebook images and pending download requests
     * 
     * @param context
     *            The context.
     * @param deleteCache
     *            Delete cached items even if they aren't marked for cleanup?
     */
    public void clearCache(Context context, boolean deleteCache) {
        // Neither branch deletes files from the SD folder, since this method makes no SDUtils
        // call.
        if (deleteCache) {
            mImageCache.clear();
        } else {
            mImageCache.clearPurged();
        }

        // Clearing the queue drops downloads that have not started without passing them to the
        // rejection handler, so their listeners are never called; downloads already running still
        // finish and store their results.
        mThreadPoolExecutor.getQueue().clear();
    }

    // check memory cache and then SD card for required image
    private Bitmap getFBImage(Context context, long fb_id) {
        // Memory is checked first, then the SD folder; an SD hit is put into memory so the next
        // lookup skips the disk.
        Bitmap image = mImageCache.get(fb_id);

        if (image == null) {
            image = SDUtils.checkSDForBitmap(context, fb_id, FB_IMAGE_LOC);
            if (image != null) {
                mImageCache.put(fb_id, image);
            }
        }

        return image;
    }

    private void saveFBImageToCache(Bitmap image, long fb_id) {
        mImageCache.put(fb_id, image);
    }

    private void deleteFBImageFromCache(long fb_id) {
        mImageCache.remove(fb_id);
    }

    private static void saveFBImage(Context context, Bitmap image, long fb_id) {
        SDUtils.saveBitmapToSD(context, image, fb_id, FB_IMAGE_LOC);
    }

    private static void deleteFBImage(Context context, long fb_id) {
        SDUtils.deleteFBImageFromSD(context, fb_id, FB_IMAGE_LOC);
    }

    /**
     * Synchronized so that concurrent first calls decode the resource only once and all callers
     * share one bitmap.
     */
    private synchronized Bitmap getDefaultFacebookImage(Context context) {
        if (mDefaultFacebookImage == null) {
            mDefaultFacebookImage = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.tbox_facebook_blank);
        }
        return mDefaultFacebookImage;
    }

    /**
     * Logs only in debug mode and throws nothing, so an overflowing request is dropped silently
     * instead of raising an exception in the caller of execute.
     */
    private static class FacebookRejectedExecutionHandler implements RejectedExecutionHandler {

        @Override
        public void rejectedExecution(Runnable runnable, ThreadPoolExecutor executor) {
            if (ToyboxConstants.DEBUG_MODE) {
                Log.d(LOG_TAG, "Rejected execution of runnable to download facebook image");
            }
        }

    }

    /**
     * Each constant holds the query string placed after "?" in the picture URL.
     */
    private enum ImageType {
        Full("type=large"), Preview("type=normal");

        private final String mUrlProperty;

        private ImageType(String urlProperty) {
            mUrlProperty = urlProperty;
        }

        public String getUrlProperty() {
            return mUrlProperty;
        }
    }

    /**
     * Facebook image fetching task. Can be used in thread pool executor
     * 
     */
    private class FacebookFetchImageCommand implements Runnable {

        private final Context mContext;
        private final ImageType mImageType;
        private final long mFbId;
        private final FacebookFriendImageListener mListener;

        public FacebookFetchImageCommand(Context context, ImageType type, long fb_id,
                FacebookFriendImageListener listener) {
            mContext = context;
            mImageType = type;
            mFbId = fb_id;
            mListener = listener;
        }

        @Override
        public void run() {

            // The cache is checked again because a task queued earlier for the same id may have
            // finished while this one waited; a hit avoids a second download.
            Bitmap image = getFBImage(mContext, mFbId);

            if (image != null) {
                if (ToyboxConstants.DEBUG_MODE) {
                    Log.i(LOG_TAG, String.format("Image already loaded for user %d", mFbId));
                }

                // The listener may be null, since callers may start a download without one.
                if (mListener != null) {
                    mListener.onDownloadImage(mFbId, image);
                }
            } else {
                String url = String.format("http://graph.facebook.com/%d/picture?%s", mFbId, mImageType
                        .getUrlProperty());

                if (ToyboxConstants.DEBUG_MODE) {
                    Log.i(LOG_TAG, String.format("Loading image for user %d (%s)", mFbId, url));
                }

                // get the userImageBitmap at that url
                HttpClient client = new DefaultHttpClient();
                // A new client is made for each task, with only the connection timeout set.
                HttpConnectionParams.setConnectionTimeout(client.getParams(), ToyboxConstants.NETWORK_REQUEST_TIMEOUT);
                HttpGet request = new HttpGet(url);
                boolean imageError = false;
                try {
                    HttpResponse response = client.execute(request);
                    InputStream is = response.getEntity().getContent();

                    // decodeStream returns null when the body is not a decodable image, and that
                    // case is handled as an error.
                    image = BitmapFactory.decodeStream(is);

                    if (image == null) {
                        // We need to catch this error and delete the
                        // corresponding folders, so that
                        // the next time the user logins, we can download the
                        // image again
                        imageError = true;
                    } else {
                        // The bitmap goes to disk, then to memory, and only then to the listener;
                        // the listener runs on this pool thread, so callers that update views must
                        // switch threads themselves.
                        FacebookImageHandler.saveFBImage(mContext, image, mFbId);
                        FacebookImageHandler.this.saveFBImageToCache(image, mFbId);
                        if (mListener != null) {
                            mListener.onDownloadImage(mFbId, image);
                        }
                    }
                } catch (ClientProtocolException e) {
                    imageError = true;
                    if (ToyboxConstants.DEBUG_MODE) {
                        Log.e(LOG_TAG, "Error while loading facebook picture", e);
                    }
                } catch (IOException e) {
                    imageError = true;
                    if (ToyboxConstants.DEBUG_MODE) {
                        Log.e(LOG_TAG, "Error while loading facebook picture", e);
                    }
                } catch (Exception e) {
                    // The general catch also covers runtime failures such as a
                    // NullPointerException, sending them through the finally block instead of
                    // ending the task with an exception.
                    imageError = true;
                    if (ToyboxConstants.DEBUG_MODE) {
                        Log.e(LOG_TAG, "Error while loading facebook picture", e);
                    }
                } finally {
                    // On any error the disk and memory copies for this id are removed, so the next
                    // fetch misses and retries, and the listener receives onDownloadImageError
                    // instead of an image.
                    if (imageError) {
                        FacebookImageHandler.deleteFBImage(mContext, mFbId);
                        FacebookImageHandler.this.deleteFBImageFromCache(mFbId);
                        if (mListener != null) {
                            mListener.onDownloadImageError(mFbId);
                        }
                    }
                }
            }
        }

    }

}
