/*
 * Loads game assets for the app and patches them in the background from a server, reporting
 * progress to registered observers. Reads go through getAssetInputStream, which tries the device
 * cache first and then the application's packaged assets. The bitmap, JSON and XML loaders each
 * open, consume and close that stream, while typefaces check the cache file directly. patch builds
 * a screen-specific asset URL with constructAssetPath and hands it to a Patcher, which calls back
 * into patchingStarted, patchingProgress and patchingCompleted; the last of these retries once
 * with the plain base path if the TOC could not be downloaded. init must be called with a Context
 * before any other method, since every loader and patch use mContext.
 */
package com.meldelix.toybox.assets;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.Log;

import com.meldelix.mobile.assets.PatcherListener;
import com.meldelix.mobile.assets.PatcherResult;
import com.meldelix.toybox.ToyboxConstants;
import com.meldelix.toybox.utils.CurrentDevice;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Implementation for the Asset Manager
 */
@SuppressWarnings("all")
public class DefaultAssetManager implements AssetManager, PatcherListener {

    private static final String TAG = DefaultAssetManager.class.getSimpleName();

    /**
     * Directory name that every server asset path starts with; constructAssetPath appends layout
     * and density suffixes to it, e.g. asset-large-hdpi/.
     */
    private static final String ASSET_ROOT = "asset";

    private static final String LAYOUT_SMALL = "-small";
    private static final String LAYOUT_LARGE = "-large";
    private static final String LAYOUT_XLARGE = "-xlarge";

    private static final String LDPI_ROOT = "-ldpi";
    private static final String MDPI_ROOT = "-mdpi";
    private static final String HDPI_ROOT = "-hdpi";
    private static final String XHDPI_ROOT = "-xhdpi";

    /**
     * Eagerly created shared instance; it has no Context until init is called on it.
     */
    private static DefaultAssetManager sSingleton = new DefaultAssetManager();

    private Context mContext;
    private Patcher mPatcher;
    private String mPatchServerUrl;
    /**
     * True from the start of patch until patchingCompleted reports a final result; it stays true
     * across the base-path retry, so isPatchingComplete reports false throughout.
     */
    private boolean mPatchingInProgress = false;
    /**
     * Set once the patcher is pointed at the plain asset/ path, so a second TOC failure is
     * reported to observers instead of being retried again.
     */
    private boolean mUsingBasePath = false;
    /**
     * Guarded by locking the set itself in every add, remove and notification loop.
     */
    private Set<AssetObserver> mObservers = new HashSet<AssetObserver>();

    public static DefaultAssetManager getInstance() {
        return sSingleton;
    }

    @Override
    public void init(Context parent) {
        // Keeps the application context rather than the caller's, so the long-lived singleton does
        // not hold on to an Activity.
        mContext = parent.getApplicationContext();
    }

    @Override
    public void patch(String patchServerUrl, String tocFilename) {
        // A patch already running is reported to observers as an ignored update, but the method
        // still goes on to replace mPatcher with a new one.
        if (mPatchingInProgress) {
            synchronized (mObservers) {
                for (AssetObserver observer : mObservers) {
                    observer.assetUpdateIgnored();
                }
            }
        }

        mPatchServerUrl = patchServerUrl;
        // Each new patch starts from the device-specific path again, which re-enables the one
        // base-path retry.
        mUsingBasePath = false;
        StringBuilder patchUrl = new StringBuilder();
        patchUrl.append(mPatchServerUrl);
        // Make sure we have a '/' at the end
        if (!mPatchServerUrl.endsWith("/")) {
            patchUrl.append("/");
        }
        // Append the proper asset path
        patchUrl.append(constructAssetPath(false));

        // Example: a server URL without a trailing slash on a large hdpi screen gives serverUrl +
        // "/asset-large-hdpi/", passed twice because the retry likewise sets both the TOC and the
        // asset URL to the same path.
        mPatcher = new Patcher(mContext, patchUrl.toString(), patchUrl.toString(), tocFilename);
        mPatcher.startPatching(this);
        mPatchingInProgress = true;
    }

