/*
 * Looks up data holder entries in a JSON config (the "data_holders" array, matched by "iss"),
 * fetches an issuer's OpenID discovery document over HTTP, and copies discovery fields onto
 * DataHolder objects, deciding whether each stays active. loadDHOpenIdConfiguration stores the
 * fetched document under "openid-configuration" in a config entry, and updateDataHolderList later
 * reads that same key back from a refreshed config. The private getters turn missing or wrongly
 * typed values into null or false, so a partial discovery document does not abort the update.
 */
package com.teltatec.tt.cdr.data.in.pf.utils;

import com.teltatec.tt.cdr.data.in.pf.Constants;
import com.teltatec.tt.cdr.data.in.pf.model.DataHolder;
import com.teltatec.tt.cdr.data.in.pf.utils.http.HttpResponseObj;
import com.teltatec.tt.cdr.data.in.pf.utils.http.MASSLClient;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DCRConfigUtils
{
	private final static Log LOGGER = LogFactory.getLog(DCRConfigUtils.class);

	/**
	 * Returns null when the config is null, no entry matches the issuer, or the matching entry has
	 * no client_id; JSONException from the lookup propagates to the caller.
	 */
	public static String getDataHolderClientIdFromFileConfig(String issuer, JSONObject configObject) throws JSONException
	{
		if(configObject == null)
			return null;

		JSONObject dataHolderConfigObject = getDataHolderConfigObjectFromFileConfig(issuer, configObject);
		if(dataHolderConfigObject != null && dataHolderConfigObject.has("client_id"))
			return dataHolderConfigObject.getString("client_id");

		return null;
	}

	/**
	 * Scans entries in order and returns the first whose "iss" equals the issuer, so with
	 * duplicate issuers the earliest entry wins. A missing "data_holders" key or an entry without
	 * "iss" raises JSONException; a non-array value or non-object element fails the casts.
	 */
	public static JSONObject getDataHolderConfigObjectFromFileConfig(String issuer, JSONObject configObject) throws JSONException
	{
		if(configObject == null)
			return null;

		JSONArray dataHolderConfigs = (JSONArray) configObject.get("data_holders");
		for(int count = 0; count < dataHolderConfigs.length(); count++)
		{
			JSONObject currentDataHolder = (JSONObject) dataHolderConfigs.get(count);
			String currentIssuer = currentDataHolder.getString("iss");
			if(issuer.equals(currentIssuer))
				return currentDataHolder;
		}
		return null;
	}

	/**
	 * Mutates the given entry in place; if the fetch or parse fails, the DCRConfigException
	 * propagates and the entry is left without the new key.
	 */
	public static void loadDHOpenIdConfiguration(String issuer, JSONObject currentDataHolder, boolean ignoreSSLErrors) throws DCRConfigException
	{
		JSONObject responseObject = getWellknownConfigObject(issuer, ignoreSSLErrors);
		putValue(currentDataHolder, "openid-configuration", responseObject);
	}

	public static JSONObject getWellknownConfigObject(String issuer, boolean ignoreSSLErrors) throws DCRConfigException
	{
		// Plain concatenation, so the issuer's exact form, including any trailing slash, carries
		// into the URL.
		String wellKnownEndpoint = issuer + Constants.EXT_WELL_KNOWN;
		HttpResponseObj wellKnownResponse = null;

		try
		{
			// Only TLSv1.2 and TLSv1.1 are offered, and the SSL flag is passed through unchanged.
			wellKnownResponse = MASSLClient.executeHTTP(wellKnownEndpoint, "GET", null, "", new String[] { "TLSv1.2", "TLSv1.1" }, ignoreSSLErrors, 30000);
			// Null and non-200 responses are thrown inside the try so the catch wraps them, along
			// with transport errors, into one DCRConfigException naming the endpoint; only exactly
			// 200 is accepted, so a 204 or a redirect fails too.
			if(wellKnownResponse == null)
				throw new Exception("wellKnownResponse is null");
			if(wellKnownResponse.getStatusCode() != 200)
				throw new Exception(String.format("WellKnownEndpoint %s returned status code %s", wellKnownEndpoint, wellKnownResponse.getStatusCode()));
		}
		catch(Exception e)
		{
			throw new DCRConfigException("There was an issue loading: " + wellKnownEndpoint, e);
		}

		JSONObject responseObject = null;
		try
		{
			// The body must be a JSON object; an array or non-JSON body fails, and the message
			// includes the whole body.
			responseObject = new JSONObject(wellKnownResponse.getResponseBody());
		}
		catch(JSONException e)
		{
			throw new DCRConfigException(String.format("There was a problem converting json payload to JSONObject: %s", wellKnownResponse.getResponseBody()), e);
		}

		return responseObject;
	}

	/**
	 * Converts JSONException into DCRConfigException so callers handle a single checked type.
	 */
	private static void putValue(JSONObject jsonObj, String key, Object value) throws DCRConfigException
	{
		try
		{
			jsonObj.put(key, value);
		}
		catch(JSONException e)
		{
			throw new DCRConfigException(String.format("Unable to set value key=%s, value=%s", key, value), e);
		}
	}

	/**
	 * Each DataHolder in the map is updated in place. Any failed step (lookup error, no matching
	 * entry, missing or non-object "openid-configuration", no "status") marks that holder
	 * inactive, logs, and moves to the next issuer, so one bad entry does not stop the others. A
	 * null config gives no match, so every holder is marked inactive.
	 */
	public static void updateDataHolderList(Map<String, DataHolder> dataHolderList, JSONObject updatedConfigObject)
	{
		if(LOGGER.isDebugEnabled())
			LOGGER.debug("Updating data holder config");

		for(String dataHolderIssuer : dataHolderList.keySet())
		{
			if(LOGGER.isDebugEnabled())
				LOGGER.debug("Updating data holder config: " + dataHolderIssuer);

			DataHolder currentDataHolder = dataHolderList.get(dataHolderIssuer);
			JSONObject dataHolderConfigObject = null;

			try
			{
				dataHolderConfigObject = getDataHolderConfigObjectFromFileConfig(dataHolderIssuer, updatedConfigObject);
			}
			catch(JSONException e)
			{
				currentDataHolder.setActive(false);
				LOGGER.error("Unable to retrieve updated data holder config", e);

				continue;
			}

			if(dataHolderConfigObject == null)
			{
				currentDataHolder.setActive(false);
				LOGGER.error("Updated data holder config is null");

				continue;
			}

			JSONObject openIdConfigurationObject = null;
			try
			{
				// getJSONObject throws when the key is absent or not an object, so this catch
				// covers both cases.
				openIdConfigurationObject = dataHolderConfigObject.getJSONObject("openid-configuration");
			}
			catch(JSONException e)
			{
				currentDataHolder.setActive(false);
				LOGGER.error("Unable to retrieve updated data holder openid config", e);

				continue;
			}
			if(openIdConfigurationObject == null)
			{
				currentDataHolder.setActive(false);
				LOGGER.error("Updated data holder openid config is null");

				continue;
			}

			if(LOGGER.isDebugEnabled())
			{
				try
				{
					LOGGER.debug("openid-configuration" + openIdConfigurationObject.toString(4));
				}
				catch(JSONException e)
				{
					LOGGER.debug("Could not debug openIdConfigurationObject");
				}
			}

			// Only the presence of "status" is required; its value is not read here.
			if(!dataHolderConfigObject.has("status"))
			{
				currentDataHolder.setActive(false);
				LOGGER.error("Updated data holder status is null");

				continue;
			}

			// Absent or wrongly typed keys yield null, or false for the boolean, so a field
			// missing from the new document overwrites any earlier value instead of keeping it.
			currentDataHolder.setAcrValuesSupported(getStringArray(openIdConfigurationObject, "acr_values_supported"));
			currentDataHolder.setAuthorizationEndpoint(getString(openIdConfigurationObject, "authorization_endpoint"));
			currentDataHolder.setCdrArrangementEndpoint(getString(openIdConfigurationObject, "cdr_arrangement_endpoint"));
			currentDataHolder.setClaimsParameterSupported(getBoolean(openIdConfigurationObject, "claims_parameter_supported"));
			currentDataHolder.setGrantTypesSupported(getStringArray(openIdConfigurationObject, "grant_types_supported"));
			currentDataHolder.setIdTokenEncryptionAlgValuesSupported(getStringArray(openIdConfigurationObject, "id_token_encryption_alg_values_supported"));
			currentDataHolder.setIdTokenEncryptionEncValuesSupported(getStringArray(openIdConfigurationObject, "id_token_encryption_enc_values_supported"));
			currentDataHolder.setIdTokenSigningAlgSupported(getStringArray(openIdConfigurationObject, "id_token_signing_alg_values_supported"));
			currentDataHolder.setIntrospectionEndpoint(getString(openIdConfigurationObject, "introspection_endpoint"));
			currentDataHolder.setJwksEndpoint(getString(openIdConfigurationObject, "jwks_uri"));
			currentDataHolder.setPushedAuthorizationRequestEndpoint(getString(openIdConfigurationObject, "pushed_authorization_request_endpoint"));
			currentDataHolder.setRegistrationEndpoint(getString(openIdConfigurationObject, "registration_endpoint"));
			currentDataHolder.setRequestObjectSigningAlgValuesSupported(getStringArray(openIdConfigurationObject, "request_object_signing_alg_values_supported"));
			currentDataHolder.setScopesSupported(getStringArray(openIdConfigurationObject, "scopes_supported"));
			currentDataHolder.setTokenEndpoint(getString(openIdConfigurationObject, "token_endpoint"));
			currentDataHolder.setTokenEndpointAuthMethodsSupported(getStringArray(openIdConfigurationObject, "token_endpoint_auth_methods_supported"));
			currentDataHolder.setTokenEndpointSigningAlgsSupported(getStringArray(openIdConfigurationObject, "token_endpoint_auth_signing_alg_values_supported"));
			currentDataHolder.setUserinfoEndpoint(getString(openIdConfigurationObject, "userinfo_endpoint"));
			// The fields above stay set even when the validation marks the holder inactive.
			currentDataHolder.setActive(isValidDataHolder(currentDataHolder));
		}
	}

	/**
	 * The only check is that acr_values_supported contains "urn:cds.au:cdr:2": for example
	 * ["urn:cds.au:cdr:3"] gives false, ["urn:cds.au:cdr:2","urn:cds.au:cdr:3"] gives true, and a
	 * missing array gives false.
	 */
	private static boolean isValidDataHolder(DataHolder currentDataHolder)
	{
		if(LOGGER.isDebugEnabled())
			LOGGER.debug("Validating data holder config: " + currentDataHolder.getIssuer());

		if(!hasValue(currentDataHolder.getAcrValuesSupported(), "urn:cds.au:cdr:2"))
		{
			LOGGER.error(String.format("DataHolder %s does not support the required ACR values", currentDataHolder.getIssuer()));
			return false;
		}

		if(LOGGER.isDebugEnabled())
			LOGGER.debug("Updating data holder config to active: " + currentDataHolder.getIssuer());

		return true;
	}

	/**
	 * Exact, case-sensitive match; a null array gives false.
	 */
	private static boolean hasValue(String[] values, String expectedValue)
	{
		if(values == null)
		{
			if(LOGGER.isDebugEnabled())
				LOGGER.debug("Values is null when expecting: " + expectedValue);
			return false;
		}
		for(String value : values)
		{
			if(value.equals(expectedValue))
				return true;
		}
		if(LOGGER.isDebugEnabled())
			LOGGER.debug("Did not find expected value: " + expectedValue);
		return false;
	}

	/**
	 * Gives false for a missing key or a value org.json cannot read as a boolean.
	 */
	private static boolean getBoolean(JSONObject jsonObject, String key)
	{
		if(!jsonObject.has(key))
			return false;

		try
		{
			return jsonObject.getBoolean(key);
		}
		catch(JSONException e)
		{
			return false;
		}
	}

	/**
	 * Gives null for a missing key or a value getString rejects.
	 */
	private static String getString(JSONObject jsonObject, String key)
	{
		if(!jsonObject.has(key))
			return null;

		try
		{
			return jsonObject.getString(key);
		}
		catch(JSONException e)
		{
			return null;
		}
	}

	/**
	 * Returns null when the key is absent or not an array; otherwise the result has the same
	 * length as the JSON array, and elements getString rejects become empty strings so positions
	 * are kept, meaning hasValue never meets a null element from this source.
	 */
	private static String[] getStringArray(JSONObject jsonObject, String key)
	{
		if(!jsonObject.has(key))
		{
			if(LOGGER.isDebugEnabled())
				LOGGER.debug("getStringArray: Did not find key: " + key);

			return null;
		}

		JSONArray jsonArray = null;
		try
		{
			jsonArray = jsonObject.getJSONArray(key);
		}
		catch(JSONException e)
		{
			if(LOGGER.isDebugEnabled())
				LOGGER.debug("getStringArray: Exception loading key: " + key);

			return null;
		}
		if(jsonArray == null)
		{
			if(LOGGER.isDebugEnabled())
				LOGGER.debug("getStringArray: jsonArray is null: " + key);

			return null;
		}

		String[] returnArray = new String[jsonArray.length()];
		for(int count = 0; count < jsonArray.length(); count++)
		{
			String value = null;
			try
			{
				value = jsonArray.getString(count);
			}
			catch(JSONException e)
			{
				value = "";
			}
			returnArray[count] = value;
		}
		return returnArray;
	}
}
