/*
 * Shows an image downloaded from a URL, which comes either from the first attribute of the
 * ZMAsyncImageView styleable when the view is inflated or from setImageUrl. Each URL change starts
 * a background download and decode. The result is applied on the UI thread only if the view's URL
 * hasn't changed since that download began, so a slow earlier request can't replace a newer image.
 */
package com.meldelix.mobile.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.ImageView;

import com.meldelix.mobile.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class ZMAsyncImageView extends ImageView {
    protected String _imageUrl;

    public ZMAsyncImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public ZMAsyncImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ZMAsyncImageView(Context context) {
        // Unlike the other constructors this one skips init, so no URL is read or loaded until
        // setImageUrl is called.
        super(context);
    }
    
    private void init(AttributeSet attrs) {
        TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.ZMAsyncImageView);
        // Index 0 is the first attribute declared in the styleable; a missing attribute gives
        // null, which loadImage ignores.
        _imageUrl = array.getString(0);
        loadImage();
    }

    public String getImageUrl() {
        return _imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        _imageUrl = imageUrl;
        loadImage();
    }
    
    protected void loadImage() {
        if (_imageUrl != null && URLUtil.isValidUrl(_imageUrl)) {
            // Captured so the callback can tell whether this download is still the current one:
            // after setting A then B, if A finishes last it is dropped and B stays shown.
            final String requestedUrl = _imageUrl;
            AsyncTask<String, Void, Bitmap> backgroundLoader = new AsyncTask<String, Void, Bitmap>() {
                protected Bitmap doInBackground(String... params) {
                    try {
                        URL url = new URL(params[0]);
                        InputStream is = (InputStream) url.getContent();
                        return BitmapFactory.decodeStream(is);
                    }
                    catch (MalformedURLException e) {
                        Log.w("ZMAsyncImageView", "MalformedURLException loading image: " + e.toString());
                    }
                    catch (IOException e) {
                        Log.w("ZMAsyncImageView", "IOException loading image: " + e.toString());
                    }

                    // Reached when the URL can't be opened or read; a stream BitmapFactory can't
                    // decode also yields null, and either way the view keeps its current image.
                    return null;
                }

                protected void onPostExecute(Bitmap bmp) {
                    if (bmp != null && requestedUrl.equals(_imageUrl))
                        setImageBitmap(bmp);
                }
            };

            backgroundLoader.execute(_imageUrl);
        }
    }
}
