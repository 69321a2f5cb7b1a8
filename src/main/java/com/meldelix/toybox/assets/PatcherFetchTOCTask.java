/*
 * Downloads the remote TOC with an HTTP GET on a background thread and parses it with
 * Patcher.readToc. The parsed map is passed to Patcher.tableOfContentsDownloadCompleted on the
 * main thread. After a non-200 status or any exception, null is passed instead.
 */
package com.meldelix.toybox.assets;

import android.os.AsyncTask;
import android.util.Log;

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

/**
 * Background AsyncTask for retrieving the table of contents file.
 * 
 */
public class PatcherFetchTOCTask extends AsyncTask<Void, Void, HashMap<String, PatcherTOCEntry>> {
	private static final String TAG = "PatcherFetchTOCCommand";
	
	private String _url;
	private Patcher _callback;
		
	public PatcherFetchTOCTask(String url, Patcher callback) {
		super();
		_url = url;
		_callback = callback;
	}

	@Override
	protected HashMap<String, PatcherTOCEntry> doInBackground(Void... v) {
		HashMap<String, PatcherTOCEntry> result = null;
		// A new client is built for each fetch, with the connection timeout and socket buffer size
		// taken from ToyboxConstants.
		HttpClient httpClient = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), ToyboxConstants.NETWORK_REQUEST_TIMEOUT);
	    HttpConnectionParams.setSocketBufferSize(httpClient.getParams(), ToyboxConstants.NETWORK_SOCKET_BUFFER_SIZE);
		
		HttpGet httpGet = new HttpGet(_url);
		BufferedReader stream = null;
		
		try {
			long tm = System.currentTimeMillis();
			final HttpResponse resp = httpClient.execute(httpGet);
			// The declared Content-Length, or -1 when the header is absent, is used only as a
			// buffer-size hint.
			final int bufferSize = getContentLength(resp);

			if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				if (ToyboxConstants.DEBUG_MODE) {
					Log.d(TAG, "reading remote toc (size = " + bufferSize + ")");
				}
				// The buffer falls back to 8192 characters when the length is missing or zero, and
				// the body is decoded as UTF-8.
				stream = new BufferedReader(new InputStreamReader(resp.getEntity().getContent(), "UTF-8"), bufferSize > 0 ? bufferSize : 8192);
				result = Patcher.readToc(stream);
				
				if (ToyboxConstants.DEBUG_MODE) {
					Log.d(TAG, "successfully fetched and parsed remote toc (" + (System.currentTimeMillis() - tm) + " ms)");
				}	
			} else {
				if (ToyboxConstants.DEBUG_MODE) {
					Log.d(TAG, "failed to fetch and parse remote toc (" + (System.currentTimeMillis() - tm) + " ms)");
				}	
			}
		} catch (Exception e) {
			// Any exception leaves result null, including a malformed line in readToc or a bad
			// Content-Length value.
			Log.e(TAG, "could not fetch patcher toc", e);
		} finally {
			if (stream != null) {
				try { stream.close(); } catch (Throwable t) {}
			}
		}
		
		return result;
	}

	@Override
	protected void onPostExecute(HashMap<String, PatcherTOCEntry> result) {
		// Runs on the main thread after doInBackground returns.
		if (_callback != null) {
			_callback.tableOfContentsDownloadCompleted(result);
		}
	}
	
	protected int getContentLength(HttpResponse httpResponse) 
	{
		int length = -1;
		if(httpResponse != null)
		{
			final Header [] headers = httpResponse.getHeaders("Content-Length");
			if(headers!=null && headers.length > 0)
			{
				// Only the first Content-Length header is read. A non-numeric value throws
				// NumberFormatException, which doInBackground catches.
				length = Integer.parseInt(headers[0].getValue());
			}
		}
		return length;
	}
}
