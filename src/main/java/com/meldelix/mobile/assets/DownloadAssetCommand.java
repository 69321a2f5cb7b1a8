/*
 * Downloads one asset as raw bytes through RemoteServiceCommand, using a GET on the given URL with
 * no request body and a binary response. parseBinary returns those bytes unchanged as the result.
 * postExecuteOnCurrentThread writes the result to the device cache under the save filename, and
 * postExecuteOnCallbackThread passes the id, bytes and a status to the listener.
 */
package com.meldelix.mobile.assets;

import android.content.Context;

import com.meldelix.toybox.utils.CurrentDevice;
import com.meldelix.toybox.utils.RemoteServiceCommand;

import java.io.IOException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadAssetCommand extends RemoteServiceCommand<byte[]> {
	
	protected String _id;
	protected String _saveFilename;
	protected String _url;
	protected DownloadDelegate _listener;
	
	public DownloadAssetCommand(Context context, String id, String url, String saveFilename, DownloadDelegate listener) {
		super(context);
		_id = id;
		_url = url;
		_saveFilename = saveFilename;
		_listener = listener;
	}

	
	@Override
	public void postExecuteOnCurrentThread() {
		// Writing is skipped when an error code is already set or no filename was given, so the
		// result is only handed to the listener and never cached.
		if ((this.mErrorCode == 0) && (null != _saveFilename)) {
			try {
				if ( !CurrentDevice.writeCacheDataAsBytes(mContext, _saveFilename, mResult) ) {
					// A false return and an IOException are treated alike: both set the same
					// client error and message.
					this.setError(SC_INTERNAL_CLIENT_ERROR, "Could not write to local storage");
				}
			}
			catch (IOException e) {
				this.setError(SC_INTERNAL_CLIENT_ERROR, "Could not write to local storage");
			}
		}
	}
	
	@Override
	public void postExecuteOnCallbackThread() {
		// Any nonzero error code maps to DownloadStatusError. DownloadStatusAlreadyDownloaded is
		// never produced here, and mResult is passed even on error.
		_listener.downloadCompleted(_id, mResult, ((0 == this.mErrorCode) ? DownloadStatus.DownloadStatusDownloaded : DownloadStatus.DownloadStatusError));
	}

	// These are used by RemoteServiceCommand
	@Override
	protected TaskParameters getParameters() {
		return new TaskParameters() 
		{
	
			@Override
			public String getHttpMethod() {
				return "GET";
			}
	
			@Override
			public String getUrl() {
				return _url;
			}
	
			@Override
			public BodyType getRequestBodyType() { 
				return BodyType.None;
			}
	
			@Override
			public String getRequestBody() { 
				return null;
			}
	
			@Override
			public BodyType getResponseBodyType() { 
				return BodyType.Binary;
			}
			
		};
	}
	
	/**
	 * These JSON and XML hooks return null or do nothing, since only a binary response is
	 * requested.
	 */
	@Override
	protected byte[] parseJson(JSONObject json) throws JSONException { return null; }

	@Override
	protected byte[] parseJsonArray(JSONArray json) throws JSONException { return null; }

	@Override
	protected void parseJsonErrors(JSONObject json) throws JSONException { }
	
	@Override
	protected void parseJsonArrayErrors(JSONArray json) throws JSONException { }
	
	@Override
	protected byte[] parseXml(String content) throws IOException { return null; }
	
	@Override
	protected void parseXmlErrors(String xml) throws IOException { }

	@Override
	protected byte[] parseBinary(byte[] data) throws IOException { return data; }

	@Override
	protected void addCustomHeaders(HttpRequest req) { }

	@Override
	protected void readCustomHeaders(HttpResponse res) { }

}
