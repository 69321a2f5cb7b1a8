/*
 * Caches Facebook users' profile pictures by id, downloads them, turns them into AndEngine
 * textures and tells a per-id delegate. A download is started from the UI thread as an AsyncTask
 * that fetches and decodes the image in the background. Its onPostExecute stores the bitmap and
 * posts texture creation to the engine update thread, where the atlas is built and loaded and the
 * delegate is called. The cached users and the singleton live in static fields. The delegate map
 * is keyed by the same id, so a newer delegate replaces an older one, and the current user is held
 * apart and needs initCurrentUser before its picture can be fetched.
 */
package com.meldelix.dreamheights.social;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.meldelix.dreamheights.DreamheightsActivity;
import com.meldelix.dreamheights.controller.UserSessionManager;
import com.meldelix.toybox.facebook.DefaultFacebookManager;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.andengine.opengl.texture.bitmap.BitmapTexture;
import org.andengine.opengl.texture.region.TextureRegion;

public class DreamheightsFacebookUserManager
{
    private static final String TAG = DreamheightsFacebookUserManager.class.getSimpleName();

    /**
     * %s is filled with the current user's Facebook id to form the picture URL.
     */
    private static final String PICTURE_URL_FORMAT = "http://graph.facebook.com/%s/picture";

    /**
     * Static so that the static release can clear it; after release it is null until the next
     * getInstance runs the constructor again.
     */
    private static Map<Long, DreamheightsFacebookUser> sAppFriends;
    /**
     * Id to the single delegate waiting for that user's picture; entries stay after the callback
     * and are dropped only by removeDelegateById or replaced by a new registration.
     */
    private Map<Long, IFacebookUserPictureDelegate> mZidDelegateMap;
    private DreamheightsFacebookUser mMe;

    private static volatile DreamheightsFacebookUserManager sInstance;

    private DreamheightsFacebookUserManager()
    {
        sAppFriends = new HashMap<Long, DreamheightsFacebookUser>();
        mZidDelegateMap = new HashMap<Long, IFacebookUserPictureDelegate>();
    }

    /**
     * Double-checked locking on the class, with sInstance volatile so another thread never sees a
     * half-built instance.
     */
    public static DreamheightsFacebookUserManager getInstance()
    {
        if (sInstance == null)
        {
            synchronized (DreamheightsFacebookUserManager.class)
            {
                if (sInstance == null)
                {
                    sInstance = new DreamheightsFacebookUserManager();
                }
            }
        }

        return sInstance;
    }

    /**
     * Uses the same class lock as the creation block in getInstance. It releases every cached
     * friend's texture and bitmaps, then drops the map and the singleton; the current user in mMe
     * is not in the map and is left as it is.
     */
    public static synchronized void release()
    {
        // A second call finds the map already null and does nothing.
        if (sAppFriends != null)
        {
            for (DreamheightsFacebookUser user : sAppFriends.values())
            {
                user.release();
            }

            sAppFriends = null;
            sInstance = null;
        }
    }

    /**
     * Null for an unknown id, and also while the user's texture has not been built yet.
     */
    public TextureRegion getFbPicture(long zid)
    {
        DreamheightsFacebookUser user = sAppFriends.get(zid);
        return user != null ? user.textureRegion : null;
    }

    /**
     * The delegate is stored before the download is looked up, so a picture that is already cached
     * can be reported to it straight away.
     */
    public void downloadPictureWithDelegate(long zid, String url, IFacebookUserPictureDelegate delegate)
    {
        if (mZidDelegateMap.get(zid) != null)
        {
            mZidDelegateMap.remove(zid);
        }

        mZidDelegateMap.put(zid, delegate);
        downalodPictureWithUrl(zid, url);
    }

    public void removeDelegateById(long zid)
    {
        mZidDelegateMap.remove(zid);
    }

