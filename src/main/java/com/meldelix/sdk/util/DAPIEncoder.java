/*
 * Builds a request URL for the DAPI endpoint from an action and its identifiers. The parameters
 * are packed into a small JSON object and URL-encoded into the p query parameter. A SHA-1 hex
 * signature may follow in s, and the protocol version always ends the URL in v. The eight-argument
 * overload only supplies DAPI_BASE_URL and delegates to the nine-argument one, which does all the
 * work. The class holds no state.
 */
package com.meldelix.sdk.util;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

/**
 * API Encoder
 */
public class DAPIEncoder {
	
	//
	// Private Static Members
	//
	
    private static final String TAG = DAPIEncoder.class.getSimpleName();

	//
	// Public Static Members
	//
	
	/**
	 * Standard DAPI URL
	 */
	public static final String DAPI_BASE_URL = "http://api.dapi.example/";

	/**
	 * API version
	 */
	public static final String DAPI_VERSION = "1.1";
	
	//
	// Public static functions
	//
		
	/**
	 * Encoded a DAPI action to an encoded URL
	 * 
	 * @param baseURL
	 * @param action
	 * @param alias
	 * @param id
	 * @param appId
	 * @param sn
	 * @param userSession
	 * @param userId
	 * @param key
	 * @return encoded URL
	 * @throws Exception
	 */
		public static String encode(String baseURL, String action, String alias, String id,
				String appId, String sn, String userSession, String userId, String key) throws Exception {
			StringBuilder newURL = new StringBuilder();
			newURL.append(baseURL);
			newURL.append("?p=");
			// The JSON is assembled by hand. Only alias and userSession are escaped through
			// JSONObject.quote. The other values go between literal quotes as they are, so they
			// must not contain quotes or backslashes if the JSON is to stay valid.
			StringBuilder jsonURL = new StringBuilder("{");
			jsonURL.append("\"a\":\"").append(action).append("\",");
			jsonURL.append("\"al\":").append(JSONObject.quote(alias)).append(",");
			jsonURL.append("\"id\":\"").append(id).append("\",");
			jsonURL.append("\"ai\":\"").append(appId).append("\",");
			jsonURL.append("\"sn\":\"").append(sn).append("\"");
			// The session pair is written only when a session is given. A null userId then appears
			// as the text null inside quotes, because StringBuilder appends null that way.
			if (userSession != null) {
				jsonURL.append(",\"us\":").append(JSONObject.quote(userSession)).append(",");
				jsonURL.append("\"u\":\"").append(userId).append("\"");
			}
			jsonURL.append("}");
			// URL-encoding turns the braces, quotes, colons and commas into percent escapes, and
			// spaces into plus signs, so the JSON survives as a single query value.
			newURL.append(URLEncoder.encode(jsonURL.toString(), "UTF-8"));
			
			// A signature is added when either a session or a key is present. With both null the
			// URL carries only p and v.
			if (userSession != null || key != null) {
				StringBuilder sbSig = new StringBuilder();
				sbSig.append(action).append(":");
				sbSig.append(alias).append(":");
				sbSig.append(id).append(":");
				sbSig.append(appId).append(":");
				sbSig.append(sn).append(":");
				// The key is part of the signed text only when there is no session. Example:
				// action get, alias a, id 1, appId 2, sn 3, key k and no session sign the text
				// get:a:1:2:3:k:1.1.
				if(userSession == null) sbSig.append(key).append(":");
				sbSig.append(DAPIEncoder.DAPI_VERSION);
				
				String sig = null;
				try {
					MessageDigest md = MessageDigest.getInstance("SHA1");
		            md.update(sbSig.toString().getBytes ());
		            byte[] digest = md.digest ();
		            StringBuffer sigSB = new StringBuffer ();
		            for (int i = 0; i < digest.length; i++) {
						// Masking with 0xFF stops negative bytes from sign-extending into eight
						// hex digits. A byte of 0x0A yields a, which is padded to 0a, so the
						// 20-byte digest always becomes 40 characters.
						String s = Integer.toHexString(digest[i] & 0xFF);
						if (s.length() < 2) sigSB.append("0");
						sigSB.append(s);
		            }
		            sig = sigSB.toString();
		        } catch (NoSuchAlgorithmException e) {
		            e.printStackTrace();
		        }

				// If the digest algorithm cannot be loaded, sig stays null and the s parameter is
				// left out rather than failing the call.
				if (sig != null) newURL.append("&s=").append(sig);
			}
			// The version is appended in every case, signed or not.
			newURL.append("&v=").append(DAPIEncoder.DAPI_VERSION);
			
			return newURL.toString();
	}
	
	/**
	 * Encoded a DAPI action to an encoded URL using the default base URL
	 * @param action
	 * @param alias
	 * @param id
	 * @param appId
	 * @param sn
	 * @param userSession
	 * @param userId
	 * @param key
	 * @return encoded URL
	 * @throws Exception
	 */
	public static String encode(String action, String alias, String id,
			String appId, String sn, String userSession, String userId, String key) throws Exception {
		// Same as the full overload with DAPI_BASE_URL as the base.
		return encode(DAPI_BASE_URL, action, alias, id, appId, sn, userSession, userId, key);
	}
	
	//
	// Private Constructor
	//
	private DAPIEncoder() {}
	
}
