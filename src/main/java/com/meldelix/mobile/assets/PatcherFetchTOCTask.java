/*
 * Fetches the remote TOC over HTTP on a background thread, parses it with Patcher.readToc and
 * hands the map to Patcher.tableOfContentsDownloadCompleted on the UI thread. A non-200 status or
 * any exception yields null, which that callback reports as a failed patch.
 */
package com.meldelix.mobile.assets;

import android.os.AsyncTask;
import android.util.Log;

import com.meldelix.mobile.config.BaseConfig;
import com.meldelix.toybox.ToyboxConstants;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class PatcherFetchTOCTask extends AsyncTask<Void, Void, HashMap<String, PatcherTOCEntry>> {
	private static final String TAG = PatcherFetchTOCTask.class.getSimpleName();

    private String _url;
    private Patcher _callback;

    public PatcherFetchTOCTask(String url, Patcher callback) {
		_url = url;
		_callback = callback;
	}

    @Override
	protected HashMap<String, PatcherTOCEntry> doInBackground(Void... params) {
    	HashMap<String, PatcherTOCEntry> toc = null;
        if (BaseConfig.DEBUG_LOGGING)
    		Log.d(TAG, "fetching toc from " + _url);
        HttpClient client = new DefaultHttpClient();
        // Only the connection timeout and socket buffer size are set here; no separate read
        // timeout is configured.
        HttpConnectionParams.setConnectionTimeout(client.getParams(), ToyboxConstants.NETWORK_REQUEST_TIMEOUT);
    	HttpConnectionParams.setSocketBufferSize(client.getParams(), ToyboxConstants.NETWORK_SOCKET_BUFFER_SIZE);
        HttpGet get = new HttpGet(_url);
        BufferedReader in = null;
        try {
        	long start = System.currentTimeMillis();
        	HttpResponse response = client.execute(get);
            int status = response.getStatusLine().getStatusCode();
            // Anything other than 200 returns null without reading the body.
            if (status != HttpStatus.SC_OK) {
            	if (BaseConfig.DEBUG_LOGGING)
            		Log.d(TAG, "could not fetch remote toc (status = " + status + ")");
            }
            else {
            	int len = this.getContentLength(response);
            	if (BaseConfig.DEBUG_LOGGING)
            		Log.d(TAG, "reading remote toc (size = " + len + ")");
    			in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"), (len > 0) ? len : 8192);
    			toc = Patcher.readToc(in);
    			if (BaseConfig.DEBUG_LOGGING)
    				Log.d(TAG, "successfully fetched and parsed remote toc (" + (System.currentTimeMillis() - start) + " ms)");
            }
        } catch (Exception e) {
        	if (BaseConfig.DEBUG_LOGGING)
        		Log.e(TAG, "could not fetch patcher toc from " + _url, e);
        } finally {
			if (in != null) {
				try { in.close(); } catch (Throwable t) {}
			}
		} 
        return toc;
    }

    @Override
    protected void onPostExecute(HashMap<String, PatcherTOCEntry> result) {
    	// With no callback, the result is discarded.
    	if (_callback != null) {
    		_callback.tableOfContentsDownloadCompleted(result);
    	}
    }

    /**
     * Returns -1 when the header is absent; only the first Content-Length header is used.
     */
    protected int getContentLength(HttpResponse response) {
		int result = -1;
		if (response != null) {
			Header[] headers = response.getHeaders("Content-Length");
			if ((headers != null) && (headers.length >= 1))
				result = Integer.parseInt(headers[0].getValue());
		}
		return result;
	}

}