    /**
     * Three cases. For an unknown id, a user is created and a download starts. For a known id
     * still at NOT_DOWNLOAD, after a failure or a null url, the download is retried. Otherwise the
     * cached region is posted to the delegate on the update thread; while the download is still
     * running that region is null, so onPictureCreated drops it and the delegate waits for the
     * download's own callback.
     */
    private void downalodPictureWithUrl(final long zid, final String url)
    {
        if (sAppFriends.get(zid) == null)
        {
            final DreamheightsFacebookUser user = new DreamheightsFacebookUser();
            downloadPicture(zid, url, user);
            sAppFriends.put(zid, user);
        }
        else
        {
            final DreamheightsFacebookUser user = sAppFriends.get(zid);
            if (user.getPictureDownlaodState() == DreamheightsFacebookUser.PICTURE_NOT_DOWNLOAD)
            {
                downloadPicture(zid, url, user);
            }
            else
            {
                DreamheightsActivity.getInstance().runOnUpdateThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        onPictureCreated(zid, user.textureRegion);
                    }
                });
            }
        }
    }

    /**
     * Synchronized on the instance. A null url leaves the user at NOT_DOWNLOAD so that a later
     * request can retry. With no live activity, nothing is started and the state is not changed.
     */
    private synchronized void downloadPicture(final long userId, final String url, final DreamheightsFacebookUser user)
    {
        if (url == null)
        {
            user.setPictureDownalodState(DreamheightsFacebookUser.PICTURE_NOT_DOWNLOAD);
        }
        else if (DreamheightsActivity.getInstance() != null && !DreamheightsActivity.getInstance().isFinishing())
        {
            // Marked as downloading before the task is posted, so a repeat request for the same id
            // takes the cached-region branch instead of starting a second fetch.
            user.setPictureDownalodState(DreamheightsFacebookUser.PICTURE_DOWNLOADING);
            DreamheightsActivity.getInstance().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Created and run from inside the UI-thread runnable, so onPostExecute also
                    // runs on the UI thread.
                    AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>()
                    {
                        @Override
                        public Bitmap doInBackground(Void... params)
                        {
                            // Stays null on a malformed URL, an IO error, or a stream
                            // BitmapFactory cannot decode; a null result makes onPostExecute reset
                            // the state to NOT_DOWNLOAD.
                            Bitmap fbPictureBitmap = null;
                            try
                            {
                                URL fbPictureUrl = new URL(url);
                                fbPictureBitmap = BitmapFactory.decodeStream(fbPictureUrl.openConnection()
                                        .getInputStream());
                            }
                            catch (MalformedURLException e)
                            {
                                e.printStackTrace();
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                            return fbPictureBitmap;
                        }

                        @Override
                        protected void onPostExecute(Bitmap result)
                        {
                            // A null pictureBitmapSource means the user was released, so a late
                            // result is not stored; that case, like a null result, falls to the
                            // else branch.
                            if (result != null && user.pictureBitmapSource != null)
                            {
                                user.setPictureBitmap(result);
                                user.setPictureDownalodState(DreamheightsFacebookUser.PICTURE_DOWNLAODED);

                                if (DreamheightsActivity.getInstance() != null)
                                {
                                    DreamheightsActivity.getInstance().runOnUpdateThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            // Checked again on the update thread because the
                                            // activity may finish, or the user may be released and
                                            // its bitmap recycled, between posting and running.
                                            if (DreamheightsActivity.getInstance() != null
                                                    && !DreamheightsActivity.getInstance().isFinishing()
                                                    && user.pictureBitmapSource != null
                                                    && user.pictureBitmapSource.bitmap != null
                                                    && !user.pictureBitmapSource.bitmap.isRecycled())
                                            {
                                                // The atlas is sized exactly to the picture; for
                                                // example, a 50×50 picture gets a 50×50 RGBA_8888
                                                // atlas with the region at 0,0 covering all of it.
                                                // pictureBitmap and the source copy share the same
                                                // size.
                                                BitmapTextureAtlas texture = new BitmapTextureAtlas(DreamheightsActivity
                                                        .getInstance().getTextureManager(),
                                                        user.pictureBitmap.getWidth(), user.pictureBitmap.getHeight(),
                                                        BitmapTexture.BitmapTextureFormat.RGBA_8888);
                                                TextureRegion region = BitmapTextureAtlasTextureRegionFactory
                                                        .createFromSource(texture, user.pictureBitmapSource, 0, 0);

                                                // Fields are set before the delegate is called, so
                                                // getFbPicture and getCurrentUserPicture already
                                                // return the new region.
                                                user.texture = texture;
                                                user.textureRegion = region;
                                                texture.load();

                                                onPictureCreated(userId, user.textureRegion);
                                            }
                                        }
                                    });
                                }
                            }
                            else
                            {
                                user.setPictureDownalodState(DreamheightsFacebookUser.PICTURE_NOT_DOWNLOAD);
                            }
                        }
                    };

                    task.execute();
                }
            });
        }
    }

    /**
     * Skips ids with no delegate, and null regions from the cached branch; the delegate is kept
     * for any later call.
     */
    private void onPictureCreated(long zid, TextureRegion pictureRegion)
    {
        if (mZidDelegateMap.get(zid) != null && pictureRegion != null)
        {
            mZidDelegateMap.get(zid).onFacebookUserPictureCreated(zid, pictureRegion);
        }
    }

    /**
     * Copies again each recycled atlas source bitmap, for the current user and every cached
     * friend, and each user's pictureBitmap must still be valid.
     */
    public void reloadPictureBitmap()
    {
        if (mMe != null)
        {
            mMe.realodPictureBitmap();
        }

        if (sAppFriends != null)
        {
            Set<Map.Entry<Long, DreamheightsFacebookUser>> set = sAppFriends.entrySet();
            for (Map.Entry<Long, DreamheightsFacebookUser> item : set)
            {
                item.getValue().realodPictureBitmap();
            }
        }
    }

    /**
     * Must run before downloadCurrentUserPicture, which does nothing while mMe is null; calling it
     * again replaces the cached user and resets its download state.
     */
    public void initCurrentUser()
    {
        mMe = new DreamheightsFacebookUser();
        mMe.user = DefaultFacebookManager.getInstance().getCurrentFacebookUser();
    }

    public void downloadCurrentUserPicture(IFacebookUserPictureDelegate selfPictureDelegate)
    {
        if (mMe != null)
        {
            // The current user's delegate is keyed by the session azid parsed as a long, not by
            // the Facebook id used in the URL, so its callback reports that azid; an azid that is
            // not numeric throws NumberFormatException.
            long zid = Long.valueOf(UserSessionManager.getInstance().getAzid());
            if (mZidDelegateMap.get(zid) != null)
            {
                mZidDelegateMap.remove(zid);
            }

            mZidDelegateMap.put(zid, selfPictureDelegate);
            // Only the first request downloads; while a download runs or after it succeeds, the
            // delegate is stored but not called here.
            if (mMe.getPictureDownlaodState() == DreamheightsFacebookUser.PICTURE_NOT_DOWNLOAD)
            {
                downloadPicture(zid, String.format(PICTURE_URL_FORMAT, mMe.user.getId()), mMe);
            }
        }
    }

    public TextureRegion getCurrentUserPicture()
    {
        return mMe != null ? mMe.textureRegion : null;
    }

    public String getCurrentUserDisplayName()
    {
        return mMe != null ? mMe.user.getDisplayName() : null;
    }

    /**
     * Called only from update-thread runnables, and only with a non-null region.
     */
    public interface IFacebookUserPictureDelegate
    {
        public void onFacebookUserPictureCreated(long zid, TextureRegion pictureRegion);
    }
}
