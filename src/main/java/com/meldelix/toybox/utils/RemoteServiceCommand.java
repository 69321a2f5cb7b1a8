package com.meldelix.toybox.utils;

import android.content.Context;
import android.util.Log;

import com.meldelix.toybox.R;
import com.meldelix.toybox.ToyboxConstants;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The abstract class implements the command pattern.
 * It provides basic functionality for executing http request with server, and handle the errors.
 * For each type of server API calls that has different way of sub-class request parameters,
 * and for each type of server API that responses with different result type, the sub-class need to implement the corresponding methods.
 * 
 *
 * @param <Result> - The result type. Use for sub-class to implement the correct parsing method.
 */
public abstract class RemoteServiceCommand<Result> implements Runnable {
	
	/**
	 * Codes 600 and up are outside the HTTP range, so client-side failures can share mErrorCode
	 * with real HTTP statuses without clashing.
	 */
	public static final int SC_418 = 418;
	public static final int SC_INTERNAL_CLIENT_ERROR = 600;
	public static final int SC_NO_NETWORK_ERROR = 601;
	public static final int SC_NO_RESPONSE_ERROR = 602;
	
	public abstract class TaskParameters {
		
		protected TaskParameters() {
			
		}
		
		public abstract String getUrl();
		public abstract String getHttpMethod();
		public abstract BodyType getRequestBodyType();
		public abstract String getRequestBody();
		public abstract BodyType getResponseBodyType();
		
	}
	
	public enum BodyType {
		None,
		JSON,
		JSONArray,
		XML,
		FormEncoded,
		Binary
	}
	
	private static final String LOG_TAG = "RemoteServiceCommand";
	
	private static final int MAX_DEBUG_LINES = 250;

	private static final String CONTENT_TYPE = "Content-Type";
	
	protected Result                mResult = null;

	protected int                   mErrorCode = 0;
	protected String                mErrorMessage = null;

	protected Context				mContext = null;

	/*
	 * Constructor.
	 */
	public RemoteServiceCommand(Context context) {
		// Only the application context is kept, so a long-running command never holds an Activity;
		// a null context is caught later in doWork.
		mContext = context != null ? context.getApplicationContext() : null;
	}

	// abstract methods.
	protected abstract TaskParameters getParameters();

	protected String decrypt(HttpEntity entity) {
		return null;
	};

	protected boolean isEncrypted() {
		return false;
	}
	
	protected Result parseBinary(byte[] content) throws IOException {
		return null;
	}

	protected void parseBinaryErrors(byte[] content) throws IOException {
		
	}
	
	protected abstract Result parseJson(final JSONObject json) throws JSONException;
	
	protected abstract Result parseJsonArray(final JSONArray jsonArray) throws JSONException;
	
	protected abstract Result parseXml(final String response) throws IOException;
	
	protected abstract void parseJsonErrors(final JSONObject json) throws JSONException;
	
	protected abstract void parseJsonArrayErrors(final JSONArray jsonArray) throws JSONException;
	
	protected abstract void parseXmlErrors(final String response) throws IOException;

	protected abstract void addCustomHeaders(HttpRequest httpRequest);
	
	protected abstract void  readCustomHeaders(HttpResponse httpResponse);
	
	public void postExecuteOnCurrentThread() {
	    
	};
	
	public void postExecuteOnCallbackThread() {
	    
	};

    public void preExecute() {
        
    }

	public void cancel() {
		
	}

	public Result execute() {
		mResult = doWork();
		return mResult;
	}

