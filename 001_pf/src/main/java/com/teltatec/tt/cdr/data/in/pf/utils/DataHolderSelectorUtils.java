/*
 * Resolves an issuer's client_id via a SCIM lookup, then records it with the status, the OpenID
 * discovery document and a base URI override in the matching "data_holders" entry of the config,
 * adding an entry if none exists. The config object is mutated in place; only the client_id is
 * returned.
 */
package com.teltatec.tt.cdr.data.in.pf.utils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataHolderSelectorUtils
{
	private final static Log LOGGER = LogFactory.getLog(DataHolderSelectorUtils.class);

	public static String getDataHolderClientIdFromSCIM(String issuer, String baseUrlOverride, JSONObject configObject, String scimEndpoint, String accessToken, String softwareId, boolean ignoreSSL) throws Exception
	{
		// A null SCIM result or one without client_id returns null before the config is touched.
		JSONObject scimDataHolderObject = SCIMHelper.getDataHolderClientId(issuer, scimEndpoint, accessToken, softwareId, ignoreSSL);
		if(scimDataHolderObject == null)
		{
			LOGGER.warn(String.format("SCIM search for data holder %s returned null", issuer));
			return null;
		}

		if(!scimDataHolderObject.has("client_id"))
		{
			LOGGER.error(String.format("SCIM search for data holder %s provided no client_id value", issuer));
			return null;
		}

		String clientId = scimDataHolderObject.getString("client_id");
		JSONObject dataHolderObject = getDataHolderObjectFromJSONObject(configObject, issuer);
		// An empty client_id skips writing client_id and status, but the entry still gets the
		// discovery document and override, and the empty string is returned.
		if(!StringUtils.isEmpty(clientId))
		{
			if(LOGGER.isDebugEnabled())
				LOGGER.debug(String.format("Found client_id %s from SCIM", clientId));
			dataHolderObject.put("client_id", clientId);
			// getString throws if the SCIM result lacks "status", and the exception propagates.
			dataHolderObject.put("status", scimDataHolderObject.getString("status"));
		}

		// A failed fetch propagates after client_id and status have already been written, leaving
		// the entry partly updated.
		DCRConfigUtils.loadDHOpenIdConfiguration(issuer, dataHolderObject, ignoreSSL);
		// With a null override, org.json's put removes any existing base_uri_override key.
		dataHolderObject.put("base_uri_override", baseUrlOverride);

		if(LOGGER.isDebugEnabled())
			LOGGER.debug("Data Holder Object: " + dataHolderObject.toString(4));
		return clientId;
	}

	/**
	 * Returns the first entry whose "iss" matches, skipping entries without "iss", or appends a
	 * new {"iss": expectedIss} entry; returns null when the config or its array is missing or
	 * unreadable.
	 */
	private static JSONObject getDataHolderObjectFromJSONObject(JSONObject configObject, String expectedIss)
	{
		if(configObject == null)
		{
			LOGGER.error("Did not expect configObject to be null");
			return null;
		}

		if(!configObject.has("data_holders"))
		{
			LOGGER.error("Expected configObject to contain data_holders member");
			return null;
		}

		JSONArray dataHolderArray = null;
		try
		{
			dataHolderArray = configObject.getJSONArray("data_holders");
		}
		catch(JSONException e)
		{
			LOGGER.error("There was an issue loading the data_holders JSONArray", e);
			return null;
		}

		for(int count = 0; count < dataHolderArray.length(); count++)
		{
			JSONObject currentDataHolder = null;
			try
			{
				currentDataHolder = (JSONObject) dataHolderArray.get(count);
			}
			catch(JSONException e)
			{
				LOGGER.error("There was an issue loading the data_holder item", e);
				return null;
			}

			try
			{
				if(currentDataHolder.has("iss"))
				{
					String iss = currentDataHolder.getString("iss");
					if(expectedIss.equals(iss))
						return currentDataHolder;
				}
			}
			catch(JSONException e)
			{
				LOGGER.error("There was an issue comparing the data_holder iss", e);
				return null;
			}
		}

		// No entry for this issuer yet, so add a new one to the config
		JSONObject newDataHolderObject = new JSONObject();
		try
		{
			newDataHolderObject.put("iss", expectedIss);
		}
		catch(JSONException e)
		{
			LOGGER.error("There was an issue creating a new data_holder iss", e);
			return null;
		}

		// The new object is stored in the config's own array, so the caller's later writes land in
		// configObject.
		dataHolderArray.put(newDataHolderObject);
		return newDataHolderObject;
	}
}
