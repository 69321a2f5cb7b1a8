/*
 * Sends one analytics request through the RemoteServiceCommand machinery. The parameters object
 * picks a GET with no body when the event map is null, and otherwise a POST whose body is the map
 * serialised by JSONObject. The expected response body type is None. Every parse and error hook is
 * empty, so the command yields no result. An optional detailer may add headers to the request.
 */
package com.meldelix.toybox.analytics;

import android.content.Context;

import com.meldelix.toybox.utils.RemoteServiceCommand;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * POSTs a batch of ZTrack events as JSON to the ZTrack server, or GETs the url when there are no
 * events; the answer is not read.
 */
public class AnalyticsRemoteServiceCommand extends RemoteServiceCommand<Void> {
    private final String mUrl;
    /**
     * Each key maps to a list of events, and each event is a map of string fields; null turns the
     * whole request into a bodiless GET.
     */
    private final Map<String, List<Map<String, String>>> mEventData;
    private final AnalyticsDetailer mDetailer;

    public AnalyticsRemoteServiceCommand(Context context, String url, Map<String, List<Map<String, String>>> eventData,
            AnalyticsDetailer detailer) {
        super(context);
        mUrl = url;
        mEventData = eventData;
        mDetailer = detailer;
    }

    @Override
    protected TaskParameters getParameters() {
        return new TaskParameters() {
            public String getUrl() {
                return mUrl;
            }

            public String getHttpMethod() {
                // The method, the body type and the body all test the same field, so a GET never
                // carries a body and a POST always carries JSON.
                return mEventData == null ? "GET" : "POST";
            }

            public BodyType getRequestBodyType() {
                return mEventData == null ? BodyType.None : BodyType.JSON;
            }

            public String getRequestBody() {
                return mEventData == null ? null : new JSONObject(mEventData).toString();
            }

            public BodyType getResponseBodyType() {
                return BodyType.None;
            }
        };
    }

    @Override
    protected void addCustomHeaders(HttpRequest httpRequest) {
        // The detailer is optional; without one, this hook adds no headers.
        if (mDetailer != null) {
            mDetailer.addCustomHeaders(httpRequest);
        }
    }

    @Override
    protected void readCustomHeaders(HttpResponse httpResponse) {
    }

    @Override
    protected Void parseJson(JSONObject json) {
        // Every result hook returns null, the only value of Void, and the error hooks below are
        // empty, so nothing in a response is examined.
        return null;
    }

    @Override
    protected Void parseJsonArray(JSONArray jsonArray) {
        return null;
    }

    @Override
    protected Void parseXml(String response) throws IOException {
        return null;
    }

    @Override
    protected void parseJsonErrors(JSONObject json) {
    }

    @Override
    protected void parseJsonArrayErrors(JSONArray jsonArray) {
    }

    @Override
    protected void parseXmlErrors(String response) throws IOException {
    }
}
