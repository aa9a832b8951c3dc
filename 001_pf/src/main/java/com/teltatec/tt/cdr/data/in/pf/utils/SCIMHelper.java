/*
 * Wraps calls to a SCIM service that find, create, update and revoke objects over HTTP. Each
 * request sends a bearer token, which getAccessToken can issue for a given subject and scope.
 * Search builds a SCIM filter that matches only active objects and returns a match only when
 * exactly one object fits. createOrModify builds on that search: it sends a PUT for a match or a
 * POST otherwise. Every request goes through MASSLClient.executeHTTP, and ignoreSSL is passed
 * straight to it.
 */
package com.teltatec.tt.cdr.data.in.pf.utils;

import com.teltatec.sdk.oauth20.AccessTokenIssuer;
import com.teltatec.tt.cdr.data.in.pf.utils.http.HttpResponseObj;
import com.teltatec.tt.cdr.data.in.pf.utils.http.MASSLClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.time.Instant;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SCIMHelper {

	private final static Log LOGGER = LogFactory.getLog(SCIMHelper.class);
	
	/**
	 * Builds a claims map holding only "sub" and passes it, with scope and atm, to
	 * AccessTokenIssuer.issueToken. At debug level only the text before the token's last '.' is
	 * logged. If the returned token has no '.', lastIndexOf gives -1 and that substring call
	 * throws.
	 */
	public static String getAccessToken(String sub, String atm, String scope) {
		Map<String, Object> atmParamMap = new HashMap<String, Object>();
		atmParamMap.put("sub", sub);
		String nonJWTAccessToken = AccessTokenIssuer.issueToken(atmParamMap, scope, null, atm);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Access token (less signature): " + nonJWTAccessToken.substring(0, nonJWTAccessToken.lastIndexOf('.')));
		}
		return nonJWTAccessToken;
	}
	
	/**
	 * Looks up an object by its data_holder_issuer value. Any exception, such as a non-200 status
	 * or a bad JSON body, is logged and turned into null. So callers get null for no match, for
	 * several matches and for errors alike.
	 */
	public static JSONObject getDataHolderClientId(String issuer, String scimEndpoint, String accessToken, String softwareId, boolean ignoreSSL) {
		try {
			return searchObjectId(scimEndpoint, accessToken, softwareId, "data_holder_issuer", issuer, ignoreSSL);
		} catch (Exception e) {
			LOGGER.error("Unhandled error querying for data holder object", e);
			return null;
		}
	}
	
	/**
	 * Returns null without a request when the field or value is empty. Example: field
	 * data_holder_issuer, value X and software id S give: software_id eq "S" and
	 * data_holder_issuer eq "X" and status eq "active". A null softwareId leaves out the
	 * software_id clause.
	 */
	public static JSONObject searchObjectId(String scimEndpoint, String accessToken, String softwareId, String searchField, String searchValue, boolean ignoreSSL) throws Exception {
		if(!StringUtils.isEmpty(searchField) && !StringUtils.isEmpty(searchValue)) {
			String filter = String.format("%s eq \"%s\" and status eq \"active\"", searchField, searchValue);
			if(softwareId != null) {
				filter = String.format("software_id eq \"%s\" and %s", softwareId, filter);
			}
			return searchObjectId(scimEndpoint, accessToken, softwareId, filter, ignoreSSL);
		}
		return null;
	}
	
	public static JSONObject searchObjectId(String scimEndpoint, String accessToken, String softwareId, String filter, boolean ignoreSSL) throws Exception {
		if(StringUtils.isEmpty(filter)) {
			return null;
		}
		// The unencoded URL is kept as a fallback in case UTF-8 encoding throws. Otherwise the
		// encoded form below replaces it, so quotes and spaces in the filter survive the query
		// string.
		String endpoint = scimEndpoint + "?filter=" + filter;

		try {
	        endpoint = scimEndpoint + "?filter=" + URLEncoder.encode(filter, "UTF-8");
	    } catch (UnsupportedEncodingException e) {
	        LOGGER.error("Unable to url encode token search filter: " + filter, e);
	    }
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("searchObjectId endpoint: " + endpoint);
		}
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", "Bearer " + accessToken);
		// Sends a GET with an empty body and a timeout argument of 30 * 1000. Any status other
		// than 200 becomes an exception for the caller.
		HttpResponseObj responseObj = MASSLClient.executeHTTP(endpoint, "GET", headers, "", null, ignoreSSL, 30 * 1000);
		if (responseObj.getStatusCode() != 200) {
			String msg = "Query to the software object returned an unexpected http status: " + responseObj.getStatusCode();
			LOGGER.error(msg);
			throw new Exception(msg);
		}

		JSONObject responseJSON = new JSONObject(responseObj.getResponseBody());
		// A totalResults of exactly 1 is needed. Zero matches, several matches or a missing count
		// all give null, so an ambiguous search is never resolved by choosing one result.
		boolean hasDataHolder = responseJSON.has("totalResults") && responseJSON.getInt("totalResults") == 1;
		if (!hasDataHolder) {
			return null;
		}

		JSONArray resources = responseJSON.getJSONArray("Resources");
		return resources.getJSONObject(0);
	}
	
	/**
	 * Sends a SCIM PatchOp that sets the object's status to "revoked" at scimEndpoint/id. Any
	 * failure, including a status other than 200, is logged and returns false instead of being
	 * thrown.
	 */
	public static boolean revoke(String scimEndpoint, String id, String accessToken, boolean isIgnoreSSL) throws Exception {
		String revokePayload = "{\n" + 
				"    \"Operations\":[\n" + 
				"        {\n" + 
				"            \"op\":\"replace\",\n" + 
				"            \"path\":\"status\",\n" + 
				"            \"value\": \"revoked\"\n" + 
				"        }\n" + 
				"    ],\n" + 
				"    \"schemas\": [\"urn:ietf:params:scim:api:messages:2.0:PatchOp\"]\n" + 
				"}";
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", "Bearer " + accessToken);
		headers.put("Content-Type", "application/json");

		String endpoint = scimEndpoint + "/" + id;
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Performing patch endpoint: " + endpoint);
			LOGGER.debug("Performing patch payload: " + revokePayload);
		}

		HttpResponseObj responseObj = null;
		try {
			responseObj = MASSLClient.executeHTTP(endpoint, "PATCH", headers, revokePayload, null, isIgnoreSSL, 30 * 1000);
			// Throwing here sends a wrong status into the same catch as transport errors, so both
			// give false.
			if(responseObj.getStatusCode() != 200) {
				throw new Exception(String.format("Expected status code %s when revoking %s object. Got: %s", 200, scimEndpoint, responseObj.getStatusCode()));
			}
		} catch (Exception e) {
			LOGGER.error(String.format("Error revoking %s", scimEndpoint), e);
			return false;
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Successfully revoking %s object: %s", scimEndpoint, responseObj.getResponseBody()));
		}
		return true;
	}
	
	/**
	 * Searches first. A non-200 search throws out of this method, while failures in the write
	 * below return false. When an existing object with an "id" is found, it sends a PUT to
	 * endpoint/id and expects 200. Otherwise it sends a POST to the collection and expects 201.
	 */
	public static boolean createOrModify(String scimEndpoint, String accessToken, String softwareId, JSONObject newObject, String schema, String searchField, String searchValue, boolean isIgnoreSSL) throws Exception {
		JSONObject existingObject = searchObjectId(scimEndpoint, accessToken, softwareId, searchField, searchValue, isIgnoreSSL);
		String method = "POST";
		int expectedStatus = 201;
		JSONObject dataObject = null;
		if(existingObject != null && existingObject.has("id")) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("createOrModify existing object found with id: " + existingObject.getString("id"));
			}
			scimEndpoint = scimEndpoint + "/" + existingObject.getString("id");
			expectedStatus = 200;
			method = "PUT";
			// Copies each top-level key of newObject over the fetched object. Fields the server
			// returned but newObject leaves out are kept, while matching keys are replaced whole
			// rather than merged.
			Iterator iterator = newObject.keys();
			while(iterator.hasNext()) {
				Object keyObj = iterator.next();
				String key = String.valueOf(keyObj);
				Object value = newObject.get(key);
				existingObject.put(key, value);
			}
			dataObject = existingObject;
		} else {
			// In the create path the caller's newObject is itself the payload, so the puts below
			// change it in place.
			dataObject = newObject;
		}
		
		dataObject.put("status", "active");
		// Records the method, the final endpoint and the current epoch second, for example
		// "PUT:<endpoint>/<id> attempted on <seconds>".
		dataObject.put("status_msg", String.format("%s:%s attempted on %s", method, scimEndpoint, Instant.now().getEpochSecond()));
		try {
			dataObject.put("software_id", softwareId);
			JSONArray schemaArray = new JSONArray();
			// The schemas array always holds just the one given schema, which replaces any schemas
			// copied from an existing object.
			schemaArray.put(schema);
			dataObject.put("schemas", schemaArray);
		} catch (JSONException e) {
			LOGGER.error(String.format("Error putting value when creating/modifying %s object", schema), e);
			return false;
		}
		
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("createOrModify endpoint: " + scimEndpoint);
			LOGGER.debug("createOrModify method: " + method);
			LOGGER.debug("createOrModify expectedStatus: " + expectedStatus);
			LOGGER.debug("createOrModify dataObject: " + dataObject.toString(4));
		}

		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", "Bearer " + accessToken);
		headers.put("Content-Type", "application/json");

		HttpResponseObj responseObj = null;
		try {
			responseObj = MASSLClient.executeHTTP(scimEndpoint, method, headers, dataObject.toString(), null, isIgnoreSSL, 30 * 1000);
			if(responseObj.getStatusCode() != expectedStatus) {
				throw new Exception(String.format("Expected status code %s when creating/modifying %s object. Got: %s", expectedStatus, schema, responseObj.getStatusCode()));
			}
		} catch (Exception e) {
			LOGGER.error(String.format("Error creating %s", schema), e);
			return false;
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Successfully created/modified %s object: %s", schema, responseObj.getResponseBody()));
		}
		return true;
	}
}