    @Override
    public Bitmap getBitmapAsset(String assetName) {
        // Null options means BitmapFactory decodes with its defaults.
        return this.getBitmapAsset(assetName, null);
    }

    @Override
    public JSONObject getJSONAsset(String assetName) {
        InputStream is = null;
        try {
            is = getAssetInputStream(assetName);
            if (null != is) {
                // A missing asset skips this and falls through to return null; an empty stream
                // makes the Scanner throw NoSuchElementException, which the generic catch below
                // also turns into null.
                return new JSONObject(convertStreamToString(is));
            }
        }
        catch (JSONException e) {
            if (ToyboxConstants.DEBUG_MODE) {
                Log.d(TAG, "could not load json", e);
            }
        }
        catch (Exception ex) {
            if (ToyboxConstants.DEBUG_MODE) {
                Log.d(TAG, "could not load json", ex);
            }
        }
        finally {
            // The stream is closed on every path, including after a parse error; close failures
            // are ignored because the result is already decided.
            if (null != is) {
                try {
                    is.close();
                }
                catch (Throwable ex) {
                    // Undespooling exceptions
                }
            }
        }
        return null;
    }

    @Override
    public Typeface getTypefaceAsset(String assetName) {
        Typeface tf = null;
        // A cached copy on the device wins over the packaged asset of the same name, but only when
        // that file actually exists.
        File f = CurrentDevice.getCacheFile(mContext, assetName);
        if (f != null && f.exists()) {
            tf = Typeface.createFromFile(f);
        }
        else {
            tf = Typeface.createFromAsset(mContext.getAssets(), assetName);
        }
        return tf;
    }

