package com.meldelix.toybox.analytics;

import android.content.Context;

import com.meldelix.toybox.utils.RemoteServiceCommand;

import java.io.IOException;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * GETs an analytics link; only the visit counts, the answer is not read.
 */
public class VisitLinkRemoteServiceCommand extends RemoteServiceCommand<Void> {
	private final String mUrl;

	public VisitLinkRemoteServiceCommand(Context context, String url) {
		super(context);
		mUrl = url;
	}

	@Override
	protected TaskParameters getParameters() {
		return new TaskParameters() {
			public String getUrl() {
				return mUrl;
			}

			public String getHttpMethod() {
				return "GET";
			}

			public BodyType getRequestBodyType() {
				return BodyType.None;
			}

			public String getRequestBody() {
				return null;
			}

			public BodyType getResponseBodyType() {
				return BodyType.None;
			}
		};
	}

	@Override
	protected void addCustomHeaders(HttpRequest httpRequest) {
	}

	@Override
	protected void readCustomHeaders(HttpResponse httpResponse) {
	}

	@Override
	protected Void parseJson(JSONObject json) {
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