	/*
	 * Perform work on HTTP server for current task.
	 * Return the parsed result of the request, or null on error.
	 */
    private Result doWork() {
		
		Result result = null;
		TaskParameters parameters = getParameters();

		// Null parameters never reach the HTTP code; the command ends with
		// SC_INTERNAL_CLIENT_ERROR and a null result.
		if (parameters == null) {
		    if (ToyboxConstants.DEBUG_MODE)
		        Log.e(LOG_TAG, "Task configured with invalid TaskParameters - cancelling request.");
		    setError(SC_INTERNAL_CLIENT_ERROR, "invalid TaskParameters");
		}
		else {
			// Validate Context.
			// Context is necessary for loading resources.
			if (mContext == null) {
				if (ToyboxConstants.DEBUG_MODE)
					Log.e(LOG_TAG, "Context is null - cancelling request.");
				setError(SC_INTERNAL_CLIENT_ERROR, "context is null");
			}

			// If no network, set the no-network error.
			else if (!CurrentDevice.hasActiveNetwork(mContext)) {				
				setError(SC_NO_NETWORK_ERROR, mContext.getString(R.string.txt_no_network));
			}

			else {
				// Setup HTTP client.
				final HttpClient httpClient = new DefaultHttpClient();
		        final HttpParams httpParams = httpClient.getParams();
		        
		        // Both the connect and the read timeout are 30000 ms, so one request can block
		        // this thread for about a minute in the worst case.
		        HttpConnectionParams.setConnectionTimeout(httpParams, ToyboxConstants.NETWORK_REQUEST_TIMEOUT);
		        HttpConnectionParams.setSoTimeout(httpParams, ToyboxConstants.NETWORK_REQUEST_TIMEOUT);
		        HttpConnectionParams.setSocketBufferSize(httpParams, ToyboxConstants.NETWORK_SOCKET_BUFFER_SIZE);		

				String log = null;

				try {
					HttpRequestBase httpRequest;
					
					// Create request object
					if ("POST".equals(parameters.getHttpMethod()))
						httpRequest = new HttpPost(parameters.getUrl());
					else if ("PUT".equals(parameters.getHttpMethod()))
						httpRequest = new HttpPut(parameters.getUrl());
					else if ("DELETE".equals(parameters.getHttpMethod()))
						httpRequest = new HttpDelete(parameters.getUrl());
					else if ("GET".equals(parameters.getHttpMethod()))
						httpRequest = new HttpGet(parameters.getUrl());
					else {
						if (ToyboxConstants.DEBUG_MODE)
							Log.e(LOG_TAG, "Task configured with unsupported HttpMethod - cancelling request.  " + parameters.getHttpMethod() + " - " + parameters.getUrl());
						setError(SC_INTERNAL_CLIENT_ERROR, "Unsupported HttpMethod");
						// Returns early with no request sent; callers must check getErrorCode,
						// because a null result alone does not tell an error from a BodyType.None
						// success.
						return null;
					}
					
					if ("POST".equals(parameters.getHttpMethod()) || "PUT".equals(parameters.getHttpMethod())) {
				        // Expect: 100-continue is turned off so the body is sent at once, with no
				        // extra round trip waiting for an interim response.
				        httpRequest.getParams().setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
						
				        // Set content-type header
						switch (parameters.getRequestBodyType()) {
							case JSON:
							case JSONArray:
								httpRequest.setHeader(CONTENT_TYPE, "application/json");
								break;
							case XML:
								httpRequest.setHeader(CONTENT_TYPE, "application/xml");
								break;
							case FormEncoded:
								httpRequest.setHeader(CONTENT_TYPE, "application/x-www-form-urlencoded");
								break;
							default:
								break;
						}
						
						// For BodyType.None no entity is set, so a POST or PUT then goes out with
						// an empty body.
						if (parameters.getRequestBodyType() != BodyType.None) {
					        ((HttpEntityEnclosingRequestBase)httpRequest).setEntity(new StringEntity(parameters.getRequestBody(), "UTF8"));						

							// Grab post data and print to debug log
							if(ToyboxConstants.DEBUG_MODE)
								log = EntityUtils.toString(((HttpEntityEnclosingRequestBase)httpRequest).getEntity(), "UTF8");		
						}
					}
				
					// setup custom headers in sub-classes.
					addCustomHeaders(httpRequest);
					
					if (parameters.getResponseBodyType() == BodyType.XML) {
						httpRequest.addHeader("Accept", "text/xml");
					}

					if(ToyboxConstants.DEBUG_MODE) {
						Log.d(LOG_TAG, String.format("HTTP %s : %s", httpRequest.getMethod(), httpRequest.getURI()));
						if (log != null) {
							Log.d(LOG_TAG, log);
						}
					}

					// execute HTTP request.
					final HttpResponse httpResult = httpClient.execute(httpRequest);

					if(httpResult.getStatusLine().getStatusCode() >= 200 && httpResult.getStatusLine().getStatusCode() < 300) {

						// Text bodies are decoded as UTF-8, or handed to decrypt when the subclass
						// reports encryption; a null from decrypt gives a null result with no
						// error set.
						if (BodyType.JSON == parameters.getResponseBodyType() || BodyType.JSONArray == parameters.getResponseBodyType() || BodyType.XML == parameters.getResponseBodyType()) {
							/*
								first check if the response is encrypted
								handling for decryption is in subclass as it is highly tied to the product
								as decrypting with the proper CryptoKey and doing further parsing is dependent
								on the application.
							 */
							log = isEncrypted()? decrypt(httpResult.getEntity()) : EntityUtils.toString(httpResult.getEntity(), "UTF8");							

							if(log != null) {
								
								// Strip out any leading or trailing whitespace
								log = log.trim();

								// Print response to debug log
								if(ToyboxConstants.DEBUG_MODE) {
									Log.d(LOG_TAG,"Response Length: " + log.length());

									final String[] lines = log.split("\\n");
									int counter = 0;
									for(String s : lines) {
										// The check runs before printing, so up to MAX_DEBUG_LINES
										// + 1 lines (251) are logged.
										if(counter > MAX_DEBUG_LINES)
											break;
										Log.d(LOG_TAG,s);
										counter++;
									}
								}

								// Custom headers are read only on a 2xx text response that has a
								// body; binary, None and error responses skip this hook.
								readCustomHeaders(httpResult);
									
								// parse response data.
								if (parameters.getResponseBodyType() == BodyType.JSON) {
									final JSONObject json = new JSONObject(log);
									result = parseJson(json);
								}
								else if (parameters.getResponseBodyType() == BodyType.JSONArray) {
									final JSONArray jsonArr = new JSONArray(log);
									result = parseJsonArray(jsonArr);
								}
								else if (parameters.getResponseBodyType() == BodyType.XML) {
									result = parseXml(log);
								}
							}
							else {
								result = null;
							}
						}
						else if (BodyType.Binary == parameters.getResponseBodyType()) {
							final byte[] blob = EntityUtils.toByteArray(httpResult.getEntity()); 
							// parseBinary defaults to null, so Binary responses need an override to
							// yield a result.
							result = blob != null ? parseBinary(blob) : null;
						}
						else if (BodyType.None == parameters.getResponseBodyType()) {
							result = null;
						}
						else {
							// Reached only for a response type the branches above do not handle,
							// such as FormEncoded.
							setError(SC_NO_RESPONSE_ERROR, mContext.getString(R.string.txt_no_response));
						}

					}
					else {
						// http error
						if (ToyboxConstants.DEBUG_MODE)
							Log.e(LOG_TAG, String.format("%s returned HttpStatus != OK: %s", parameters.getUrl(), httpResult.getStatusLine().toString()));
						
						// On a non-2xx status the subclass error parsers may call setError with a
						// more detailed code; any parse failure is swallowed so the generic status
						// error still applies below.
						if (BodyType.JSON == parameters.getResponseBodyType() || BodyType.XML == parameters.getResponseBodyType() || BodyType.JSONArray == parameters.getResponseBodyType()) {
								final String response = EntityUtils.toString(httpResult.getEntity(), "UTF8");
								if (response != null) {
									log = response.trim();
									
									if (ToyboxConstants.DEBUG_MODE)
										Log.e(LOG_TAG, "Response String: (" + log + ")");
									
									try {
										if (parameters.getResponseBodyType() == BodyType.JSON) {
											final JSONObject json = new JSONObject(log);
											parseJsonErrors(json);
										}
										else if (parameters.getResponseBodyType() == BodyType.JSONArray) {
											final JSONArray jsonArr = new JSONArray(log);
											parseJsonArrayErrors(jsonArr);
										}
										else if (parameters.getResponseBodyType() == BodyType.XML) {
											parseXmlErrors(log);
										}
									}
									catch(Exception e) {
										// Swallow parse error
										if (ToyboxConstants.DEBUG_MODE)
											Log.w(LOG_TAG, "Swallowed JSON/XML parse error", e);
									}
								}
						}
						else if (BodyType.Binary == parameters.getResponseBodyType()) {
							final byte[] blob = EntityUtils.toByteArray(httpResult.getEntity()); 
							if (blob != null) {
								try {
									parseBinaryErrors(blob);
								}
								catch(Exception e) {
									// Swallow parse error
								}
							}
						}
					
						// The generic HTTP status is used only when no error parser set one; a
						// parser that set code 0 would be overwritten here.
						if (mErrorCode == 0) {
							// if errors are not already set, then set a generic error.
							int httpStatusCode = httpResult.getStatusLine().getStatusCode(); 
							setError(httpStatusCode, httpResult.getStatusLine().toString());
						}
						// else errors are already set, do nothing
					}
				}
				catch (final ClientProtocolException e) {
					// Protocol and I/O failures, timeouts included, are both reported as
					// no-network to the caller.
					setError(SC_NO_NETWORK_ERROR, mContext.getString(R.string.txt_no_network));
					if (ToyboxConstants.DEBUG_MODE)
						Log.e(LOG_TAG, String.format("Remote service task failed with (%d : %s): %s", getErrorCode(), getErrorMessage(), e.getLocalizedMessage()), e);
				}
				catch (final IOException e) {
					setError(SC_NO_NETWORK_ERROR, mContext.getString(R.string.txt_no_network));
					if (ToyboxConstants.DEBUG_MODE)
						Log.e(LOG_TAG, String.format("Remote service task failed with (%d : %s): %s", getErrorCode(), getErrorMessage(), e.getLocalizedMessage()), e);
				}
				catch (final JSONException e) {
					// A 2xx body that is not valid JSON for the declared type lands here as an
					// internal client error.
					setError(SC_INTERNAL_CLIENT_ERROR, e.getLocalizedMessage());
					if (ToyboxConstants.DEBUG_MODE)
						Log.e(LOG_TAG, String.format("Remote service task failed with (%d : %s): %s", getErrorCode(), getErrorMessage(), e.getLocalizedMessage()), e);
				}
				catch (final Exception e) {
					setError(SC_INTERNAL_CLIENT_ERROR, e.getLocalizedMessage());
					if (ToyboxConstants.DEBUG_MODE)
						Log.e(LOG_TAG, String.format("Remote service task failed with (%d : %s): %s", getErrorCode(), getErrorMessage(), e.getLocalizedMessage()), e);
				}
			}
		}
		
		return result;
	}
	
	/*
	 * Convert original HTTP server error code to the new one.
	 * new error code is the one that is being defined and handled in application.
	 * Sub-class should overwrite this if there are some application level error codein message body besides HTTP error code.
	 * In general, application level error code is more detail.
	 */
	protected int convertServerErrorCode(int originalCode) {
		return originalCode;
	}

	public void setError(int errorCode, final String errorMessage) {
		// Every error code, including client-side ones like 600 to 602, goes through
		// convertServerErrorCode, so an override sees those too.
		mErrorCode = convertServerErrorCode(errorCode);
		mErrorMessage = errorMessage;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}

	public Result getResult() {
		return mResult;
	}
	
	@Override
	public void run() {
		// Both post hooks run on this same thread right after execute; postExecuteOnCallbackThread
		// does no thread switch here.
		preExecute();
		execute();
		postExecuteOnCurrentThread();
		postExecuteOnCallbackThread();
	}

}
