/*
 * All the work happens in the constructor, which changes the given base object in place. If any
 * holder failed, it throws once at the end. For each entry it loads the OpenID configuration,
 * registers when needed and marks the entry active. A failure on one entry is logged and the loop
 * goes on. One software statement is shared by all registrations, and every HTTP call uses the
 * same keystore, protocols and 30-second timeout.
 */
package com.teltatec.tt.cdr.data.in.pf.utils;

import com.teltatec.tt.cdr.data.in.pf.utils.http.HttpResponseObj;
import com.teltatec.tt.cdr.data.in.pf.utils.http.MASSLClient;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs dynamic client registration against every data holder in base["data_holders"] that has no
 * client_id yet, with a software statement from the CDR register, and records the outcome in each entry.
 */
public class DCRConfigGenerator
{
	private final static Log LOGGER = LogFactory.getLog(DCRConfigGenerator.class);
	private final static String[] ALLOWED_PROTOCOLS = new String[] { "TLSv1.2", "TLSv1.1" };
	private final static int TIMEOUT = 30000;

	private final boolean validateSSA;
	private final boolean ignoreSSL;
	private final KeyStore keystore;
	private final String keystorePassword;
	private final PrivateKey signingKey;
	private final String signingKid;
	/**
	 * Null until the first successful fetch. A failed fetch leaves it null, so the next holder
	 * tries again.
	 */
	private String softwareStatement = null;

	public DCRConfigGenerator(boolean validateSSA, boolean ignoreSSL, JSONObject base, KeyStore keystore, String keystorePassword, PrivateKey signingKey, String signingKid) throws DCRConfigException
	{
		this.validateSSA = validateSSA;
		this.ignoreSSL = ignoreSSL;
		this.keystore = keystore;
		this.keystorePassword = keystorePassword;
		this.signingKey = signingKey;
		this.signingKid = signingKid;

		// All three keys are required; getJSONObject and getJSONArray throw before any holder is
		// processed if one is missing.
		JSONObject registerConfiguration = base.getJSONObject("cdr-register-configuration");
		JSONObject clientConfiguration = base.getJSONObject("client-configuration");
		JSONArray dataHolders = base.getJSONArray("data_holders");
		List<String> failedIssuers = new ArrayList<String>();
		for(int count = 0; count < dataHolders.length(); count++)
		{
			JSONObject dataHolder = dataHolders.getJSONObject(count);
			String issuer = dataHolder.getString("iss");
			try
			{
				// The load comes first because registerClient reads the entry's
				// 'openid-configuration' and getJSONObject throws when it is absent. When a base
				// URI override is present, the document is fetched from it instead of from the
				// issuer.
				DCRConfigUtils.loadDHOpenIdConfiguration(dataHolder.optString("base_uri_override", issuer), dataHolder, ignoreSSL);
				// Entries that already have a client_id are only reloaded and marked active, so a
				// rerun does not register them twice.
				if(!dataHolder.has("client_id"))
					dataHolder.put("client_id", registerClient(dataHolder, registerConfiguration, clientConfiguration));
				// Status is set only when both steps succeed; a failed entry keeps whatever status
				// it had.
				dataHolder.put("status", "active");
			}
			catch(Exception e)
			{
				LOGGER.error("Dynamic client registration failed for data holder " + issuer, e);
				failedIssuers.add(issuer);
			}
		}
		// Successful entries are already updated in base when this throws. For example, with three
		// holders and one unreachable, two get a client_id and status, and the message names the
		// third issuer.
		if(!failedIssuers.isEmpty())
			throw new DCRConfigException("Dynamic client registration failed for: " + String.join(", ", failedIssuers));
	}

	/**
	 * Builds the registration claims and signs them as a JWT with the configured key and kid. It
	 * posts them to the holder's registration endpoint with the client keystore and returns the
	 * client_id from the response body.
	 */
	private String registerClient(JSONObject dataHolder, JSONObject registerConfiguration, JSONObject clientConfiguration) throws Exception
	{
		String issuer = dataHolder.getString("iss");
		JSONObject openIdConfiguration = dataHolder.getJSONObject("openid-configuration");

		JSONObject registration = new JSONObject();
		// Each of these keys must exist in the client configuration; otherwise get throws a
		// JSONException, which fails this holder only.
		for(String key : new String[] { "token_endpoint_auth_signing_alg", "request_object_signing_alg", "id_token_signed_response_alg", "token_endpoint_auth_method", "redirect_uris", "grant_types", "response_types" })
			registration.put(key, clientConfiguration.get(key));
		putIfSupported(registration, "id_token_encrypted_response_alg", clientConfiguration.getString("preferred_id_token_encrypted_response_alg"), openIdConfiguration, "id_token_encryption_alg_values_supported");
		putIfSupported(registration, "id_token_encrypted_response_enc", clientConfiguration.getString("preferred_id_token_encrypted_response_enc"), openIdConfiguration, "id_token_encryption_enc_values_supported");
		registration.put("iss", registerConfiguration.getString("software_id"));
		registration.put("aud", issuer);
		registration.put("software_statement", getSoftwareStatement(registerConfiguration));
		String requestJwt = DCRRequestCreator.createRequestJWT(registration.toString(), signingKid, signingKey);

		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-Type", "application/jwt");
		headers.put("Accept", "application/json");
		String registrationEndpoint = localEndpoint(dataHolder, openIdConfiguration.getString("registration_endpoint"));
		HttpResponseObj response = MASSLClient.executeHTTP(registrationEndpoint, "POST", headers, requestJwt, ALLOWED_PROTOCOLS, keystore, keystorePassword, ignoreSSL, TIMEOUT);
		// Only 201 counts as success. Any other status, 200 included, fails this holder and puts
		// the response body in the message.
		if(response.getStatusCode() != 201)
			throw new DCRConfigException(String.format("Registration at %s returned status code %s: %s", registrationEndpoint, response.getStatusCode(), response.getResponseBody()));
		return new JSONObject(response.getResponseBody()).getString("client_id");
	}