    @Override
    public boolean parseXMLAsset(String assetName, ContentHandler handler) {
        boolean retVal = false;
        InputStream is = null;
        try {
            // Initialize data
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            // Do not resolve external entities
            try {
                // Turning off external entities stops the parser from loading files or URLs named
                // inside the XML; a parser that does not recognise these features throws
                // SAXException, which is ignored so that parsing still proceeds.
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (SAXException fe) {
                // Feature not supported by this parser
            }
            xr.setContentHandler(handler);

            // Parse XML
            is = getAssetInputStream(assetName);
            if (null != is) {
                xr.parse(new InputSource(is));
                // Reached only when the asset was found and the whole document parsed without
                // exception; a missing asset returns false without feeding the handler anything.
                retVal = true;
            }
        }
        catch (ParserConfigurationException pce) {
            if (ToyboxConstants.DEBUG_MODE) {
                Log.e(TAG, "could not parse xml asset", pce);
            }
        }
        catch (SAXException se) {
            if (ToyboxConstants.DEBUG_MODE) {
                Log.e(TAG, "could not parse xml asset", se);
            }
        }
        catch (IOException ioe) {
            if (ToyboxConstants.DEBUG_MODE) {
                Log.e(TAG, "could not parse xml asset", ioe);
            }
        }
        finally {
            if (null != is) {
                try {
                    is.close();
                }
                catch (Throwable ex) {
                    // Undespooling exceptions
                }
            }
        }
        return retVal;
    }

    @Override
    public InputStream getAssetInputStream(String assetName) {
        // Tries the device cache first, and an IOException there counts as a miss. The packaged
        // assets are opened only on a miss, and null is returned when neither source has the
        // asset; every caller in this class checks for null before reading.
        InputStream is = null;

        // first look in cache partition
        try {
            is = CurrentDevice.getCacheFileInputStream(mContext, assetName);
        }
        catch (IOException e) {
            // do nothing
        }

        // not in cache partition so stream from resource dir
        if (null == is) {
            is = null;
            try {
                is = mContext.getAssets().open(assetName);
            }
            catch (IOException ioe) {
                // Undespooling exception and continuing
            }
        }

        // if it's still null, return null
        return is;
    }

    @Override
    public int getFileCountForPrefix(String prefix) {
        // Get file list
        File assetDir = new File(CurrentDevice.getDefaultStorageLocation(mContext, false));
        // An empty prefix matches every file in the directory, since every name starts with "".
        FilenameFilter prefixFilter = new PrefixedWith(prefix);
        String[] matchingFiles = assetDir.list(prefixFilter);
        // File.list returns null when the directory is missing or unreadable, which counts as
        // zero files.
        return (null == matchingFiles) ? 0 : Array.getLength(matchingFiles);
    }

    @Override
    public void patchingStarted(int fileCount, long totalSize) {
        // Observer callbacks run on whatever thread the patcher calls these methods from, while
        // that thread holds the observer lock.
        synchronized (mObservers) {
            for (AssetObserver observer : mObservers) {
                observer.assetUpdateStarted(fileCount, totalSize);
            }
        }
    }

    @Override
    public void patchingProgress(int percentComplete) {
        synchronized (mObservers) {
            for (AssetObserver observer : mObservers) {
                observer.assetDownloaded(percentComplete);
            }
        }
    }

    @Override
    public void patchingCompleted(PatcherResult result) {
        // Only a failed TOC download on the device-specific path triggers the fallback; for
        // example, a TOC fetch that fails under asset-large-hdpi/ is retried once under asset/.
        if (result == PatcherResult.TOCDownloadFailed && !mUsingBasePath) {
            // Try (again) using the base path
            if (ToyboxConstants.DEBUG_MODE) {
                Log.d(TAG, "toc download failed, retrying with base");
            }
            StringBuilder basePatchUrl = new StringBuilder();
            basePatchUrl.append(mPatchServerUrl);
            // Make sure we have a '/' at the end
            if (!mPatchServerUrl.endsWith("/")) {
                basePatchUrl.append("/");
            }
            // Append the proper asset path
            basePatchUrl.append(constructAssetPath(true));

            mUsingBasePath = true;
            // The same patcher is reset and re-pointed rather than replaced, and observers get no
            // completion call for the failed first attempt.
            mPatcher.reset();
            mPatcher.setTOCUrl(basePatchUrl.toString());
            mPatcher.setAssetUrl(basePatchUrl.toString());
            mPatcher.startPatching(this);
            mPatchingInProgress = true;
        }
        else {
            // Any other result, including a TOC failure on the base path, is reported to observers
            // as a failure.
            boolean success = (PatcherResult.Completed == result) || (PatcherResult.FullyPatched == result);
            synchronized (mObservers) {
                for (AssetObserver observer : mObservers) {
                    observer.assetUpdateCompleted(success);
                }
            }
            mPatchingInProgress = false;
        }
    }

    @Override
    public void addAssetObserver(AssetObserver observer) {
        // Null is rejected up front because the notification loops call each observer without a
        // null check.
        if (null == observer) {
            throw new IllegalArgumentException("Observer cannot be null");
        }
        synchronized (mObservers) {
            mObservers.add(observer);
        }
    }

    @Override
    public void deleteAssetObserver(AssetObserver observer) {
        synchronized (mObservers) {
            mObservers.remove(observer);
        }
    }

    @Override
    public boolean isPatchingComplete() {
        // Also true before patch has ever been called, since the flag starts out false.
        return !mPatchingInProgress;
    }

    /**
     * Decodes a bitmap from a stream
     * @param is Input stream
     * @param options Options
     * @return Bitmap, or null if the stream is null
     * @throws IOException
     */
    private Bitmap decodeBitmap(InputStream is, BitmapFactory.Options options) throws IOException {
        if (null != is) {
            // BitmapFactory returns null rather than throwing when the data cannot be decoded, so
            // callers see null for both a missing image and a corrupt one.
            return BitmapFactory.decodeStream(is, null, options);
        }
        return null;
    }

    /**
     * Converts an input stream to a string
     * @param is InputStream
     * @return String
     */
    private String convertStreamToString(InputStream is) {
        // The \A delimiter matches only the start of input, so next() returns the whole stream as
        // one token, decoded with the platform default charset.
        return new Scanner(is).useDelimiter("\\A").next();
    }

    /**
     * Loads a bitmap asset
     * @param assetName name of asset
     * @param options bitmap options
     * @return Loaded bitmap
     */
    private Bitmap getBitmapAsset(String assetName, BitmapFactory.Options options) {
        Bitmap bmp = null;
        InputStream is = null;
        try {
            is = getAssetInputStream(assetName);
            bmp = decodeBitmap(is, options);
        }
        catch (IOException e) {
            if (ToyboxConstants.DEBUG_MODE) {
                Log.d(TAG, "could not load bitmap", e);
            }
        }
        finally {
            if (null != is) {
                try {
                    is.close();
                }
                catch (Throwable ex) {
                    // Undespooling exceptions
                }
            }
        }

        return bmp;
    }

    /**
     * Configures base asset path according to device configuration
     * @return full asset path
     */
    private String constructAssetPath(boolean useBase) {
        StringBuilder assetPathBuilder = new StringBuilder();
        assetPathBuilder.append(ASSET_ROOT);
        // The base path skips all device qualifiers and yields just asset/.
        if (useBase) {
            assetPathBuilder.append("/");
            if (ToyboxConstants.DEBUG_MODE) {
                Log.d(TAG, "Constructed (force base) Asset Path: " + assetPathBuilder.toString());
            }
            return assetPathBuilder.toString();
        }

        int displayDensity = CurrentDevice.getDevicePixelDensity(mContext);
        int layout = CurrentDevice.getDeviceScreenLayout(mContext);

        // Only the size bits of the screen layout are compared; normal-size screens and unknown
        // sizes add no suffix.
        switch (layout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_XLARGE: {
                assetPathBuilder.append(LAYOUT_XLARGE);
                break;
            }
            case Configuration.SCREENLAYOUT_SIZE_LARGE: {
                assetPathBuilder.append(LAYOUT_LARGE);
                break;
            }
            case Configuration.SCREENLAYOUT_SIZE_SMALL: {
                assetPathBuilder.append(LAYOUT_SMALL);
                break;
            }
            default: {
                // Do nothing
                break;
            }
        }

        // Densities other than the four listed, such as xxhdpi, add no suffix, so a normal-size
        // xxhdpi screen gets asset/ while a small mdpi screen gets asset-small-mdpi/.
        switch (displayDensity) {
            case DisplayMetrics.DENSITY_LOW: {
                assetPathBuilder.append(LDPI_ROOT);
                break;
            }
            case DisplayMetrics.DENSITY_MEDIUM: {
                assetPathBuilder.append(MDPI_ROOT);
                break;
            }
            case DisplayMetrics.DENSITY_HIGH: {
                assetPathBuilder.append(HDPI_ROOT);
                break;
            }
            case DisplayMetrics.DENSITY_XHIGH: {
                assetPathBuilder.append(XHDPI_ROOT);
                break;
            }
            default: {
                // Do nothing
                break;
            }
        }

        // The layout suffix is always appended before the density suffix, so a large hdpi screen
        // yields asset-large-hdpi/ and never asset-hdpi-large/.
        assetPathBuilder.append("/");

        if (ToyboxConstants.DEBUG_MODE) {
            Log.d(TAG, "Constructed Asset Path: " + assetPathBuilder.toString());
            Log.d(TAG, "Density: " + displayDensity);
            Log.d(TAG, "Layout: " + (layout & Configuration.SCREENLAYOUT_SIZE_MASK));
        }
        return assetPathBuilder.toString();
    }

    /**
     * FilenameFilter for File.list that keeps names starting with the given prefix; a null prefix
     * makes accept throw NullPointerException.
     */
    private static class PrefixedWith implements FilenameFilter {

        String mPrefix = null;

        public PrefixedWith(String prefix) {
            mPrefix = prefix;
        }

        @Override
        public boolean accept(File dir, String filename) {
            return filename.startsWith(mPrefix);
        }
    }
}
