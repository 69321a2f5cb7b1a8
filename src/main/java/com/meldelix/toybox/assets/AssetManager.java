package com.meldelix.toybox.assets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;

import java.io.InputStream;

import org.json.JSONObject;
import org.xml.sax.ContentHandler;

/**
 * Manages downloading of game assets and access to their contents
 */
public interface AssetManager {

    /**
     * Initializes the asset manager
     * @param parent Context for getting parameters like resolution
     */
    void init(Context parent);

    /**
     * Starts downloading and patching assets
     * @param patchServerUrl URL of the base directory where assets are hosted
     * @param tocFilename Name of the TOC file
     */
    void patch(String patchServerUrl, String tocFilename);

    /**
     * Gets a bitmap asset
     * @param assetName name of the bitmap asset
     * @return bitmap or null if the bitmap could not be found
     */
    Bitmap getBitmapAsset(String assetName);

    /**
     * Gets a JSON object asset
     * @param assetName name of the json object asset
     * @return json object or null if the json object could not be found or parsed
     */
    JSONObject getJSONAsset(String assetName);

    /**
     * Gets a typeface
     * @param assetName Name of the typeface asset
     * @return Typeface or null if it could not be found
     */
    Typeface getTypefaceAsset(String assetName);

    /**
     * Parses an XML file using SAX
     * @param assetName Name of the XML file
     * @param handler ContentHandler implementation
     * @return True if the parsing succeeded, false otherwise
     */
    boolean parseXMLAsset(String assetName, ContentHandler handler);

    /**
     * Gets an asset input stream
     * @param assetName name of the asset
     * @return input stream
     */
    InputStream getAssetInputStream(String assetName);

    /**
     * Returns the number of files which have the specified prefix.
     * @param prefix Prefix to search.
     * @return File count.
     */
    int getFileCountForPrefix(String prefix);

    /**
     * Add a listener to receive asset download notifications
     * @param listener Listener
     */
    void addAssetObserver(AssetObserver listener);

    /**
     * Deletes an asset observer.
     * @param listener Existing observer
     */
    void deleteAssetObserver(AssetObserver listener);

    /**
     * Determines whether asset patching is complete
     * @return True if patching is complete
     */
    boolean isPatchingComplete();

}