	/**
	 * Adds the preferred value only when the supported list contains it exactly. For example,
	 * preferred 'RSA-OAEP' with supported ['RSA-OAEP-256', 'RSA-OAEP'] adds it. A missing
	 * supported list, or one without the value, leaves the key out.
	 */
	private static void putIfSupported(JSONObject registration, String key, String preferredValue, JSONObject openIdConfiguration, String supportedKey)
	{
		JSONArray supported = openIdConfiguration.optJSONArray(supportedKey);
		if(supported != null && supported.toList().contains(preferredValue))
			registration.put(key, preferredValue);
	}

	/**
	 * Rewrites an advertised endpoint onto the override base. For example, iss 'A', override 'B'
	 * and endpoint 'A/register' give 'B/register'. A missing or empty override returns the
	 * endpoint unchanged, and every occurrence of the issuer text is replaced.
	 */
	private static String localEndpoint(JSONObject dataHolder, String endpoint)
	{
		String baseUriOverride = dataHolder.optString("base_uri_override", null);
		return StringUtils.isEmpty(baseUriOverride) ? endpoint : endpoint.replace(dataHolder.getString("iss"), baseUriOverride);
	}

	/**
	 * The software statement of the configured brand and software product, fetched once per run.
	 */
	private String getSoftwareStatement(JSONObject registerConfiguration) throws Exception
	{
		if(softwareStatement != null)
			return softwareStatement;

		String registerBaseUrl = registerConfiguration.getString("cdr-register-baseurl");
		String softwareId = registerConfiguration.getString("software_id");
		JSONObject registerOpenIdConfiguration = DCRConfigUtils.getWellknownConfigObject(registerBaseUrl + "/idp", ignoreSSL);
		String tokenEndpoint = registerOpenIdConfiguration.getString("token_endpoint");

		JSONObject clientAssertion = new JSONObject();
		clientAssertion.put("iss", softwareId);
		clientAssertion.put("sub", softwareId);
		clientAssertion.put("aud", tokenEndpoint);
		Map<String, String> tokenParameters = new HashMap<String, String>();
		tokenParameters.put("grant_type", "client_credentials");
		tokenParameters.put("client_id", softwareId);
		tokenParameters.put("scope", "cdr-register:read");
		tokenParameters.put("client_assertion_type", "urn:ietf:params:oauth:client-assertion-type:jwt-bearer");
		tokenParameters.put("client_assertion", DCRRequestCreator.createRequestJWT(clientAssertion.toString(), signingKid, signingKey));
		HttpResponseObj tokenResponse = MASSLClient.executeHTTP(tokenEndpoint, "POST", null, tokenParameters, ALLOWED_PROTOCOLS, keystore, keystorePassword, ignoreSSL, TIMEOUT);
		// A non-200 token or SSA response aborts the fetch and, through registerClient, fails the
		// current holder only.
		if(tokenResponse.getStatusCode() != 200)
			throw new DCRConfigException(String.format("CDR register token endpoint returned status code %s: %s", tokenResponse.getStatusCode(), tokenResponse.getResponseBody()));
		String accessToken = new JSONObject(tokenResponse.getResponseBody()).getString("access_token");

		String ssaEndpoint = String.format("%s/cdr-register/v1/banking/data-recipients/brands/%s/software-products/%s/ssa", registerBaseUrl, registerConfiguration.getString("brand_id"), softwareId);
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", "Bearer " + accessToken);
		HttpResponseObj ssaResponse = MASSLClient.executeHTTP(ssaEndpoint, "GET", headers, null, ALLOWED_PROTOCOLS, keystore, keystorePassword, ignoreSSL, TIMEOUT);
		if(ssaResponse.getStatusCode() != 200)
			throw new DCRConfigException(String.format("CDR register SSA endpoint returned status code %s: %s", ssaResponse.getStatusCode(), ssaResponse.getResponseBody()));
		// Trimmed because the body goes verbatim into the registration claims as a JWT and must
		// carry no surrounding whitespace.
		String ssa = ssaResponse.getResponseBody().trim();

		// Verification happens before caching, so a statement that fails it is never stored for
		// reuse.
		if(validateSSA)
			DCRRequestCreator.verifySoftwareStatement(ssa, registerOpenIdConfiguration.getString("jwks_uri"), "cdr-register", null, ignoreSSL);
		softwareStatement = ssa;
		return ssa;
	}
}
