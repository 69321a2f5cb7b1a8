/*
 * Downloads one asset by HTTP GET and hands the raw bytes to a DownloadDelegate, optionally saving
 * them into the device cache first. getParameters describes a request with no body and a binary
 * response, which parseBinary passes through unchanged to become mResult.
 * postExecuteOnCurrentThread writes those bytes under _saveFilename when the download had no
 * error, and turns a failed write into an error code. postExecuteOnCallbackThread then reports
 * _id, the bytes and a status derived from mErrorCode to the listener.
 */
package com.meldelix.toybox.assets;

import android.content.Context;

import com.meldelix.mobile.assets.DownloadDelegate;
import com.meldelix.mobile.assets.DownloadStatus;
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
    protected String _url;
    protected String _saveFilename;
    protected DownloadDelegate _listener;

    public DownloadAssetCommand(Context context, String id, String url, String saveFilename, DownloadDelegate listener) {
        super(context);

        _id = id;
        _url = url;
        _saveFilename = saveFilename;
        _listener = listener;
    }

    public void postExecuteOnCurrentThread() {
        // Saving is skipped when the request already failed or no filename was given; a write
        // failure sets mErrorCode, the same field postExecuteOnCallbackThread reads to pick the
        // status.
        if (mErrorCode == 0 && _saveFilename != null) {
            // Attempt to store downloaded data
            try {
                // Attempt to write data to file
                if (!CurrentDevice.writeCacheDataAsBytes(mContext, _saveFilename, mResult)) {
                    setError(SC_INTERNAL_CLIENT_ERROR, "Could not write to local storage");
                }
            }
            catch (IOException ex) {
                setError(SC_INTERNAL_CLIENT_ERROR, "Could not write to local storage");
            }
        }
    }

    /**
     * GET with no request body and a Binary response type, so parseBinary is the hook that
     * produces the result.
     */
    protected TaskParameters getParameters() {
        return new TaskParameters() {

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

    protected void addCustomHeaders(HttpRequest request) {
    }

    protected void readCustomHeaders(HttpResponse response) {
    }

    /**
     * The JSON and XML hooks return no result and check no errors, since this command only
     * declares a binary response.
     */
    protected byte[] parseJson(JSONObject result) throws JSONException {
        return null;
    }

    protected byte[] parseXml(String result) throws IOException {
        return null;
    }

    protected byte[] parseBinary(byte[] result) throws IOException {
        return result;
    }

    protected void parseJsonErrors(JSONObject result) throws JSONException {
    }

    protected void parseXmlErrors(String result) throws IOException {
    }

    protected byte[] parseJsonArray(JSONArray result) throws JSONException {

        return null;
    }

    protected void parseJsonArrayErrors(JSONArray result) throws JSONException {
    }

    @Override
    public void postExecuteOnCallbackThread() {
        // The listener must be non-null. mResult is passed even on error, and the status is
        // Downloaded only when mErrorCode is 0, so a failed cache write is reported as an error
        // even though the bytes arrived.
        _listener.downloadCompleted(_id, mResult, mErrorCode == 0 ? DownloadStatus.DownloadStatusDownloaded : DownloadStatus.DownloadStatusError);
    }
}
